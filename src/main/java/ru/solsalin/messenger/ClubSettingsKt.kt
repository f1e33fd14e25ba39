/*
 * Builds the club settings screen in Compose: a header with avatar and name, lists of members,
 * bans, channels and the moderation log, admin controls, and the dialogs these open.
 * ClubSettingsScreen owns all dialog and status state and passes the MutableState objects down to
 * clubSettingsItems. The list's buttons only write those states, and the dialogs composed after
 * the list read them and do the work. Most club changes go through Lina.clubSettingsAct, which
 * hands them to background and writes the outcome into one shared status string shown in the
 * header. Admin parts appear only when the user is a member with the owner or admin role.
 */
package ru.solsalin.messenger

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.solsalin.protocol.Clubs

/**
 * Composes nothing when the messenger or the current user's key is missing, and calls back when
 * clubs.club finds no club for cid. Each dialog is driven by one state: a non-null or true value
 * shows it, and resetting that value hides it. List items therefore open dialogs just by writing
 * those states.
 */
@Composable fun ClubSettingsScreen(cid: String, tick: Int, back: () -> Unit) {
    val lina = Lina.instance
    val clubs = lina.messenger?.clubs ?: return
    // Клуб перечитывается при каждой смене tick.
    val club = remember(tick, cid) { clubs.club(cid) } ?: run { back(); return }
    val pub = lina.me?.pub ?: return
    // Admin rights need an active membership, meaning club.state equal to "member", and also the
    // owner or admin role for the user's key. A club in any other state is read-only, even for its
    // owner.
    val isAdmin = club.state == "member" && club.roleOf(pub) in listOf("owner", "admin")
    // The screen expects to run inside MainActivity, because the header uses its pickImage for the
    // avatar.
    val activity = LocalContext.current as MainActivity

    // Holds the last error reported by act, or null after a success. The header item shows it
    // under the name row.
    val status = remember { mutableStateOf<String?>(null) }
    // Keyed on club.name, so when a reload brings a new name the edit field is reseeded with it
    // and any unsaved text is dropped.
    val club_name = remember(club.name) { mutableStateOf(club.name) }
    val invite = remember { mutableStateOf(false) }
    val addChat = remember { mutableStateOf<String?>(null) }
    var add_chat by addChat
    val editChat = remember { mutableStateOf<Pair<String, String>?>(null) }
    var edit_chat by editChat
    val danger = remember { mutableStateOf<ClubSettingsScreenAsk?>(null) }
    val removeMembers = remember { mutableStateOf(false) }
    var remove_members by removeMembers
    val confirm_leave = remember { mutableStateOf(false) }
    val pickState = remember { mutableStateOf<ClubSettingsScreenPick?>(null) }
    var pick by pickState
    val resend = remember { mutableStateOf<String?>(null) }

    // Every club operation runs through clubSettingsAct. Whatever it reports lands in status, which is
    // shown near the top of the list.
    fun act(job: () -> Unit) = lina.clubSettingsAct(status) { job() }

    // safeDrawingPadding and imePadding keep the top bar and the list clear of the system bars and
    // the keyboard.
    Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = back) { Text("Назад") }
            Text("Настройки клуба", style = MaterialTheme.typography.titleMedium)
        }

        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            clubSettingsItems(isAdmin, club, activity, lina, clubs, status, club_name, invite,
                pickState, resend, danger, editChat, addChat, confirm_leave, removeMembers)
        }
    }

    // Lists every member except the owner. Tapping a row toggles its key in selected, and a check
    // mark shows the picked ones. selected is remembered inside the if, so it starts empty each
    // time the dialog opens.
    if (remove_members) {
        var selected by remember { mutableStateOf(emptySet<String>()) }
        AlertDialog(onDismissRequest = { remove_members = false },
            confirmButton = {
                LinaButton("Исключить", {
                    remove_members = false
                    // All kicks run inside one act call, one after another. The first kick that
                    // throws stops the loop, so later keys are not kicked and that error's message
                    // becomes the status.
                    act { selected.forEach { clubs.kick(cid, it) } }
                }, enabled = selected.isNotEmpty())
            },
            dismissButton = { TextButton(onClick = { remove_members = false }) { Text("Отмена") } },
            title = { Text("Исключить из «${club.name}»") },
            text = {
                Column {
                    club.members.filter { it.role != "owner" }.forEach { m ->
                        Text((if (m.pubkey in selected) "✓ " else "") + m.pubkey,
                            Modifier.fillMaxWidth().clickable {
                                selected = if (m.pubkey in selected) selected - m.pubkey else selected + m.pubkey
                            }.padding(vertical = 8.dp))
                    }
                }
            })
    }

    // Opened by the admin-only Позвать друзей button. Confirming or closing sets invite back to
    // false.
    if (invite.value) {
        // Как и выше, выбор начинается пустым при каждом открытии.
        val selected = remember { mutableStateOf(emptySet<String>()) }
        AlertDialog(onDismissRequest = { invite.value = false },
            confirmButton = { clubInviteButton(lina, clubs, cid, invite, selected, status) },
            dismissButton = { closeTextButton(invite) },
            title = { clubCallTitle(club) },
            text = { clubFriendPicker(club, selected) })
    }

    // add_chat holds the channel kind while the create dialog is open. titleState is created anew
    // each time the dialog enters composition, so the field starts empty.
    add_chat?.let { kind ->
        val titleState = remember { mutableStateOf("") }
        var title by titleState
        AlertDialog(onDismissRequest = { add_chat = null },
            confirmButton = {
                LinaButton("Создать", {
                    // Closing first causes no loss, because the act lambda holds titleState itself
                    // and the typed name is still read when the job runs.
                    add_chat = null
                    // The kind is "text" or "voice", as the protocol accepts.
                    act { addChannelAction(clubs, cid, kind, titleState) }
                }, enabled = title.isNotBlank())
            },
            dismissButton = { TextButton(onClick = { add_chat = null }) { Text("Отмена") } },
            title = { Text(if (kind == "voice") "Новый голосовой канал" else "Новый текстовый канал") },
            text = { GlassField(title, { title = it.take(32) }, "Название", Modifier.fillMaxWidth()) })
    }

    // edit_chat carries the channel id and its current label. remember(id) reseeds the field from
    // the label whenever a different channel is chosen, and the name is capped at 32 characters as
    // in the create dialog.
    edit_chat?.let { (id, label) ->
        val titleState = remember(id) { mutableStateOf(label) }
        var title by titleState
        AlertDialog(onDismissRequest = { edit_chat = null },
            confirmButton = {
                LinaButton("Сохранить", {
                    edit_chat = null
                    act { renameChannelAction(clubs, cid, id, titleState) }
                }, enabled = title.isNotBlank())
            },
            dismissButton = { TextButton(onClick = { edit_chat = null }) { Text("Отмена") } },
            title = { Text("Переименовать канал") },
            text = { GlassField(title, { title = it.take(32) }, "Название", Modifier.fillMaxWidth()) })
    }
    // danger holds a pending confirmation. Its job runs when the user confirms in DangerDialog,
    // and dismiss clears it. The list hands this state to the member rows, the channel rows and
    // the delete button.
    danger.value?.let { a -> DangerDialog(a.title, a.text, a.button, { a.job() }, dismiss = { danger.value = null }) }
    // A choice dialog with no confirm button. Tapping an option goes to applyPick, which closes
    // the dialog and passes the label and value to the pick's callback.
    pick?.let { p -> AlertDialog(onDismissRequest = { pick = null },
        confirmButton = {},
        dismissButton = { TextButton({ pick = null }) { Text("Отмена") } },
        title = { Text(p.title) },
        text = { Column {
            p.options.forEach { (label, value) ->
                Text(label, Modifier.fillMaxWidth()
                    .clickable { applyPick(p, label, value, pickState) }.padding(vertical = 12.dp))
            } } }) }
    // The result of a resend (keys or history) is kept and shown until it is dismissed.
    resend.value?.let { InfoDialog("Досылка", it) { resend.value = null } }

    // Если уходит владелец, владение переходит первому админу, иначе — любому другому участнику.
    val heir = if (club.owner == pub)
        (club.members.firstOrNull { it.pubkey != pub && it.role == "admin" }
            ?: club.members.firstOrNull { it.pubkey != pub })
            ?.let { clubs.displayName(club, it.pubkey) }
    else null

    // Leaving goes straight to clubs.leave rather than act, so it sets no status. done then
    // returns to the previous screen.
    if (confirm_leave.value) DangerDialog(
        "Выйти из «${club.name}»?",
        "Новых сообщений клуба вы больше не увидите. Вернуть может только админ."
            + (heir?.let { "\n\nВы хозяин, и новым хозяином станет: $it." } ?: ""),
        "Выйти",
        { clubs.leave(cid) },
        dismiss = { confirm_leave.value = false },
        done = { back() })
}

