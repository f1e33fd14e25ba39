package ru.solsalin.messenger

import androidx.compose.runtime.MutableState

import ru.solsalin.protocol.Clubs

internal class ClubSettingsBanTermChosen(
    private val who: String,
    private val clubs: Clubs,
    private val cid: String,
    private val member: Clubs.Member,
    private val confirmState: MutableState<ClubSettingsAsk?>,
) : (String, Long) -> Unit {
    /**
     * The term label goes into the confirm title. sec is captured and only sent once the ban is
     * confirmed.
     */
    override fun invoke(
        term: String,
        sec: Long,
    ) {
        setConfirmState(
            confirmState,
            ClubSettingsAsk(
                title = "Бан: $who — $term?",
                body = "$who больше не будет в клубе, и позвать обратно не выйдет, пока бан не снимут.",
                confirm = "Забанить",
                onConfirm = ClubSettingsBanNow(clubs, cid, member, sec),
            ),
        )
    }
}
