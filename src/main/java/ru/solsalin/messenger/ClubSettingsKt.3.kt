package ru.solsalin.messenger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import ru.solsalin.protocol.Clubs

// Lazy list content of the club settings screen: header, members, active bans,
// channels, the recent mod log and the closing controls.
private fun LazyListScope.clubSettingsItems(
    isAdmin: Boolean,
    club: Clubs.Club,
    activity: MainActivity,
    lina: Lina,
    clubs: Clubs,
    myPub: String,
    sharedState: MutableState<*>,
    headerState: MutableState<*>,
    inviteOpen: MutableState<Boolean>,
    memberState: MutableState<*>,
    memberDialogState: MutableState<*>,
    channelEditState: MutableState<*>,
    channelState: MutableState<*>,
    newChannelKind: MutableState<String?>,
    footerDialogOpen: MutableState<Boolean>,
) {
    item {
        ClubSettingsHeader(isAdmin, activity, lina, clubs, myPub, sharedState, club, headerState)
    }
    item {
        SectionLabel("Участники · ${club.members.size}", Modifier.padding(top = 8.dp))
    }
    if (isAdmin) {
        item {
            GhostButton("Позвать друзей", { inviteOpen.value = true }, Modifier.fillMaxWidth())
        }
    }
    // A duplicate pubkey would repeat a key, which Compose rejects at runtime.
    items(club.members, key = { it.pubkey }) { member ->
        MemberRow(member, clubs, club, isAdmin, lina, myPub, sharedState, memberState, memberDialogState, channelEditState)
    }
    // Only bans that are still in force are listed.
    val bans = club.bans.filter { clubs.active(it.value) }
    // With no active bans, the section and its label are left out entirely.
    if (bans.isNotEmpty()) {
        item {
            SectionLabel("В бане · ${bans.size}", Modifier.padding(top = 8.dp))
        }
        // Banned keys get a "ban-" prefix so they never clash with member pubkeys, since Compose
        // requires keys unique across the whole list.
        items(bans.keys.toList(), key = { "ban-$it" }) { pub ->
            BannedRow(pub, isAdmin, lina, clubs, myPub, club, bans, sharedState)
        }
    }
    item { ChannelsLabel() }
    item {
        ClubInfoItem(club, isAdmin, channelState)
    }
    // A channel without an "id" field yields the key "null", so ids must be present and distinct.
    items(club.channels, key = { it["id"].toString() }) { channel ->
        ChannelRow(channel, isAdmin, clubs, myPub, lina, channelState, channelEditState, sharedState)
    }
    if (isAdmin) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Equal weights split the row evenly between the two buttons.
                GhostButton("+ Текстовый", { newChannelKind.value = "text" }, Modifier.weight(1f))
                GhostButton("+ Голосовой", { newChannelKind.value = "voice" }, Modifier.weight(1f))
            }
        }
    }
    // Last ten mod log entries, newest first.
    val log = club.modlog.mapNotNull { it as? JsonObject }.takeLast(10).reversed()
    // Non-admins never see the mod log, even when entries exist.
    if (isAdmin && log.isNotEmpty()) {
        item { ModlogLabel() }
        // Rows are keyed by position; index 0 is the newest of the ten entries.
        items(log.size) { index ->
            ModlogRow(clubs, club, log, index)
        }
    }
    item {
        Spacer(Modifier.size(12.dp))
        TextButton(onClick = { footerDialogOpen.value = true }) { FooterButtonText() }
        Spacer(Modifier.size(24.dp))
    }
}
