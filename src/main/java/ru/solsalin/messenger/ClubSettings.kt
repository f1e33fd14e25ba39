/*
 * Provides the Compose pieces for creating and managing group chats: a dialog that names a club
 * and picks members from accepted friends, a channel row with an admin menu, and a helper that
 * turns a picked image into a small Base64 avatar. CreateClubDialog holds the name, the selected
 * member set, the busy flag and the error as remembered state. It passes them to clubFormContent,
 * createButton and cancelButton, so all three read and write the same values. Club creation runs
 * inside lina.background, and its UI updates go back through lina.onMain.
 */
package ru.solsalin.messenger

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.solsalin.protocol.Clubs
import ru.solsalin.protocol.Friend

/** Подписи времени для модерации: мут, бан, история. */
internal val MUTE_TERMS = listOf("10 минут" to 600L, "1 час" to 3600L, "1 день" to 86400L, "1 неделя" to 604800L, "Пока не сниму" to 0L)
/**
 * Each caption is paired with a duration in seconds, e.g. the month entry is 2592000 = 30 × 86400,
 * and the open-ended caption in each list carries 0.
 */
internal val BAN_TERMS = listOf("1 день" to 86400L, "1 неделя" to 604800L, "1 месяц" to 2592000L, "Навсегда" to 0L)
internal val HISTORY_TERMS = listOf("За день" to 86400L, "За неделю" to 604800L, "Всю переписку" to 0L)

/**
 * Falls back from display name to nickname to the first ten characters of the public key plus an
 * ellipsis, e.g. pubkey "abcdef0123456789" with both names empty gives "abcdef0123…".
 */
internal fun friendName(f: Friend): String = f.displayName.ifEmpty { f.nickname.ifEmpty { f.pubkey.take(10) + "…" } }

/** Выбор участников из списка друзей — с поиском, если друзей больше шести. */
@Composable
internal fun FriendPicker(exclude: Set<String>, chosen: Set<String>, toggle: (String) -> Unit) {
    // Renders nothing while the database is unavailable.
    val db = Lina.instance.db ?: return
    val q = remember { mutableStateOf("") }
    // Remembered without keys, so accepted friends minus exclude are read from the database on
    // first composition only, and later changes to exclude or the friend list don't rebuild this
    // list.
    val all = remember { db.friends().filter { it.status == "accepted" && it.pubkey !in exclude } }
    // Matching trims the query, ignores case and checks display name and nickname only, not the
    // public key.
    val shown = if (q.value.isBlank()) all else all.filter { f ->
        listOf(f.displayName, f.nickname).any { it.contains(q.value.trim(), ignoreCase = true) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // The search field appears only when there are more than six candidates; with six or
        // fewer, q stays empty and shown is the whole list.
        if (all.size > 6)
            GlassField(q.value, { q.value = it }, "Найти друга", Modifier.fillMaxWidth())
        if (all.isEmpty()) Text("Позвать некого: все друзья уже здесь или друзей пока нет.", color = LinaColors.textDim)
        LazyColumn(Modifier.heightIn(max = 300.dp)) {
            // Keyed by pubkey so rows keep their identity when the filter changes.
            items(shown, key = { it.pubkey }) { f ->
                ClubSettingsFriendPickerItem(f, chosen) { toggle(it.pubkey) }
            }
        }
    }
}

/** Создание группы: название + участники. */
@Composable
fun CreateClubDialog(close: () -> Unit, opened: (String) -> Unit) {
    val lina = Lina.instance
    val name = remember { mutableStateOf("") }
    val members = remember { mutableStateOf(setOf<String>()) }
    // Пока группа создаётся, кнопки и закрытие диалога заблокированы.
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    // createButton sets busy and creates the club in the background. A failure clears busy and
    // shows the error so the dialog stays open for another try; otherwise the dialog closes and
    // the new id goes to opened.
    AlertDialog(
        onDismissRequest = { if (!busy.value) close() },
        title = { Text("Новая группа", color = LinaColors.text) },
        confirmButton = { createButton(lina, close, opened, busy, err, name, members) },
        dismissButton = { cancelButton(close, busy) },
        text = { clubFormContent(name, members, err) }
    )
}

@Composable
private fun clubFormContent(
    name: MutableState<String>, sel: MutableState<Set<String>>, err: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each edit is truncated, so the name never exceeds 48 characters.
        GlassField(name.value, { name.value = it.take(48) }, "Название клуба", Modifier.fillMaxWidth())
        Text("Кого позвать — можно и потом", color = LinaColors.textDim, fontSize = 13.sp)
        // Nobody is excluded, since a new club has no members yet; each tap toggles that pubkey in
        // or out of the selected set.
        FriendPicker(emptySet(), sel.value) {
            id -> sel.value = if (id in sel.value) sel.value - id else sel.value + id
        }
        err.value?.let { e: String -> Text(e, color = LinaColors.danger, fontSize = 13.sp) }
    }
}

