/*
 * Builds the account profile screen: identity and avatar, the relay's device list with pairing and
 * disconnecting, computer backups, received-file storage, update status and the recovery phrase.
 * ProfileScreen keeps its state in remembered MutableState objects and hands them to private
 * helpers. Those helpers do slow work through lina.background and write results back inside
 * lina.onMain, and dialogs open when a state becomes non-null or true. Pairing runs from a QR scan
 * or a typed code through checkPairing and runCheck into the guest state, whose dialog calls
 * PairingFlow.confirm. The tick argument restarts every data load here, and Attachments.version
 * also restarts the storage scan.
 */
package ru.solsalin.messenger

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import ru.solsalin.protocol.Clubs
import ru.solsalin.protocol.Identity
import ru.solsalin.protocol.Pairing
import ru.solsalin.protocol.ProtocolException
import ru.solsalin.protocol.Relay
import ru.solsalin.protocol.RelayFiles
import java.io.File
import kotlin.comparisons.compareValues

// JsonObject.s (RemoteKt.kt) reads a field as text, "" when it is missing or not a primitive.

/** Профиль аккаунта и его устройства. */
@Composable
fun ProfileScreen(activity: MainActivity, tick: Int, back: () -> Unit) {
    val lina = Lina.instance
    // With no identity in lina.me the composable returns before drawing anything, so the rest of
    // the screen may assume me is present.
    val me = lina.me ?: return
    var devices by remember { mutableStateOf<List<Device>>(emptyList()) }
    var limit by remember { mutableStateOf("") }
    var selectedDevice by remember { mutableStateOf<Device?>(null) }
    // These are kept as MutableState objects, not only as delegates, so helpers outside the
    // composable can write into them. The `by` variables read and write the same object.
    val guestState = remember { mutableStateOf<PairingFlow.Guest?>(null) }
    var guest by guestState
    val showCodeState = remember { mutableStateOf(false) }
    var showCode by showCodeState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val showWordsState = remember { mutableStateOf(false) }
    var showWords by showWordsState

    // Keyed on tick, so each new tick value cancels and restarts the device fetch. The network
    // call runs through lina.background, and the Compose state is written only inside lina.onMain.
    LaunchedEffect(tick) {
        lina.background {
            val messenger = lina.messenger ?: return@background
            val obj = messenger.refreshDevices() ?: return@background
            // This inner me shadows the identity and holds the dpub the relay reports for this
            // phone. Each item's me flag is true only when its dpub equals it.
            val me = obj.s("me")
            // A missing or non-array "devices" gives an empty list. Fields come back as text, so
            // online is true only for the exact string "true", and an unparsable last_seen becomes
            // 0.0.
            val items = ((obj["devices"] as? JsonArray) ?: emptyList()).map { it.jsonObject }.map { o ->
                Device(o.s("dpub"), o.s("name"), o.s("kind"),
                       o.s("online") == "true", o.s("last_seen").toDoubleOrNull() ?: 0.0,
                       o.s("dpub") == me)
            }
            lina.onMain {
                devices = items
                // Example: two devices and a "limit" of 5 give "2 из 5". Until the first reply
                // arrives the label is an empty string.
                limit = "${items.size} из ${obj.s("limit")}"
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = back) { Icon(Glyphs.back32, null, modifier = Modifier.size(32.dp)) }
            Column {
                LinaTitle("Lina")
                Text("Мой профиль", style = MaterialTheme.typography.titleLarge)
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The name is read from settings at each recomposition. No database or an empty
            // setting both give the "Без имени" placeholder.
            val own = lina.db?.setting("display_name") ?: ""
            val name = own.ifEmpty { "Без имени" }
            // A tap opens the image picker. The picked Uri goes through pickAvatar, uploadAvatar
            // and setAvatar, which reports the outcome in the shared message dialog.
            Box(Modifier.clickable { pickAvatar(activity, lina, this, messageState) }) {
                Avatar(name, false, 72, me.pub)
            }
            Column {
                Text(name, style = MaterialTheme.typography.headlineSmall)
                // Чтение счётчика перерисовывает экран, когда фото меняется.
                Avatars.tick.intValue
                // The removal button appears only while own avatar bytes exist. The drop runs on
                // the background thread, and the tick read above redraws this block afterwards.
                if (Avatars.ownBytes() != null)
                    TextButton(onClick = { lina.background { Avatars.dropOwn(true) } }) {
                        Text("Убрать фото", style = MaterialTheme.typography.labelSmall, color = LinaColors.danger)
                    }
                else
                    Text("Нажмите на круг, чтобы поставить фото", color = LinaColors.textFaint, fontSize = 12.sp)
            }
        }

        SectionLabel("Lina ID — отправьте его другу")
        Text(
            me.linaId,
            modifier = Modifier.fillMaxWidth().neu().padding(14.dp),
            color = LinaColors.peachGlow,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
        )
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // copyLinaId also sets message, so an InfoDialog confirms the copy.
            GhostButton("Скопировать", {
                copyLinaId(activity, me, messageState)
            }, Modifier.weight(1f))
            GhostButton("Отправить", { shareLinaId(activity, me) }, Modifier.weight(1f))
        }
        DirectorySection()

        SectionLabel("Мои устройства · $limit", Modifier.padding(top = 14.dp))
        // Every row, including this phone's own, gets a disconnect button. A tap only records the
        // device, and the DangerDialog further down does the request.
        devices.forEach { device ->
            Row(
                Modifier.fillMaxWidth().neu().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(device.name.ifEmpty { "Устройство" }, fontWeight = FontWeight.Medium)
                    // This device wins over the online flag, and offline devices show their age
                    // through ago, e.g. a last_seen of 0.0 shows as many days ago.
                    Text(
                        if (device.me) "это устройство"
                        else if (device.online) "в сети" else "был в сети ${ago(device.lastSeen)}",
                        color = if (device.me) LinaColors.ok else LinaColors.textFaint,
                        fontSize = 12.sp,
                    )
                }
                TextButton(onClick = { selectedDevice = device }) {
                    Text("Отключить", color = LinaColors.danger, fontSize = 11.sp)
                }
            }
        }
        // A scanned QR goes straight to checkPairing, while a typed code first goes through the
        // code dialog below.
        LinaButton("Подключить новое: сканировать QR", { scanPairingQr(activity, lina, messageState, guestState) }, Modifier.fillMaxWidth())
        GhostButton("Подключить новое: ввести код", { showCode = true }, Modifier.fillMaxWidth())
        Text(
            "Все устройства — один аккаунт: те же друзья и переписка. Друзьям ничего " +
                "менять не нужно.",
            color = LinaColors.textFaint,
            fontSize = 12.sp,
        )
        // Backup errors and notices reach the user through the shared message state.
        BackupsSection(activity, tick) { message = it }
        StorageSection(activity, tick)
        SectionLabel("Приложение", Modifier.padding(top = 14.dp))
        Column(Modifier.fillMaxWidth().neu().padding(14.dp)) {
            Text("Lina 3.3.18", fontWeight = FontWeight.Medium)
            // The first matching branch wins, so a running update step hides an older error, and
            // "Это последняя версия" needs both no offer and a positive lastChecked.
            Text(
                when {
                    Updates.busy.isNotEmpty() -> Updates.busy.replaceFirstChar { it.uppercase() } + "…"
                    Updates.error.isNotEmpty() -> Updates.error
                    Updates.available != null ->
                        "Вышла ${Updates.available!!.name} — обновление на главном экране"
                    Updates.lastChecked > 0 -> "Это последняя версия"
                    else -> "Обновления приходят сами, без магазина"
                },
                color = if (Updates.error.isNotEmpty()) LinaColors.warn else LinaColors.textFaint,
                fontSize = 12.sp,
            )
        }
        GhostButton("Проверить обновления", { Updates.check() }, Modifier.fillMaxWidth())

        SectionLabel("Аккаунт", Modifier.padding(top = 14.dp))
        GhostButton("Показать 12 слов", { showWords = true }, Modifier.fillMaxWidth())
        TextButton(onClick = { lina.logout() }) {
            Text("Выйти с этого устройства", color = LinaColors.warn)
        }
    }

    // The code state is remembered inside this if, so it leaves composition when the dialog closes
    // and each reopening starts with an empty field.
    if (showCode) {
        val code = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCode = false },
            title = { Text("Код с нового устройства") },
            text = {
                CodeField(code)
            },
            confirmButton = {
                // The dialog is hidden before the check. Its results arrive only through the
                // message or guest states.
                NextButton(lina, showCodeState, code, messageState, guestState)
            },
            dismissButton = { CancelButton(showCodeState) },
        )
    }

    // guest becomes non-null only after runCheck stores a found device. Confirming calls
    // PairingFlow.confirm, dismissing clears guest, and the trailing lambda fills message with the
    // success text.
    guest?.let { gst ->
        DangerDialog(
            title = "Подключить «${gst.name}»?",
            text = "Устройство «${gst.name}» получит ваш аккаунт целиком: друзей, переписку и " +
                "клубы, и сможет писать от вашего имени. Подключайте, только если код показало ваше " +
                "устройство, а не прислал кто-то.",
            button = "Подключить",
            action = { PairingFlow.confirm(lina, gst) },
            dismiss = { guest = null },
        ) {
            message = "«${gst.name}» подключено. Переписка переедет туда за несколько секунд."
        }
    }

    // The action sends DELETE /devices/{dpub} and turns a non-ok reply into a ProtocolException
    // carrying the relay's error text. It then refreshes the device list on the relay side, and
    // done drops the row locally without waiting for the next tick.
    selectedDevice?.let { dev ->
        DangerDialog(
            title = if (dev.me)
                "Отключить этот телефон?"
            else
                "Отключить «${dev.name}»?",
            text = if (dev.me)
                "Телефон перестанет получать сообщения. Вернуть его можно только с другого " +
                    "вашего устройства или по 12 словам."
            else
                "«${dev.name}» перестанет получать сообщения и не сможет писать от вашего " +
                    "имени. Переписка, уже лежащая на нём, останется там.",
            button = "Отключить",
            action = {
                lina.messenger!!.relay.request("DELETE", "/devices/${dev.dpub}")
                    .let { if (!it.ok) throw ProtocolException(it.error) }
                lina.messenger!!.refreshDevices()
            },
            dismiss = { selectedDevice = null },
            done = { devices = devices - dev },
        )
    }

    // Shows the account phrase only after an explicit tap; closing the dialog resets showWords
    // through CloseButton.
    if (showWords) {
        AlertDialog(
            onDismissRequest = { showWords = false },
            title = { Text("12 слов аккаунта") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        "Это ключ от аккаунта целиком. Запишите на бумаге и не показывайте " +
                            "никому — в том числе тем, кто просит помощи.",
                        color = LinaColors.textDim,
                        fontSize = 12.sp,
                    )
                    PhraseColumn(me)
                }
            },
            confirmButton = { CloseButton(showWordsState) },
        )
    }
    // Many flows share this one state, so whichever text was written last is shown. Closing the
    // dialog sets it back to null.
    message?.let { info -> InfoDialog("Lina", info) { message = null } }
}

