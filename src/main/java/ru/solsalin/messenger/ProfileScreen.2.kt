package ru.solsalin.messenger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import java.io.File
import ru.solsalin.protocol.RelayFiles

private fun backupFiles(state: MutableState<List<File>>): List<File> = state.value

private fun savingPath(state: MutableState<String>): String = state.value

private fun selectedFile(state: MutableState<File?>): File? = state.value

private fun selectFile(file: File, state: MutableState<File?>) {
    setSelectedFile(state, file)
}

/** Sends the backup to the computer through the relay server. */
private fun copyBackup(
    file: File,
    lina: Lina,
    state: MutableState<String>,
    scope: RowScope,
    destination: String,
    onStatus: (String) -> Unit,
) {
    setSavingPath(state, file.path)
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
    // runCatching also catches a failed !! when messenger or relayFiles is null, so that shows up
    // as a send failure.
    val e = runCatching { lina.messenger!!.relayFiles!!.backupSend(file, destination) }.exceptionOrNull()
    lina.onMain { reportSendResult(e, onStatus, state) }
}

private fun reportSendResult(
    e: Throwable?,
    onStatus: (String) -> Unit,
    state: MutableState<String>,
) {
    // Cleared on every outcome, so the saving path set before sending never stays stuck.
    setSavingPath(state, "")
    onStatus(
        when {
            e == null ->
                "Копия ушла через сервер. Компьютер заберёт её, когда будет в сети: в Лине — «Резервная копия» → «С других устройств»."
            e is RelayFiles.NoSubscription ->
                "Через сервер копию отправить нельзя. ${e.message} Сохраните её в «Файлы» и перенесите на компьютер."
            else -> "Не ушла: ${e.message}"
        },
    )
}

private fun saveBackupToFile(activity: MainActivity, file: File, onStatus: (String) -> Unit) {
    activity.saveFile(file) { ok ->
        onStatus(
            if (ok) "Копия сохранена. На компьютере: «Резервная копия» → «Открыть копию из другой папки…»."
            else "Не сохранилось.",
        )
    }
}

private fun removeBackup(file: File, state: MutableState<List<File>>) {
    // Removes only the first equal entry and assigns a new list.
    setBackupFiles(state, backupFiles(state) - file)
}

/** Turns the yyyy-MM-dd-HHmm stamp in a backup file name into a readable date; other names are returned as they are. */
private fun backupWhen(name: String): String {
    // find, not a full match, so the stamp may sit anywhere in the name; only the first match
    // counts.
    val m = Regex("""(\d{4})-(\d{2})-(\d{2})-(\d{2})(\d{2})""").find(name) ?: return name
    val (year, month, day, hour, minute) = m.destructured
    val months = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря",
    )
    // Day drops its leading zero, while hour and minute keep theirs: day "05" becomes "5", and
    // "09" stays "09". Month must be 01–12, or the list lookup throws.
    return "${day.toInt()} ${months[month.toInt() - 1]} $year, $hour:$minute"
}
