/*
 * Starts history resending from a member's menu. It closes the menu and opens a picker over
 * HISTORY_TERMS whose callback is ClubSettingsHistoryTermsChosen. Unlike kick and ban, no
 * confirmation step follows, and the outcome is reported through infoState and errorState.
 */
package ru.solsalin.messenger

import androidx.compose.runtime.MutableState

import kotlin.Unit

import ru.solsalin.protocol.Clubs

internal class ClubSettingsHistoryMenuAction(
    private val who: String,
    private val menuState: MutableState<Boolean>,
    private val app: Lina,
    private val clubs: Clubs,
    private val cid: String,
    private val member: Clubs.Member,
    private val infoState: MutableState<String?>,
    private val errorState: MutableState<String?>,
    private val pickState: MutableState<ClubSettingsScreenPick?>,
) : () -> Unit {
    override fun invoke() {
        // Closing the menu first leaves only the picker open.
        menuState.value = false
        pickState.value =
            ClubSettingsScreenPick(
                title = "Дослать: $who",
                options = HISTORY_TERMS,
                then =
                    ClubSettingsHistoryTermsChosen(
                        app,
                        clubs,
                        cid,
                        member,
                        who,
                        infoState,
                        errorState,
                    ),
            )
    }
}
