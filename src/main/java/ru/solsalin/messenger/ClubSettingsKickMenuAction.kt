package ru.solsalin.messenger

import androidx.compose.runtime.MutableState

import ru.solsalin.protocol.Clubs

internal class ClubSettingsKickMenuAction(
    private val who: String,
    private val menuState: MutableState<Boolean>,
    private val clubs: Clubs,
    private val cid: String,
    private val member: Clubs.Member,
    private val confirmState: MutableState<ClubSettingsAsk?>,
) : () -> Unit {
    override fun invoke() {
        setMenuState(menuState, false)
        // Nothing is kicked here. The kick sits in onConfirm and only runs if the dialog calls it.
        setConfirmState(
            confirmState,
            ClubSettingsAsk(
                title = "Исключить $who?",
                body = "$who больше не будет в клубе и не увидит новых сообщений.",
                confirm = "Исключить",
                onConfirm = ClubSettingsKickNow(clubs, cid, member),
            ),
        )
    }
}