private fun clubSettingsState5(state: MutableState<String>) = state.value
private fun clubSettingsState8(state: MutableState<String>) = state.value

private fun clubSettingsState11(state: MutableState<Boolean>) = state.value
private fun clubSettingsState12(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun clubSettingsState14(state: MutableState<String>) = state.value

private fun clubSettingsState17(state: MutableState<Pair<String, String>>) = state.value
private fun clubSettingsState20(state: MutableState<ClubSettingsScreenAsk>) = state.value
private fun clubSettingsState23(state: MutableState<Boolean>) = state.value
private fun clubSettingsState24(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun clubSettingsState26(state: MutableState<ClubSettingsScreenPick>) = state.value
private fun clubSettingsState29(state: MutableState<String>) = state.value

/**
 * Общий запуск действия клуба в фоне с единым показом ошибки.
 */
internal fun Lina.clubSettingsAct(error: MutableState<String?>, operation: () -> Unit) {
    // Both the operation and the status update run inside clubSettingsActResult; this wrapper only
    // hands that work to background.
    background {
        clubSettingsActResult(operation, error)
    }
}

/**
 * Writes the outcome to error through onMain. Success stores null, which clears any older message.
 * Failure stores the exception's message, or "не вышло" when the message is null. Only Exception
 * is caught, so an Error thrown by operation is not turned into a status.
 */
internal fun Lina.clubSettingsActResult(
    operation: () -> Unit,
    error: MutableState<String?>
) {
    try {
        operation()
        onMain { error.value = null }
    } catch (e: Exception) {
        onMain { error.value = e.message ?: "не вышло" }
    }
}

// Lazy list content of the club settings screen: header, members, active bans,
// channels, the recent mod log and the closing controls.
private fun LazyListScope.clubSettingsItems(
    isAdmin: Boolean,
    club: Clubs.Club,
    activity: MainActivity,
    lina: Lina,
    clubs: Clubs,
    sharedState: MutableState<String?>,
    headerState: MutableState<String>,
    inviteOpen: MutableState<Boolean>,
    pickState: MutableState<ClubSettingsScreenPick?>,
    infoState: MutableState<String?>,
    confirmState: MutableState<ClubSettingsScreenAsk?>,
    renameState: MutableState<Pair<String, String>?>,
    newChannelKind: MutableState<String?>,
    footerDialogOpen: MutableState<Boolean>,
    removeMembers: MutableState<Boolean>,
) {
    item {
        clubSettingsItem(isAdmin, activity, lina, clubs, club.id, sharedState, club, headerState, this)
    }
    item {
        // Copies the club id as plain text under the label "cid". If no ClipboardManager is
        // returned, nothing happens.
        TextButton(onClick = {
            activity.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("cid", club.id))
        }) { Text("Скопировать ID клуба") }
    }
    item {
        SectionLabel("Участники · ${club.members.size}", Modifier.padding(top = 8.dp))
    }
    // Only admins see the invite button, the add-channel buttons, the moderation log and the
    // controls at the end. Every user sees the members, the bans, the channels and the leave
    // button.
    if (isAdmin) {
        item {
            GhostButton("Позвать друзей", { inviteOpen.value = true }, Modifier.fillMaxWidth())
        }
    }
    // Member rows are keyed by pubkey, so each key must appear only once, because a lazy list
    // rejects duplicate keys.
    items(club.members.size, key = { club.members[it].pubkey }) { index ->
        ClubSettingsItemContent(club.members, clubs, club, isAdmin, lina, club.id, sharedState, pickState, infoState, confirmState)(this, index)
    }
    // Only bans that are still in force are listed.
    val bans = club.bans.filter { clubs.active(it.value) }
    if (bans.isNotEmpty()) {
        item {
            SectionLabel("В бане · ${bans.size}", Modifier.padding(top = 8.dp))
        }
        // bans maps each banned key to a value that clubs.active checks. The keys are listed in
        // the map's order.
        val banned = bans.keys.toList()
        // Ban rows use the "ban-" prefix, so a key that appears both as a member and as a ban does
        // not clash with the member row's bare pubkey key.
        items(banned.size, key = { "ban-${banned[it]}" }) { index ->
            ClubSettingsMemberItem(banned, isAdmin, lina, clubs, club.id, club, bans, sharedState)(this, index)
        }
    }
    item { ChannelsLabel() }
    item {
        clubChannelItem(club, isAdmin, renameState)
    }
    // Channel rows are keyed by the string form of each channel's "id" entry.
    items(club.channels.size, key = { club.channels[it]["id"].toString() }) { index ->
        ChannelItemContent(club.channels, isAdmin, clubs, club.id, lina, renameState, confirmState, sharedState)(this, index)
    }
    if (isAdmin) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GhostButton("+ Текстовый", { newChannelKind.value = "text" }, Modifier.weight(1f))
                GhostButton("+ Голосовой", { newChannelKind.value = "voice" }, Modifier.weight(1f))
            }
        }
    }
    // Last ten mod log entries, newest first.
    val log = club.modlog.mapNotNull { it as? JsonObject }.takeLast(10).reversed()
    if (isAdmin && log.isNotEmpty()) {
        item { ModlogLabel() }
        // With 15 object entries, takeLast keeps entries 6 to 15 and reversed puts entry 15 at
        // index 0. Entries that are not objects are dropped first and do not count. These rows
        // have no key, so Compose tracks them by position.
        items(log.size) { index ->
            clubLogItem(clubs, club, log, index)
        }
    }
    if (isAdmin) {
        item {
            LinaButton("Медленный режим", {
                // Offers the values 0, 30 and 300, whose labels read them as seconds, with 0 shown
                // as off. The chosen value goes to clubs.slowMode through clubSettingsAct.
                pickState.value = ClubSettingsScreenPick("Медленный режим",
                    listOf("Выключен" to 0L, "30 секунд" to 30L, "5 минут" to 300L)) { _, v ->
                    lina.clubSettingsAct(sharedState) { clubs.slowMode(club.id, v) }
                }
            })
        }
        item { LinaButton("Исключить участников", { removeMembers.value = true }) }
        item {
            LinaButton("Дослать ключи", {
                // The text returned by clubs.resend is written to infoState through onMain, which
                // opens the Досылка info dialog. A failure goes to the shared status instead.
                lina.clubSettingsAct(sharedState) { clubs.resend(club.id).let { lina.onMain { infoState.value = it } } }
            })
        }
        item {
            LinaButton("Удалить клуб", {
                // The delete runs only when the DangerDialog is confirmed. Its job calls
                // clubs.delete directly and is not wrapped in clubSettingsAct here.
                confirmState.value = ClubSettingsScreenAsk("Удалить клуб?",
                    "Клуб исчезнет во всех клиентах. Необратимо.",
                    "Удалить") {
                    clubs.delete(club.id)
                }
            })
        }
    }
    item {
        Spacer(Modifier.size(12.dp))
        // Opens the leave confirmation owned by ClubSettingsScreen.
        TextButton(onClick = { footerDialogOpen.value = true }) { FooterButtonText() }
        Spacer(Modifier.size(24.dp))
    }
}