/**
 * ts is in Unix seconds, so d is the age in seconds. Example: d = 600 gives "10 мин назад", d =
 * 7200 gives "2 ч назад" (hours run up to 47), and d = 200000 gives "2 дн назад". A ts in the
 * future makes d negative and shows "только что".
 */
private fun ago(ts: Double): String {
    val d = System.currentTimeMillis() / 1000.0 - ts
    return when {
        d < 120 -> "только что"
        d < 3600 -> "${(d / 60).toInt()} мин назад"
        d < 172800 -> "${(d / 3600).toInt()} ч назад"
        else -> "${(d / 86400).toInt()} дн назад"
    }
}

private fun readDevices(state: MutableState<List<Device>>) = state.value

private fun readString(state: MutableState<String>) = state.value

private fun readDevice(state: MutableState<Device?>) = state.value

private fun readGuest(state: MutableState<PairingFlow.Guest?>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * QR scans and typed codes both enter here, so each check runs off the main thread the same way.
 */
private fun checkPairing(
    lina: Lina,
    message: MutableState<String?>,
    guest: MutableState<PairingFlow.Guest?>,
    raw: String,
) = lina.background { runCheck(lina, raw, message, guest) }

/**
 * PairingFlow.check runs on the background thread. A failure puts its message in the message
 * state, and a null message opens no dialog because the screen shows message only when non-null.
 */
private fun runCheck(
    lina: Lina,
    raw: String,
    message: MutableState<String?>,
    guest: MutableState<PairingFlow.Guest?>,
) {
    val found = try {
        PairingFlow.check(lina, raw)
    } catch (e: Exception) {
        lina.onMain {
            message.value = e.message
        }
        // Returning here keeps guest untouched after a failed check, so no confirm dialog opens.
        return
    }
    // Whatever check returned goes into guest, and a non-null value opens the connect dialog in
    // ProfileScreen.
    lina.onMain {
        guest.value = found
    }
}

/**
 * pickImage calls back with the chosen Uri, and the upload then moves to lina.background.
 */
private fun pickAvatar(
    activity: MainActivity,
    lina: Lina,
    scope: RowScope,
    message: MutableState<String?>,
) = activity.pickImage { picked -> uploadAvatar(lina, scope, message, picked) }

private fun uploadAvatar(
    lina: Lina,
    scope: RowScope,
    message: MutableState<String?>,
    picked: Uri,
) = lina.background {
    setAvatar(scope, lina, picked, message)
}

private fun setAvatar(
    scope: RowScope,
    lina: Lina,
    picked: Uri,
    message: MutableState<String?>,
) {
    // Any exception from setOwnFromUri is caught here, so the background task always ends by
    // posting a message.
    val error = runCatching { Avatars.setOwnFromUri(picked) }.exceptionOrNull()
    lina.onMain {
        // An error's message is shown as it is. Otherwise the success text notes that the photo
        // reaches the other devices too.
        val text = error?.message ?: "Аватарка обновлена — она появится и на других ваших устройствах"
        message.value = text
    }
}

private fun copyLinaId(
    activity: MainActivity,
    identity: Identity,
    message: MutableState<String?>,
) {
    // Runs from a click on the main thread, so message is written directly without onMain.
    activity.copy(identity.linaId)
    message.value = "Lina ID скопирован"
}

private fun shareLinaId(
    activity: MainActivity,
    identity: Identity,
) = activity.share(identity.linaId)

private fun selectDevice(devices: Device, chosen: MutableState<Device?>) {
    chosen.value = devices
}

/**
 * Each scanned string is passed on unchanged, and CodeField's prefix stripping does not apply to
 * it.
 */
private fun scanPairingQr(
    activity: MainActivity,
    lina: Lina,
    message: MutableState<String?>,
    guest: MutableState<PairingFlow.Guest?>,
) = activity.scanQr { checkPairing(lina, message, guest, it) }
/**
 * Each edit keeps only the text after "lina-pair:", or all of it when the prefix is absent. It
 * then passes through Pairing.clean and is cut to Pairing.LENGTH, so a pasted full pairing string
 * still fits the field.
 */
@Composable
private fun CodeField(code: MutableState<String>) = GlassField(
    value = readString(code),
    onChange = remember {
        {
            code.value = Pairing.clean(it.substringAfter("lina-pair:")).take(Pairing.LENGTH)
        }
    },
    placeholder = "XXXX-XXXX-XXXX",
    modifier = Modifier.fillMaxWidth(),
    keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, autoCorrectEnabled = false),
    show = CodeDashes
)

