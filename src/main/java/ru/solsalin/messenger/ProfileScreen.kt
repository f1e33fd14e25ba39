/*
 * Drives the nickname part of the profile screen and the helpers for backups and stored
 * attachments. DirectorySection keeps its form in remembered MutableState holders, reads the
 * published card through lina.background and writes the result back through lina.onMain. The
 * publish and hide actions receive those same holders. The backup helpers take their state and
 * status callbacks from the caller. A send writes the file path into its state, runs backupSend
 * off the UI path, then clears the state and reports one status string. forgetStored deletes or
 * marks an attachment and then bumps Attachments.version.
 */
package ru.solsalin.messenger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import ru.solsalin.protocol.PublicRelay
import ru.solsalin.protocol.RelayFiles

// Nickname section of the profile: shows whether the user can be found by nickname
// and lets them publish or hide it.
@Composable
internal fun DirectorySection() {
    val lina = Lina.instance
    // Without a current user or a relay the section renders nothing.
    val me = lina.me ?: return
    val relay = lina.messenger?.relay ?: return

    // Starts from the locally saved "nickname" setting. It is empty when there is no database or
    // no such setting.
    val nickState = remember { mutableStateOf(lina.db?.setting("nickname") ?: "") }
    var nick by nickState
    // null means the card has not loaded yet. An empty string means it loaded with no nickname on
    // it.
    val publishedState = remember { mutableStateOf<String?>(null) }
    var published by publishedState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val noteState = remember { mutableStateOf<String?>(null) }
    var note by noteState

    // Load the nickname currently published on the relay card
    LaunchedEffect(Unit) {
        lina.background {
            // A failed card request is swallowed and gives an empty current value, so the section
            // then shows the "not searchable" state.
            val card = runCatching { PublicRelay(relay.url).card(me.pub) }.getOrNull()
            val current = (card?.get("nickname") as? JsonPrimitive)?.content ?: ""
            lina.onMain {
                published = current
                // The field is overwritten only by a non-empty published nickname, so a locally
                // saved one survives a card without a nickname.
                if (current.isNotEmpty()) {
                    nick = current
                }
            }
        }
    }

    SectionLabel("Поиск по нику", Modifier.padding(top = 14.dp))
    val foundNick = published
    val hint = if (!foundNick.isNullOrEmpty()) {
        "Вас находят по нику @$published и по имени."
    } else {
        "Вас находят только по Lina ID и QR. Заведите ник — и друзья найдут вас поиском."
    }
    Text(hint, fontSize = 13.sp, color = LinaColors.textFaint)

    GlassField(
        value = nick,
        onChange = {
            nick = it.trim().removePrefix("@")
            note = null
        },
        placeholder = "ник латиницей",
        modifier = Modifier.fillMaxWidth()
    )

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Enabled only when the nickname has at least 2 characters, differs from the published one
        // and `busyState` is false. Both actions receive the same state holders.
        LinaButton(
            text = if (!foundNick.isNullOrEmpty()) "Сохранить ник" else "Открыть для поиска",
            onClick = {
                publishClick(lina, busyState, this, relay, nickState, publishedState, noteState)
            },
            enabled = !(nick.length < 2 || busy || nick == published),
            modifier = Modifier.weight(1f)
        )
        // Hiding is offered only when a non-empty nickname is published.
        if (!foundNick.isNullOrEmpty()) {
            GhostButton(
                text = "Скрыть",
                onClick = { unpublishClick(lina, busyState, this, relay, publishedState, noteState) },
                modifier = Modifier.weight(1f)
            )
        }
    }

    val noteText = note
    if (noteText != null) {
        Text(noteText, fontSize = 13.sp, color = LinaColors.textDim)
    }
}

private fun backupFiles(state: MutableState<List<File>>): List<File> = state.value

private fun savingPath(state: MutableState<String>): String = state.value

private fun selectedFile(state: MutableState<File?>): File? = state.value

private fun selectFile(file: File, state: MutableState<File?>) {
    state.value = file
}

