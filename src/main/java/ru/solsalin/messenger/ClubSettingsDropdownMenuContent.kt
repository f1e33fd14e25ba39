package ru.solsalin.messenger

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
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
        // The handler is cached per app, clubs, cid and u. If a new menu or error state object is
        // passed in, the cached handler keeps using the old one.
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
    // A mute entry that exists but is no longer active falls to the else branch, the same as a
    // member with no mute.
    if (mute != null && clubs.active(mute)) {
        DropdownMenuItem(
            text = ComposableSingletons_ClubSettingsKt.lambda_1982215394,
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
            text = ComposableSingletons_ClubSettingsKt.lambda_70715801,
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
        text = ComposableSingletons_ClubSettingsKt.lambda_319771340,
        onClick = remember(who, app, clubs, cid, u) {
            ClubMemberInfoAction(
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
        text = ComposableSingletons_ClubSettingsKt.lambda_2082552381,
        onClick = remember(who, clubs, cid, u) {
            ClubMemberConfirmAction(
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
        text = ComposableSingletons_ClubSettingsKt.lambda_856914500,
        onClick = remember(who, clubs, cid, u) {
            ClubMemberPickAndConfirmAction(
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