/**
 * Enabled only when the cleaned code is exactly Pairing.LENGTH long. The remembered lambda reads
 * the code at click time through readString, so it always sends the current text.
 */
@Composable
private fun NextButton(
    lina: Lina,
    show: MutableState<Boolean>,
    code: MutableState<String>,
    message: MutableState<String?>,
    guest: MutableState<PairingFlow.Guest?>,
) = LinaButton(
    text = "Дальше",
    enabled = readString(code).length == Pairing.LENGTH,
    onClick = remember(lina) {
        {
            // The dialog closes before the background check starts. Any outcome then shows up only
            // as a message or a guest dialog.
            writeFlag(show, false)
            checkPairing(lina, message, guest, readString(code))
        }
    }
)

/**
 * Only closes the code dialog; the typed code is dropped when the dialog's remembered state leaves
 * composition.
 */
@Composable
private fun CancelButton(show: MutableState<Boolean>) = TextButton(onClick = remember {
    { writeFlag(show, false) }
}, content = { Text("Отмена") })

/**
 * Shows the identity's phrase through PhraseWords, with a warning line under it.
 */
@Composable
private fun PhraseColumn(identity: Identity) = Column(
    horizontalAlignment = Alignment.Start,
    verticalArrangement = Arrangement.spacedBy(10.dp)
) {
            PhraseWords(identity.phrase)
            Text("Никому их не показывайте: кто знает слова, тот владеет аккаунтом.", color = LinaColors.warn)
        }

