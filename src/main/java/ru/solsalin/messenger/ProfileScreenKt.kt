package ru.solsalin.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import ru.solsalin.protocol.ProtocolException

/**
 * Returns "" for a missing key and for a non-primitive value such as an object, array or null.
 * Primitives come back as their text, so JSON true reads as "true" and numbers as digits.
 */
private fun JsonObject.s(k: String): String = (this[k] as? JsonPrimitive)?.content ?: ""

/** Профиль аккаунта и его устройства. */
@Composable
fun ProfileScreen(activity: MainActivity, tick: Int, back: () -> Unit) {
    val lina = Lina.instance
    // With no account loaded, the screen renders nothing at all.
    val me = lina.me ?: return
    var devices by remember { mutableStateOf<List<Device>>(emptyList()) }
    var limit by remember { mutableStateOf("") }
    var selectedDevice by remember { mutableStateOf<Device?>(null) }
    var guest by remember { mutableStateOf<PairingFlow.Guest?>(null) }
    var showCode by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var showWords by remember { mutableStateOf(false) }

    // Re-runs whenever tick changes. The fetch runs through lina.background, and the state is
    // written back through lina.onMain. If there is no messenger or no response, the list and
    // limit keep their previous values.
    LaunchedEffect(tick) {
        lina.background {
            val messenger = lina.messenger ?: return@background
            val obj = messenger.refreshDevices() ?: return@background
            // This shadows the outer me. It is the dpub the server reports for this device, and it
            // is compared with each entry to flag the current device.
            val me = obj.s("me")
            // A missing or non-array "devices" gives an empty list. An element that is not an
            // object makes jsonObject throw.
            val items = ((obj["devices"] as? JsonArray) ?: emptyList()).map { it.jsonObject }.map { o ->
                Device(o.s("dpub"), o.s("name"), o.s("kind"),
                       o.s("online") == "true", o.s("last_seen").toDoubleOrNull() ?: 0.0,
                       o.s("dpub") == me)
            }
            lina.onMain {
                devices = items
                // For example, 2 devices and limit "5" give "2 из 5". A missing limit leaves "2 из
                // ".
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
            val own = lina.db?.setting("display_name") ?: ""
            val name = own.ifEmpty { "Без имени" }
            Box(Modifier.clickable { activity.editAvatar(lina) { message = it } }) {
                Avatar(name, false, 72, me.pub)
            }
            Column {
                Text(name, style = MaterialTheme.typography.headlineSmall)
                // Чтение счётчика перерисовывает экран, когда фото меняется.
                Avatars.tick.intValue
                // The photo button appears only when own avatar bytes exist. Otherwise a hint is
                // shown.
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
            modifier = neu(Modifier.fillMaxWidth()).padding(14.dp),
            color = LinaColors.peachGlow,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
        )
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton("Скопировать", {
                activity.copy(me.linaId)
                message = "Lina ID скопирован."
            }, Modifier.weight(1f))
            GhostButton("Отправить", { activity.shareText(me.linaId) }, Modifier.weight(1f))
        }
        DirectorySection()

        SectionLabel("Мои устройства · $limit", Modifier.padding(top = 14.dp))
        devices.forEach { device ->
            Row(
                neu(Modifier.fillMaxWidth()).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(device.name.ifEmpty { "Устройство" }, fontWeight = FontWeight.Medium)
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
        LinaButton("Подключить новое: сканировать QR", { activity.scanPairing(lina, { message = it }) { guest = it } }, Modifier.fillMaxWidth())
        GhostButton("Подключить новое: ввести код", { showCode = true }, Modifier.fillMaxWidth())
        Text(
            "Все устройства — один аккаунт: те же друзья и переписка. Друзьям ничего " +
                "менять не нужно.",
            color = LinaColors.textFaint,
            fontSize = 12.sp,
        )
        BackupsSection(activity, tick) { message = it }
        StorageSection(activity, tick)
        SectionLabel("Приложение", Modifier.padding(top = 14.dp))
        Column(neu(Modifier.fillMaxWidth()).padding(14.dp)) {
            Text("Lina 3.3.18", fontWeight = FontWeight.Medium)
            Text(
                when {
                    // Priority is fixed: an ongoing action, then an error, then an available
                    // update, then "latest" once a check has run.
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

    if (showCode) {
        // This state lives inside the if, so closing the dialog discards the typed code. Reopening
        // it starts empty.
        var code by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCode = false },
            title = { Text("Код с нового устройства") },
            text = {
                LinaField(code, { code = it }, "lina://pair/… или av:…", minLines = 3, maxLines = 5)
            },
            confirmButton = {
                LinaButton("Продолжить", {
                    // The dialog is hidden before parsing. Parse results arrive only through the
                    // message or guest callbacks, with the code trimmed of surrounding whitespace.
                    showCode = false
                    PairingFlow.parse(lina, code.trim(), { message = it }) { guest = it }
                })
            },
            dismissButton = { TextButton(onClick = { showCode = false }) { Text("Отмена") } },
        )
    }

    // A non-null guest means a parsed pairing is waiting for confirmation. Dismissing clears it.
    guest?.let { gst ->
        DangerDialog(
            title = "Подключить «${gst.name}»?",
            text = "Устройство «${gst.name}» получит ваш аккаунт целиком: друзей, переписку и " +
                "клубы, и сможет писать от вашего имени. Подключайте, только если код показало ваше " +
                "устройство, а не прислал кто-то.",
            confirm = "Подключить",
            onConfirm = { PairingFlow.confirm(lina, gst) },
            onDismiss = { guest = null },
        ) {
            message = "«${gst.name}» подключено. Переписка переедет туда за несколько секунд."
        }
    }

    // When dev.me is true, the same request disconnects the phone showing this screen.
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
            confirm = "Отключить",
            onConfirm = {
                lina.messenger!!.relay.request("DELETE", "/devices/${dev.dpub}")
                    .let { if (!it.ok) throw ProtocolException(it.error) }
                lina.messenger!!.refreshDevices()
            },
            onDismiss = { selectedDevice = null },
        )
    }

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
                    LinaField(
                        me.mnemonic, {},
                        readOnly = true,
                        minLines = 4,
                        maxLines = 5,
                        textStyle = TextStyle(
                            color = LinaColors.peachGlow,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 12.sp,
                        ),
                    )
                }
            },
            confirmButton = { LinaButton("Закрыть", { showWords = false }) },
        )
    }
    // A single message slot serves copy, pairing, avatar and backup results. A newer message
    // replaces an unread one.
    message?.let { info -> InfoDialog("Lina", info) { message = null } }
}

/**
 * ts is in epoch seconds, so d is the age in seconds.
 */
private fun ago(ts: Double): String {
    val d = System.currentTimeMillis() / 1000.0 - ts
    return when {
        // Anything under 2 minutes shows as just now, and so does a negative age when ts is ahead
        // of the local clock.
        d < 120 -> "только что"
        d < 3600 -> "${(d / 60).toInt()} мин назад"
        // Up to 48 hours is shown in whole hours, so 7200 s gives "2 ч" and 172799 s gives "47 ч".
        // From 172800 s on it switches to days, so 259200 s gives "3 дн".
        d < 172800 -> "${(d / 3600).toInt()} ч назад"
        else -> "${(d / 86400).toInt()} дн назад"
    }
}