@Composable
private fun clubSettingsItem(
    editable: Boolean,
    activity: MainActivity,
    lina: Lina,
    clubs: Clubs,
    clubId: String,
    errorState: MutableState<String?>,
    club: Clubs.Club,
    nameState: MutableState<String>,
    item: LazyItemScope
) {
    // The header row shows the avatar, the name and the shared error line; editable is the admin
    // flag from the caller. item.run only makes LazyItemScope the receiver for the body.
    item.run {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            Modifier.clickable(enabled = editable) {
                                // Responds only when editable. Tapping asks MainActivity for an
                                // image, and the chosen uri is turned into the avatar value by
                                // clubAvatar and sent with setAvatar inside clubSettingsAct.
                                activity.pickImage { uri ->
                                    lina.clubSettingsAct(errorState) { clubs.setAvatar(clubId, clubAvatar(uri)) }
                                }
                            }
                        ) { ClubAvatar(club.name, 64, club.avatar) }
                        Column(Modifier.padding(start = 14.dp).weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            if (editable) {
                                // Input is cut to 48 characters on every change.
                                GlassField(
                                    nameState.value,
                                    { nameState.value = it.take(48) },
                                    "Название",
                                    Modifier.fillMaxWidth()
                                )
                                // Save appears only for a real change: the trimmed text must
                                // differ from the stored name and must not be blank. With the name
                                // "Клуб" and the field "Клуб ", nothing shows. renameClub receives
                                // the text as typed, without trimming.
                                if (nameState.value.trim() != club.name && nameState.value.isNotBlank()) {
                                    TextButton(onClick = { lina.clubSettingsAct(errorState) { clubs.renameClub(clubId, nameState.value) } }) {
                                        Text("Сохранить")
                                    }
                                }
                            } else {
                                Text(club.name, style = MaterialTheme.typography.titleMedium)
                            }
                            if (editable) {
                                Text(
                                    "Аватарка — нажмите на круг",
                                    color = LinaColors.textFaint,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                    // Any non-null error is shown under the row. The same state is handed to every
                    // clubSettingsAct call here.
                    errorState.value?.let { Text(it, color = LinaColors.danger, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
    }
}

// An empty general channel name is shown as "общий".
@Composable
private fun LazyItemScope.clubChannelItem(club: Clubs.Club, selected: Boolean, pendingChannel: MutableState<Pair<String, String>?>): Unit {
    // The general channel row always comes first. Tapping it writes an empty channel id and the
    // shown name into the rename state, which opens the rename dialog. selected is passed on to
    // ChannelRow unchanged; the caller gives it the admin flag.
    val channelId = club.general.ifEmpty { "общий" }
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
    // The first argument is the set of current member keys. Each toggle reads the selection again
    // through pickedOf, then adds the key if it is missing or removes it if it is present.
    FriendPicker(
        club.members.map { it.pubkey }.toSet(),
        pickedOf(sel),
        { key ->
            sel.value = if (pickedOf(sel).contains(key)) pickedOf(sel) - key else pickedOf(sel) + key
        },
    )
}

@Composable
private fun clubInviteButton(lina: Lina, clubs: Clubs, cid: String, pickerVisible: MutableState<Boolean>, picked: MutableState<Set<String>>, status: MutableState<String?>): Unit {
    // Disabled while nothing is picked. Pressing it hides the dialog and then invites the picked
    // keys through clubSettingsAct.
    LinaButton(
        "Позвать",
        { pickerVisible.value = false; lina.clubSettingsAct(status) { inviteClub(clubs, cid, picked) } },
        enabled = pickedOf(picked).isNotEmpty(),
    )
}

private fun inviteClub(clubs: Clubs, cid: String, picked: MutableState<Set<String>>): Unit {
    // Reads the selection when the job runs and sends all picked keys as a list in one invite
    // call.
    clubs.invite(cid, pickedOf(picked).toList())
}

@Composable
private fun closeTextButton(pickerVisible: MutableState<Boolean>): Unit {
    TextButton({ pickerVisible.value = false }) { Text("Закрыть") }
}

private fun channelNameOf(name: MutableState<String>): String = name.value

/**
 * fallback holds the channel kind from the create dialog, "text" or "voice". It is passed as the
 * third argument, after the typed name.
 */
private fun addChannelAction(clubs: Clubs, cid: String, fallback: String, name: MutableState<String>): Unit {
    clubs.addChannel(cid, channelNameOf(name), fallback)
}

private fun channelTitleOf(title: MutableState<String>): String = title.value

private fun renameChannelAction(clubs: Clubs, cid: String, chid: String, title: MutableState<String>): Unit {
    clubs.renameChannel(cid, chid, channelTitleOf(title))
}

/**
 * Clears the pending pick before running its callback, so the dialog is already closed even if the
 * callback opens another pick or throws.
 */
private fun applyPick(p: ClubSettingsScreenPick, label: String, value: Long, pending: MutableState<ClubSettingsScreenPick?>): Unit {
    pending.value = null
    p.then(label, value)
}

// Formats one moderation log entry: time, moderator, action, target and,
// for mutes and bans, how long the restriction lasts.
internal fun logLine(clubs: Clubs, c: Clubs.Club, e: JsonObject): String {
    // f reads a key as text. A missing key, a value that is not a primitive, or a JSON null each
    // give an empty string, so the later checks never see null.
    fun f(o: JsonObject, k: String): String = (o[k] as? JsonPrimitive)?.contentOrNull ?: ""

    // Known acts get a Russian label. Any other act, such as "warn", is shown as its raw text.
    val act = f(e, "act")
    val name =
        when (act) {
            "unmute" -> {
                "снято молчание"
            }
            "ban" -> {
                "бан"
            }
            "kick" -> {
                "исключение"
            }
            "mute" -> {
                "молчание"
            }
            "unban" -> {
                "снят бан"
            }
            else -> {
                f(e, "act")
            }
        }

    // until is parsed as a number, and a missing or non-numeric value skips the duration. A parsed
    // value is kept only for mute or ban with until at least 0. A ban with until -1, or a kick
    // with until 120, shows no duration.
    var mm = f(e, "until").toDoubleOrNull()
    var left: String = ""
    if (mm != null) {
        // Only mutes and bans with a non-negative end time show a duration.
        if (!(mm >= 0.0 && f(e, "act") in setOf<String>("mute",
            "ban",
            ))) {
            mm = null
        }

        left =
            if (mm != null) {
                // whenText may return null, which gives no duration. Leading spaces and em dashes
                // are stripped so the text reads cleanly after the comma.
                clubs.whenText(mm)?.trimStart(' ',
                    '—',
                    ' ')
                    ?: ""
            } else {
                ""
            }
    }

    var whenStr: String = ""
    val ts = f(e, "ts").toDoubleOrNull()
    if (ts != null) {
        // ts is in seconds. It is multiplied by 1000 for Date, and toLong drops any fraction of a
        // millisecond. The pattern shows day.month and hours:minutes in a Russian locale. Without
        // ts, the line starts with the two spaces.
        whenStr = SimpleDateFormat("d.MM HH:mm", Locale("ru")).format(Date((ts * 1000.0).toLong()))
    }

    // The result reads: time, two spaces, moderator name, a colon, the label, a dash, the target
    // name, then ", duration" only when a duration was found. Both names are resolved through
    // clubs.displayName.
    return "$whenStr  ${clubs.displayName(c,
        f(e, "by"))}: $name — ${clubs.displayName(c,
        f(e, "who"))}${if (left.isNotEmpty()) ", $left" else ""}"
}

@Composable
private fun ChannelsLabel() = SectionLabel("Каналы", Modifier.padding(top = 8.dp))

@Composable
private fun ModlogLabel() = SectionLabel("Журнал модерации", Modifier.padding(top = 8.dp))

@Composable
private fun FooterButtonText() = Text("Выйти из клуба", color = LinaColors.danger)

/** Аватарка клуба: картинка из документа (base64), а без неё — обычный кружок с буквой. */
@Composable
private fun ClubAvatar(name: String, size: Int, avatar: String) {
    // Decoded once per avatar string. Invalid base64 throws inside runCatching and gives null, and
    // bytes that are not an image make decodeByteArray return null. In either case the letter
    // avatar is drawn.
    val image = remember(avatar) {
        runCatching { Base64.decode(avatar, Base64.DEFAULT) }.getOrNull()
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
    }
    // A decoded image is clipped to a circle and cropped to fill size dp on each side.
    if (image == null) Avatar(name, false, size)
    else Image(image, name, Modifier.size(size.dp).clip(CircleShape), contentScale = ContentScale.Crop)
}

private fun setFriendPickerText(value: MutableState<String>, v: String) {
    value.value = v
}

private fun setCreateClubText(value: MutableState<String>, v: String) {
    value.value = v
}

private fun setCreateClubSelection(value: MutableState<Set<String>>, v: Set<String>) {
    value.value = v
}

private fun setCreateClubName(value: MutableState<String>, v: String) {
    value.value = v
}

private fun setSettingsText41(value: MutableState<String>, v: String) {
    value.value = v
}

private fun setSettingsText42(value: MutableState<String>, v: String) {
    value.value = v
}

internal fun setSettingsText6(value: MutableState<String>, v: String) {
    value.value = v
}

private fun setSettingsText9(value: MutableState<String>, v: String) {
    value.value = v
}

private fun setSettingsText15(value: MutableState<String>, v: String) {
    value.value = v
}

internal fun setSettingsPair18(value: MutableState<Pair<String, String>?>, v: Pair<String, String>?) {
    value.value = v
}

internal fun setSettingsAsk(value: MutableState<ClubSettingsScreenAsk?>, v: ClubSettingsScreenAsk?) {
    value.value = v
}

internal fun setSettingsPick(value: MutableState<ClubSettingsScreenPick?>, v: ClubSettingsScreenPick?) {
    value.value = v
}

internal fun setSettingsText30(value: MutableState<String>, v: String) {
    value.value = v
}

private fun setSettingsSet35(value: MutableState<Set<String>>, v: Set<String>) {
    value.value = v
}
