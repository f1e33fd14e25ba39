/*
 * Renders one member row of a club's settings list, with a dropdown of member actions that only an
 * admin can open. The item at the given index is treated as a member, and its display name, role,
 * away flag and current mute are combined into a subtitle. The menu items come from
 * ClubSettingsDropdownMenuContent, which gets the row's menu state and the shared error, pick, info and
 * confirm states so that actions can report back to the enclosing screen.
 */
package ru.solsalin.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.solsalin.protocol.Clubs

class ClubSettingsItemContent(
    private val items: List<*>,
    private val clubs: Clubs,
    private val club: Clubs.Club,
    private val admin: Boolean,
    private val app: Lina,
    private val cid: String,
    private val error: MutableState<String?>,
    private val pick: MutableState<ClubSettingsScreenPick?>,
    private val info: MutableState<String?>,
    private val confirm: MutableState<ClubSettingsScreenAsk?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the list holds anything other than a member at this index, so callers
        // must pass a list of members only.
        val member = items[index] as Clubs.Member
        // The menu open flag is kept per row across recompositions and starts closed.
        val menu = remember { mutableStateOf(false) }
        val name = clubs.displayName(club, member.pubkey)
        // Both conditions must hold; otherwise the row is not clickable and the menu never opens.
        val touchable = admin && clubs.canTouch(club, member.pubkey)
        val toggleMenu: () -> Unit =
            remember {
                { menu.value = !menu.value }
            }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(enabled = touchable, onClick = toggleMenu).padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(name, false, 36, member.pubkey)
            Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
                Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A mute entry only counts while clubs.active accepts it; an expired entry yields
                // null, so no mute text or danger colour appears.
                val until = club.mutes[member.pubkey]?.takeIf { clubs.active(it) }
                // Any role other than owner or admin, including an unknown one, is labelled as a
                // plain participant.
                val role =
                    when (member.role) {
                        "owner" -> "хозяин"
                        "admin" -> "админ"
                        else -> "участник"
                    }
                val idle = if (member.away) " · давно не заходит" else ""
                val mute = if (until != null) " · молчит${clubs.whenText(until)}" else ""
                // Example: a muted admin who is away reads "админ · давно не заходит · молчит"
                // followed by the whenText suffix, shown in the danger colour.
                Text(role + idle + mute, color = if (until != null) LinaColors.danger else LinaColors.textFaint, fontSize = 12.sp)
            }
            Box {
                // Dismissing only closes the menu; the same state is passed to the items so they
                // can close it too.
                DropdownMenu(expanded = menu.value, onDismissRequest = remember { { menu.value = false } }) {
                    ClubSettingsDropdownMenuContent(member, app, clubs, cid, club, name, menu, error, pick, info, confirm)
                }
            }
        }
    }
}
