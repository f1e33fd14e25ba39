/*
 * Receives a chosen ban term's label and seconds and turns them into a confirmation request. The
 * ban itself waits in job as ClubSettingsBanNow.
 */
package ru.solsalin.messenger

import androidx.compose.runtime.MutableState

import ru.solsalin.protocol.Clubs

internal class ClubSettingsBanTermChosen(
    private val who: String,
    private val clubs: Clubs,
    private val cid: String,
    private val member: Clubs.Member,
    private val confirmState: MutableState<ClubSettingsScreenAsk?>,
) : (String, Long) -> Unit {
    /**
     * term only fills in the title text, while sec passes unchanged into the ban.
     */
    override fun invoke(
        term: String,
        sec: Long,
    ) {
        confirmState.value =
            ClubSettingsScreenAsk(
                title = "Бан: $who — $term?",
                text = "$who больше не будет в клубе, и позвать обратно не выйдет, пока бан не снимут.",
                button = "Забанить",
                job = ClubSettingsBanNow(clubs, cid, member, sec),
            )
    }
}
