package ru.solsalin.messenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import ru.solsalin.protocol.Clubs

// An empty general channel name is shown as "общий".
@Composable
private fun LazyItemScope.clubChannelItem(club: Clubs.Club, selected: Boolean, pendingChannel: MutableState<Pair<String, String>>): Unit {
    val channelId = club.general.ifEmpty { "общий" }
    // The pair's first part is left empty; the second uses the same fallback as the label.
    ChannelRow("# $channelId", selected, { pendingChannel.value = "" to club.general.ifEmpty { "общий" } }, null)
}

@Composable
private fun LazyItemScope.clubLogItem(clubs: Clubs, club: Clubs.Club, rows: List<JsonObject>, idx: Int): Unit {
    Text(
        text = logLine(clubs, club, rows[idx]),
        color = LinaColors.textDim,
        fontSize = 13.sp,
    )
}

private fun pickedOf(sel: MutableState<Set<String>>): Set<String> = sel.value

@Composable
private fun clubCallTitle(club: Clubs.Club): Unit {
    Text(
        "Позвать в «${club.name}»",
    )
}

// Toggles a member key in the picked set.
@Composable
private fun clubFriendPicker(club: Clubs.Club, sel: MutableState<Set<String>>): Unit {
    FriendPicker(
        club.members.map { it.pubkey }.toSet(),
        pickedOf(sel),
        { key ->
            sel.value = if (pickedOf(sel).contains(key)) pickedOf(sel) - key else pickedOf(sel) + key
        },
    )
}

@Composable
private fun clubInviteButton(lina: Lina, clubs: Clubs, cid: String, pickerVisible: MutableState<Boolean>, picked: MutableState<Set<String>>, status: MutableState<String>): Unit {
    LinaButton(
        "Позвать",
        { pickerVisible.value = false; clubSettingsAct(lina, status) { inviteClub(clubs, cid, picked) } },
        enabled = pickedOf(picked).isNotEmpty(),
    )
}

private fun inviteClub(clubs: Clubs, cid: String, picked: MutableState<Set<String>>): Unit {
    clubs.invite(cid, pickedOf(picked).toList())
}

@Composable
private fun closeTextButton(pickerVisible: MutableState<Boolean>): Unit {
    TextButton({ pickerVisible.value = false }) { Text("Закрыть") }
}

private fun channelNameOf(name: MutableState<String>): String = name.value

private fun addChannelAction(clubs: Clubs, cid: String, fallback: String, name: MutableState<String>): Unit {
    clubs.addChannel(cid, channelNameOf(name), fallback)
}

private fun channelTitleOf(title: MutableState<String>): String = title.value

private fun renameChannelAction(clubs: Clubs, cid: String, chid: String, title: MutableState<String>): Unit {
    clubs.renameChannel(cid, chid, channelTitleOf(title))
}

private fun applyPick(p: Pick, cid: String, uid: Long, pending: MutableState<Pick?>): Unit {
    // Pending is cleared before p.then runs, so the prompt is dismissed even if then throws or
    // sets pending again.
    pending.value = null
    p.then(cid, uid)
}