/**
 * Sets the passed flag to false, which closes the phrase dialog.
 */
@Composable
private fun CloseButton(show: MutableState<Boolean>) = TextButton(onClick = remember {
    { writeFlag(show, false) }
}, content = { Text("Закрыть") })

// Directory publish and unpublish actions and their state helpers.
private fun nicknameOf(state: MutableState<String>): String = state.value

private fun statusOf(state: MutableState<String>): String = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun hintOf(state: MutableState<String>): String = state.value

// Опубликовать в справочник: отправить карточку на реле.

internal fun publishClick(
    lina: Lina,
    busy: MutableState<Boolean>,
    scope: RowScope,
    directoryRelay: Relay,
    nick: MutableState<String>,
    published: MutableState<String?>,
    status: MutableState<String?>,
) {
    // busy goes true on the main thread before the background work and back to false in onMain,
    // whatever the outcome.
    setBusy(busy, true)
    lina.background {
        val db = lina.db
        // The card version is the stored profile_version plus one; a missing or non-numeric
        // setting counts as 0. Example: "4" sends version 5.
        val current = db?.setting("profile_version")?.toIntOrNull() ?: 0
        val version = current + 1
        val reply =
            runCatching {
                // publishCard receives the nickname, the display name or "" when there is none, an
                // empty string, and the new version.
                directoryRelay.publishCard(
                    nicknameOf(nick),
                    db?.setting("display_name") ?: "",
                    "",
                    version,
                )
            }
        lina.onMain {
            setBusy(busy, false)
            val sent = reply.getOrNull()
            // Version and nickname are saved only after an ok reply, so a failed attempt sends the
            // same version number again next time.
            if (reply.isSuccess && sent != null && sent.ok) {
                db?.setSetting("profile_version", version.toString())
                db?.setSetting("nickname", nicknameOf(nick))
                published.value = nicknameOf(nick)
                status.value = "Готово: вас найдут по @${nicknameOf(nick)}"
            } else {
                // The reason shown is the relay's error first, then the exception's message, then
                // the fallback "не вышло".
                val why = sent?.error ?: reply.exceptionOrNull()?.message ?: "не вышло"
                status.value = why
            }
        }
    }
}

