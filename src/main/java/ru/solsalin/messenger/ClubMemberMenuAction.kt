/*
 * Runs the club member menu items. Each action class is a zero-argument function passed in as a
 * click handler. It first closes the menu by setting menuState to false, then sends the change to
 * the club through app.clubSettingsAct, which gets errorState. ClubMemberMenuLabel and
 * ClubMemberMenuAction test the same role, so the label always matches the action it triggers. The
 * pick action does not mute straight away: it puts a pick into pickState, and the mute is sent
 * only when a term is chosen.
 */
package ru.solsalin.messenger

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.solsalin.protocol.Clubs

/** Пункт роли: админа можно сделать участником, участника — админом. */
@Composable
internal fun ClubMemberMenuLabel(member: Clubs.Member) {
    Text(if (member.role == "admin") "Сделать участником" else "Сделать админом")
}

internal class ClubMemberMenuAction(
    private val menuState: MutableState<Boolean>,
    private val clubs: Clubs,
    private val cid: String,
    private val member: Clubs.Member,
    private val app: Lina,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuState.value = false
        // Only "admin" becomes "member"; every other role, including an unknown one, becomes
        // "admin".
        val role = if (member.role == "admin") "member" else "admin"
        app.clubSettingsAct(errorState) { clubs.setRole(cid, member.pubkey, role) }
    }
}

/** Снять молчание: срок -1 значит «снято». */
internal class ClubMemberMuteAction(
    private val menuState: MutableState<Boolean>,
    private val clubs: Clubs,
    private val cid: String,
    private val member: Clubs.Member,
    private val app: Lina,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuState.value = false
        app.clubSettingsAct(errorState) { clubs.mute(cid, member.pubkey, -1L) }
    }
}

/** Молчание: срок из MUTE_TERMS, без подтверждения. */
internal class ClubMemberPickAction(
    private val who: String,
    private val menuState: MutableState<Boolean>,
    private val clubs: Clubs,
    private val cid: String,
    private val member: Clubs.Member,
    private val app: Lina,
    private val errorState: MutableState<String?>,
    private val pickState: MutableState<ClubSettingsScreenPick?>,
) : () -> Unit {
    /**
     * The menu closes first, then the term picker opens in its place.
     */
    override fun invoke() {
        menuState.value = false
        // The callback ignores its first argument and mutes for the picked sec value.
        pickState.value = ClubSettingsScreenPick("Молчание: $who", MUTE_TERMS) { _, sec ->
            app.clubSettingsAct(errorState) { clubs.mute(cid, member.pubkey, sec) }
        }
    }
}
