/*
 * Starts the ban flow from a member's menu. It closes the menu and opens a term picker whose
 * callback is ClubSettingsBanTermChosen, which then sets up a confirmation. No ban is sent here.
 */
package ru.solsalin.messenger

import androidx.compose.runtime.MutableState

import ru.solsalin.protocol.Clubs

internal class ClubSettingsBanMenuAction(
    private val who: String,
    private val menuState: MutableState<Boolean>,
    private val clubs: Clubs,
    private val cid: String,
    private val member: Clubs.Member,
    private val confirmState: MutableState<ClubSettingsScreenAsk?>,
    private val pickState: MutableState<ClubSettingsScreenPick?>,
) : () -> Unit {
    override fun invoke() {
        // The menu is closed before the picker is set, so the two are not shown together.
        menuState.value = false
        pickState.value =
            ClubSettingsScreenPick(
                title = "Бан: $who",
                options = BAN_TERMS,
                then =
                    ClubSettingsBanTermChosen(
                        who,
                        clubs,
                        cid,
                        member,
                        confirmState,
                    ),
            )
    }
}