internal fun unpublishClick(
    lina: Lina,
    busy: MutableState<Boolean>,
    scope: RowScope,
    directoryRelay: Relay,
    published: MutableState<String?>,
    status: MutableState<String?>,
) {
    setBusy(busy, true)
    lina.background {
        // A thrown exception and a non-ok reply both end up as false.
        val reply = runCatching { directoryRelay.unpublishCard().ok }
        val ok = reply.getOrDefault(false)
        lina.onMain {
            setBusy(busy, false)
            val message =
                if (ok) {
                    // On success published becomes an empty string, not null.
                    published.value = ""
                    "Вас больше нет в справочнике"
                } else {
                    "не вышло"
                }
            status.value = message
        }
    }
}

@Composable
private fun BackupsSection(
    activity: MainActivity,
    tick: Int,
    say: (String) -> Unit,
) {
    val lina = Lina.instance
    val root = File(lina.filesDir, "backups")
    val copies = remember { mutableStateOf<List<File>>(emptyList()) }
    val sending = remember { mutableStateOf("") }
    val pending = remember { mutableStateOf<File?>(null) }

    // Each computer keeps its backup copies in its own folder under files/backups.
    LaunchedEffect(tick) {
        // Each subfolder of files/backups holds one computer's copies, and only files matching
        // RelayFiles.BACKUP_NAME are listed. An unreadable root or subfolder gives an empty list.
        val own = (root.listFiles() ?: emptyArray())
            .filter { it.isDirectory }
            .flatMap { it.listFiles().orEmpty().filter { f -> RelayFiles.BACKUP_NAME.matches(f.name) } }
        // Newest copy comes first: the name carries the copy's date, as in RelayFiles' own sort.
        copies.value = own.sortedWith(BackupsByNameDesc())
    }
    val list = copies.value
    // The early return comes after the LaunchedEffect, so the scan still runs while the section is
    // hidden.
    if (list.isEmpty()) return

    SectionLabel("Копии компьютера", Modifier.padding(top = 14.dp))
    for (file in list) {
        // The computer's name shown on the card is the folder the copy lies in.
        val pcName = file.parentFile?.name.orEmpty()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .neu()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(pcName, fontWeight = FontWeight.Medium)
                    Text(
                        "${backupWhen(file.name)} · ${Attachments.sizeText(file.length())}",
                        color = LinaColors.textFaint,
                        fontSize = 12.sp,
                    )
                }
                // This button only records the file in pending, which opens the delete dialog
                // below.
                TextButton(onClick = { pending.value = file }) { Text("Выбрать") }
            }
            // While sending holds this file's path, its action buttons are replaced by a progress
            // line.
            if (sending.value == file.path) {
                Text("Отправляю на компьютер…", color = LinaColors.textFaint, fontSize = 12.sp)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GhostButton(
                        "На компьютер",
                        { copyBackup(file, lina, sending, this, pcName, say) },
                        Modifier.weight(1f),
                    )
                    GhostButton("В «Файлы»", { saveBackupToFile(activity, file, say) }, Modifier.weight(1f))
                }
            }
        }
    }
    Text(
        "Компьютер присылает сюда свои резервные копии — по три последних. Открыть их можно " +
            "только на компьютере, паролем копии.",
        color = LinaColors.textFaint,
        fontSize = 12.sp,
    )

    // The action deletes the file on disk, and done removes it from the shown list through
    // removeBackup.
    pending.value?.let { file ->
        DangerDialog(
            title = "Удалить копию?",
            text = "Копия «${file.parentFile?.name}» от ${backupWhen(file.name)} удалится с телефона. " +
                "Сам компьютер и его копии не пострадают.",
            button = "Удалить",
            action = { file.delete() },
            dismiss = { pending.value = null },
            done = { removeBackup(file, copies) },
        )
    }
}

