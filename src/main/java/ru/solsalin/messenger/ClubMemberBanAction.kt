package ru.solsalin.messenger

import androidx.compose.runtime.MutableState

import ru.solsalin.protocol.Clubs

internal class ClubMemberBanAction(
    private val clubs: Clubs,
    private val cid: String,
    private val pubkey: String,
    private val app: Lina,
    private val error: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // The unban runs inside clubSettingsAct, which reports into the error state.
        app.clubSettingsAct(error) {
            clubs.ban(cid, pubkey, -1L)
        }
    }
}
