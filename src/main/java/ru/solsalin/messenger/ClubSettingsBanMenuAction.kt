package ru.solsalin.messenger

import androidx.compose.runtime.MutableState

import ru.solsalin.protocol.Clubs

internal class ClubSettingsBanMenuAction(
    private val who: String,
    private val menuState: MutableState<Boolean>,
    private val clubs: Clubs,
    private val cid: String,
    private val member: Clubs.Member,
    private val confirmState: MutableState<ClubSettingsAsk?>,
    private val pickState: MutableState<ClubSettingsPick?>,
) : () -> Unit {
    /**
     * The ban takes two steps: first pick a term, then confirm. ClubSettingsBanTermChosen sets the
     * confirm dialog later; this class does not.
     */
    override fun invoke() {
        setMenuState(menuState, false)
        setPickState(
            pickState,
            ClubSettingsPick(
                title = "Бан: $who",
                terms = BAN_TERMS,
                onPick =
                    ClubSettingsBanTermChosen(
                        who,
                        clubs,
                        cid,
                        member,
                        confirmState,
                    ),
            ),
        )
    }
}