/**
 * Adds a press effect and a tap callback. Each gesture shrinks the element to 0.95 on first down
 * and springs it back to 1 on release or cancel, and onTap gets the down position only when the
 * pointer went up normally.
 */
fun Modifier.zoneTap(onTap: (down: Offset) -> Unit): Modifier = composed {
    val scope = rememberCoroutineScope()
    val press = remember { Animatable(1f) }
    pointerInput(Unit) {
        awaitEachGesture {
            // requireUnconsumed = false lets a press start even when a child has already consumed
            // the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            // The animations run in their own coroutines so the gesture loop can go on to wait for
            // the release.
            scope.launch {
                press.animateTo(
                    0.95f,
                    spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
                )
            }
            val up = waitForUpOrCancellation()
            scope.launch {
                press.animateTo(
                    1f,
                    spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
                )
            }
            // up is null when the gesture was cancelled, and a cancelled gesture triggers no tap.
            if (up != null) onTap(down.position)
        }
    }.graphicsLayer {
        // The scale is read inside the graphicsLayer block, so each animation frame updates only
        // the layer.
        scaleX = press.value
        scaleY = press.value
    }
}

/** Принятые файлы на телефоне — каждый по отдельности: открыть, перенести, удалить.
 *  Удаление только с телефона: сообщение в переписке останется, файлы у собеседников
 *  и на других ваших устройствах не тронутся. Новые принятые лежат в «Загрузках/Lina»
 *  (публичная папка — её видно в «Моих файлах» и на компьютере по кабелю),
 *  старые — в папке приложения. */