/** Sends the backup to the computer through the relay server. */
internal fun copyBackup(
    file: File,
    lina: Lina,
    state: MutableState<String>,
    scope: RowScope,
    destination: String,
    onStatus: (String) -> Unit,
) {
    // A non-empty path in state marks a send in progress. reportSendResult resets it to "".
    state.value = file.path
    lina.background { sendBackupInBackground(scope, lina, file, destination, onStatus, state) }
}

private fun sendBackupInBackground(
    scope: RowScope,
    lina: Lina,
    file: File,
    destination: String,
    onStatus: (String) -> Unit,
    state: MutableState<String>,
) {
    // runCatching also catches a missing messenger or relayFiles from the !! calls, so those end
    // up in the generic "Не ушла" branch.
    val e = runCatching { lina.messenger!!.relayFiles!!.backupSend(file, destination) }.exceptionOrNull()
    // The outcome is handed to onMain, so the state write and onStatus happen there.
    lina.onMain { reportSendResult(e, onStatus, state) }
}

private fun reportSendResult(
    e: Throwable?,
    onStatus: (String) -> Unit,
    state: MutableState<String>,
) {
    state.value = ""
    onStatus(
        when {
            e == null ->
                "Копия ушла через сервер. Компьютер заберёт её, когда будет в сети: в Лине — «Резервная копия» → «С других устройств»."
            // A missing subscription gets its own advice to save the copy locally instead of a
            // bare error.
            e is RelayFiles.NoSubscription ->
                "Через сервер копию отправить нельзя. ${e.message} Сохраните её в «Файлы» и перенесите на компьютер."
            else -> "Не ушла: ${e.message}"
        },
    )
}

internal fun saveBackupToFile(activity: MainActivity, file: File, onStatus: (String) -> Unit) {
    // ok is the result saveFile passes to the callback. The status text depends only on it.
    activity.saveFile(file) { ok ->
        onStatus(
            if (ok) "Копия сохранена. На компьютере: «Резервная копия» → «Открыть копию из другой папки…»."
            else "Не сохранилось.",
        )
    }
}

internal fun removeBackup(file: File, state: MutableState<List<File>>) {
    // A new list without the first entry equal to file is assigned, so observers of state see a
    // change.
    state.value = backupFiles(state) - file
}

/** Turns the yyyy-MM-dd-HHmm stamp in a backup file name into a readable date; other names are returned as they are. */
internal fun backupWhen(name: String): String {
    // Uses the first stamp found anywhere in the name. For example, month "03" selects months[2]
    // "марта", day "05" prints as 5, and hour and minute keep their leading zeros.
    val m = Regex("""(\d{4})-(\d{2})-(\d{2})-(\d{2})(\d{2})""").find(name) ?: return name
    val (year, month, day, hour, minute) = m.destructured
    val months = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря",
    )
    return "${day.toInt()} ${months[month.toInt() - 1]} $year, $hour:$minute"
}

/**
 * Complete files go to Attachments.forget. A partial file is deleted from disk before its row is
 * marked, so if the delete fails, error() throws before the UPDATE and the row keeps its state;
 * the calling dialog shows that error.
 */
internal fun forgetStored(s: Stored) {
    if (!s.part) Attachments.forget(s.file) else {
        // A partial file is named ".<id>.part", so ".abc.part" yields id "abc". The id is matched
        // against both id and message_id.
        val id = s.file.name.removePrefix(".").removeSuffix(".part")
        if (s.file.exists() && !s.file.delete()) error("файл не удалился")
        // Only rows still receiving or paused change. With no database the update is skipped.
        Lina.instance.db?.sql?.exec(
            "UPDATE files SET state='deleted' WHERE (id=? OR message_id=?) AND state IN ('receiving','paused')",
            id, id
        )
        // Incrementing version on the main thread is what tells composables reading it to refresh.
        Lina.instance.onMain { Attachments.version.intValue++ }
    }
}
