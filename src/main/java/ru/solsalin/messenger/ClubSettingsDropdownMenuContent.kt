/*
 * Builds one club member's entries in the club settings dropdown. The entries are an optional role
 * item, then either an unmute item or a mute item depending on the member's mute state, then
 * history, kick and ban items. Each click handler is an action object, remembered against its
 * inputs. The actions share the menu flag and the error, pick, info and confirm states with the
 * calling screen.
 */
package ru.solsalin.messenger

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.solsalin.protocol.Clubs

@Composable
internal fun ColumnScope.ClubSettingsDropdownMenuContent(
    u: Clubs.Member,
    app: Lina,
    clubs: Clubs,
    cid: String,
    c: Clubs.Club,
    who: String,
    menu: MutableState<Boolean>,
    error: MutableState<String?>,
    pick: MutableState<ClubSettingsScreenPick?>,
    info: MutableState<String?>,
    confirm: MutableState<ClubSettingsScreenAsk?>,
) {
    // The owner's role cannot be changed from this menu.
    if (u.role != "owner") {
        DropdownMenuItem(
            text = { ClubMemberMenuLabel(u) },
            onClick = remember(app, clubs, cid, u) {
                ClubMemberMenuAction(
                    menu,
                    clubs,
                    cid,
                    u,
                    app,
                    error,
                )
            },
        )
    }
    // Members under an active mute get a different item than the rest.
    val mute = c.mutes[u.pubkey]
    // A mute entry that exists but is not active counts as no mute, so such a member is offered
    // the mute item.
    if (mute != null && clubs.active(mute)) {
        DropdownMenuItem(
            text = { Text("Снять молчание") },
            onClick = remember(app, clubs, cid, u) {
                ClubMemberMuteAction(
                    menu,
                    clubs,
                    cid,
                    u,
                    app,
                    error,
                )
            },
        )
    } else {
        DropdownMenuItem(
            text = { Text("Молчание…") },
            onClick = remember(who, app, clubs, cid, u) {
                ClubMemberPickAction(
                    who,
                    menu,
                    clubs,
                    cid,
                    u,
                    app,
                    error,
                    pick,
                )
            },
        )
    }
    DropdownMenuItem(
        text = { Text("Дослать историю…") },
        onClick = remember(who, app, clubs, cid, u) {
            ClubSettingsHistoryMenuAction(
                who,
                menu,
                app,
                clubs,
                cid,
                u,
                info,
                error,
                pick,
            )
        },
    )
    DropdownMenuItem(
        text = { Text("Исключить") },
        onClick = remember(who, clubs, cid, u) {
            ClubSettingsKickMenuAction(
                who,
                menu,
                clubs,
                cid,
                u,
                confirm,
            )
        },
    )
    DropdownMenuItem(
        text = { Text("Забанить…") },
        onClick = remember(who, clubs, cid, u) {
            ClubSettingsBanMenuAction(
                who,
                menu,
                clubs,
                cid,
                u,
                confirm,
                pick,
            )
        },
    )
}