@Composable
private fun StorageSection(activity: MainActivity, tick: Int) {
    val app = Lina.instance
    var files by remember { mutableStateOf<List<Stored>?>(null) }
    var showAll by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<Stored?>(null) }
    var deleteAll by remember { mutableStateOf(false) }
    // Reading the counter ties this composable to it, and the effect below is keyed on it, so any
    // bump restarts the scan.
    val version = Attachments.version.intValue
    // Список собирается в фоновом потоке, а не при каждой перерисовке экрана.
    LaunchedEffect(tick, version) {
        // The scan runs on a daemon thread, not in the effect's coroutine, and hands the result to
        // the main thread through onMain.
        Thread {
            val shared = Attachments.appDownloads(app).absolutePath
            val all = ArrayList<Stored>()
            for (dir in Attachments.allDownloads(app)) {
                // Only regular files count, and names starting with ".lina-probe" are skipped. A
                // ".part" name marks an unfinished download, and oldPlace is true when the folder
                // is the app's own.
                dir.listFiles().orEmpty()
                    .filter { it.isFile && !it.name.startsWith(".lina-probe") }
                    .forEach { all.add(Stored(it, it.length(), it.name.endsWith(".part"), dir.absolutePath == shared)) }
            }
            // Largest first, so the first eight shown free the most space.
            val sorted = all.sortedWith(StorageBySizeDesc())
            app.onMain { files = sorted }
        }.apply { isDaemon = true }.start()
    }
    // The section stays hidden until the first scan finishes; an empty result still shows the
    // header with "Принятых файлов нет".
    val list = files ?: return
    SectionLabel("Память", Modifier.padding(top = 14.dp))
    Column(Modifier.fillMaxWidth().neu().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val total = list.sumOf { it.size }
        Text(
            if (list.isEmpty()) "Принятых файлов нет"
            else "Принятые файлы: ${list.size}, всего ${Attachments.sizeText(total)}",
            fontWeight = FontWeight.Medium
        )
        // The hint depends on whether new files go to the public downloads folder or fall back to
        // the app folder.
        Text(
            if (Attachments.downloads(app) == Attachments.publicDownloads()) {
                "Новые лежат в «Загрузки → Lina»: их видно в «Моих файлах» и на компьютере по кабелю."
            } else {
                "Лежат в папке приложения — найти и удалить их можно только здесь."
            },
            color = LinaColors.textFaint, fontSize = 12.sp
        )
    }
    // Доступа к «Загрузкам» ещё нет — предложим его.
    if (Attachments.needsStoragePermission(activity)) {
        GhostButton("Класть принятое в «Загрузки»", { activity.requestStorage() }, Modifier.fillMaxWidth())
    }
    // Because the list is sorted by size, the eight rows shown by default are the eight largest
    // files.
    val visible = if (showAll) list else list.take(8)
    for (s in visible) {
        Row(
            Modifier.fillMaxWidth().neu()
                .clickable(enabled = !s.part) { Attachments.open(activity, s.file) }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (s.part) "недокачанный файл" else s.file.name,
                    fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Text(
                    listOfNotNull(
                        Attachments.sizeText(s.size),
                        if (s.oldPlace && !s.part) "в папке приложения" else null
                    ).joinToString(" · "),
                    color = LinaColors.textFaint,
                    fontSize = 12.sp
                )
            }
            // Only complete files offer a move.
            if (!s.part) {
                TextButton(onClick = { moveToAppFolder(activity, s) }) { Text("Перенести") }
            }
            TextButton(onClick = { selected = s }) { Text("Удалить") }
        }
    }
    if (list.size > 8 && !showAll) {
        GhostButton("Показать все (${list.size})", { showAll = true }, Modifier.fillMaxWidth())
    }
    // A single file is deleted through its own row, so "delete all" appears only when there are at
    // least two.
    if (list.size > 1) {
        TextButton(onClick = { deleteAll = true }) { Text("Удалить все принятые файлы") }
    }
    val target = selected
    if (target != null) {
        DangerDialog(
            if (target.part) "Удалить недокачанный файл?" else "Удалить «${target.file.name}»?",
            Attachments.sizeText(target.size) +
                " освободится на телефоне. Сообщение в переписке останется, " +
                "у собеседника и на других ваших устройствах файл не тронется." +
                if (target.part) " Если передача ещё идёт, она начнётся заново." else "",
            "Удалить",
            { forgetStored(target) },
            { selected = null }
        )
    }
    if (deleteAll) {
        DangerDialog(
            "Удалить все принятые файлы?",
            "С телефона удалятся ${list.size} файлов, ${Attachments.sizeText(list.sumOf { it.size })}. " +
                "Переписка останется, файлы у собеседников и на других ваших устройствах не тронутся. " +
                "Идущие сейчас передачи не трогаем.",
            "Удалить все",
            {
                // Недокачанные файлы, менявшиеся за последние две минуты, ещё передаются — их не трогаем.
                val cutoff = System.currentTimeMillis() - 2 * 60 * 1000
                // Each file is removed inside runCatching, so one failed delete does not stop the
                // rest. Example: with five files and one fresh .part, four are deleted.
                list.filterNot { s -> s.part && s.file.lastModified() >= cutoff }
                    .forEach { s -> runCatching { forgetStored(s) } }
            },
            { deleteAll = false }
        )
    }
}