@Composable
private fun createButton(
    lina: Lina, onDismiss: () -> Unit, onOpen: (String) -> Unit,
    busy: MutableState<Boolean>, err: MutableState<String?>,
    name: MutableState<String>, sel: MutableState<Set<String>>,
) {
    LinaButton(
        text = if (busy.value) "Создаю…" else "Создать",
        onClick = {
            busy.value = true; err.value = null
            lina.background {
                // Runs off the main thread; an exception becomes an error message plus a null
                // club, so only a non-null result closes the dialog.
                val club: Clubs.Club? = try {
                    lina.messenger?.clubs?.create(name.value, sel.value.toList())
                } catch (e: Exception) {
                    // Clears busy and sets the error on the main thread, which re-enables both
                    // buttons.
                    lina.onMain { err.value = e.message; busy.value = false }
                    null
                }
                if (club != null) {
                    // Closes the dialog first, then hands the new club id to the caller, both on
                    // the main thread.
                    lina.onMain {
                        onDismiss()
                        onOpen(club.id)
                    }
                }
            }
        },
        enabled = name.value.isNotBlank() && !busy.value,
    )
}

@Composable
private fun cancelButton(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    // Disabled while busy, just as outside-tap dismissal is ignored then.
    TextButton(onClick = { onDismiss() }, enabled = !busy.value) { Text("Отмена") }
}

/** Сжать фото под аватар: квадрат, 128×128, WebP ~82. */
internal fun clubAvatar(uri: Uri): String {
    val contentResolver = Lina.instance.contentResolver
    // The uri is opened twice, once to decode and again through the lambda for the orientation
    // read, because the decoded stream can't be reread; an open or decode failure throws via error
    // with the message shown.
    val src = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?.let { Attachments.upright(it, Attachments.orientation { contentResolver.openInputStream(uri) }) }
        ?: error("Картинка не открылась")
    val side = minOf(src.width, src.height)
    // Centre crop to a square, e.g. 400×300 gives side 300, x offset (400−300)/2 = 50 and y offset
    // 0.
    val sq = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
    // Scales with filtering to exactly 128×128 whatever the source size, so smaller images are
    // enlarged.
    val scaled = Bitmap.createScaledBitmap(sq, 128, 128, true)
    val out = ByteArrayOutputStream()
    // WEBP_LOSSY exists from API 30 (R); older versions use the deprecated WEBP constant, hence
    // the suppression, with quality 82 either way.
    @Suppress("DEPRECATION")
    scaled.compress(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY
        else Bitmap.CompressFormat.WEBP,
        82, out,
    )
    // NO_WRAP keeps the Base64 text on one line with no newlines.
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

@Composable
internal fun ChannelRow(
    label: String,
    admin: Boolean,
    rename: () -> Unit,
    delete: (() -> Unit)?,
    readonly: Boolean? = null,
    setReadonly: (Boolean) -> Unit = {},
) {
    var menu by remember { mutableStateOf(false) }
    // Only admins can tap the row to open the menu.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = admin) { menu = true }.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        Box {
            DropdownMenu(menu, { menu = false }) {
                DropdownMenuItem(text = { Text(lStr("act_rename_qmark")) }, onClick = { menu = false; rename() })
                // A null readonly hides this item; the caption names the state a tap switches to,
                // e.g. readonly true shows that everyone may write and passes false.
                if (readonly != null) DropdownMenuItem(
                    text = { Text(if (readonly) "Писать могут все" else "Пишут только админы") },
                    onClick = { menu = false; setReadonly(!readonly) },
                )
                // A null delete hides this item; every item closes the menu before running its
                // action.
                if (delete != null) DropdownMenuItem(text = { Text(lStr("act_delete_qmark")) }, onClick = { menu = false; delete() })
            }
        }
    }
}

// Reads a field as a string; empty when it is missing or not a primitive.
private fun JsonObject.optStr(k: String): String = (this[k] as? JsonPrimitive)?.content ?: ""

/** Строка из ресурсов приложения по её имени. */
@Composable
internal fun lStr(key: String): String {
    val context = LocalContext.current
    // Looks the string up by resource name at runtime; an unknown name yields id 0, and getString
    // then throws Resources.NotFoundException.
    return context.getString(context.resources.getIdentifier(key, "string", context.packageName))
}
