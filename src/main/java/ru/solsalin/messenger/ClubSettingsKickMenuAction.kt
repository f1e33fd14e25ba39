package ru.solsalin.messenger

import androidx.compose.runtime.MutableState

import ru.solsalin.protocol.Clubs

internal class ClubSettingsKickMenuAction(
    private val who: String,
    private val menuState: MutableState<Boolean>,
    private val clubs: Clubs,
    private val cid: String,
    private val member: Clubs.Member,
    private val confirmState: MutableState<ClubSettingsScreenAsk?>,
) : () -> Unit {
    override fun invoke() {
        menuState.value = false
        // Nothing is kicked here. The kick sits in job and only runs if the dialog calls it.
        confirmState.value =
            ClubSettingsScreenAsk(
                title = "Исключить $who?",
                text = "$who больше не будет в клубе и не увидит новых сообщений.",
                button = "Исключить",
                job = ClubSettingsKickNow(clubs, cid, member),
            )
    }
}