/** «Перенести»: из папки приложения — туда, куда сейчас кладутся новые («Загрузки/Lina»),
 *  иначе — в папку приложения. Путь в таблице files меняется вслед за файлом. */
private fun moveToAppFolder(activity: MainActivity, s: Stored) {
    val app = Lina.instance
    // A file in the app folder moves to the current downloads folder, and any other moves to the
    // app folder.
    val to = if (s.oldPlace) Attachments.downloads(activity) else Attachments.appDownloads(activity)
    // Доступа к «Загрузкам» нет — переносить некуда.
    if (to.absolutePath == s.file.parentFile?.absolutePath) return
    app.background {
        // Clubs.uniqueFile picks the destination file inside the target folder from the original
        // name.
        val target = Clubs.uniqueFile(to, s.file.name)
        // Между разными томами renameTo не работает — тогда копия и удаление.
        if (!s.file.renameTo(target)) {
            s.file.copyTo(target)
            s.file.delete()
        }
        // The files table stores absolute paths, so the row is rewritten from the old path to the
        // new one.
        app.db?.sql?.exec("UPDATE files SET path=? WHERE path=?", target.absolutePath, s.file.absolutePath)
        // The bump restarts StorageSection's scan so the list shows the new place.
        app.onMain { Attachments.version.intValue++ }
    }
}

/**
 * A received file found by StorageSection; oldPlace means it lies in the app folder. equals and
 * hashCode use all four fields.
 */
internal data class Stored(val file: File, val size: Long, val part: Boolean, val oldPlace: Boolean)

// Stored items by size, largest first.
private class StorageBySizeDesc : Comparator<Stored> {
    /**
     * The arguments are swapped, which sorts in descending order. Example: sizes 10 and 30 put the
     * 30 first.
     */
    override fun compare(a: Stored, b: Stored) = compareValues(b.size, a.size)
}

// Backups sorted by file name, descending.
private class BackupsByNameDesc : Comparator<File> {
    /**
     * Only the file name is compared, not the folder, so copies from all computers are interleaved
     * in one order.
     */
    override fun compare(a: File, b: File) = compareValues(b.name, a.name)
}
