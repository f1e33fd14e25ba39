package ru.solsalin.messenger

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Каталог людей (контакты/диалоги). */
@Composable
private fun DirectorySection() {
    // This is a snapshot of Messenger.directory, refreshed only through reload after a rename or
    // add from this screen.
    val people = remember { mutableStateOf(Messenger.directory) }
    val newId = remember { mutableStateOf("") }
    val newName = remember { mutableStateOf("") }
    val reload = { people.value = Messenger.directory }
    Text("Контакты", fontWeight = FontWeight.Thin, fontSize = 18.sp,
        modifier = Modifier.padding(top = 14.dp))
    // The edit buffer is keyed on id and nick. A reload that changes the nick resets it to the
    // stored value; otherwise it keeps what was typed.
    people.value.forEach { p ->
        var nm by remember(p.id, p.nick) { mutableStateOf(p.nick) }
        Text(p.short, fontWeight = FontWeight.Light, fontSize = 11.sp,
            color = AppliedTheme.colors.text.copy(alpha = 0.55f))
        OutlinedTextField(
            value = nm, onValueChange = { nm = it },
            label = { Text("ник") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            trailingIcon = {
                TextButton(onClick = { Messenger.renameContact(p.id, nm.trim()); reload() }) {
                    // This shows "ок" when the trimmed text equals the current nick, but a click
                    // calls renameContact either way.
                    Text(if (nm.trim() == p.nick) "ок" else "сохр.", fontWeight = FontWeight.Light)
                }
            }
        )
    }
    OutlinedTextField(
        value = newId.value, onValueChange = { newId.value = it },
        label = { Text("id контакта, 14 цифр") }, singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    OutlinedTextField(
        value = newName.value, onValueChange = { newName.value = it },
        label = { Text("ник, необязательно") }, singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    Button(
        onClick = {
            if (Messenger.addContact(newId.value, newName.value)) {
                // The fields are cleared only when addContact returns true; on false the input
                // stays for correction.
                newId.value = ""; newName.value = ""; reload()
            }
        },
        modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.extraSmall
    ) { Text("Добавить", fontWeight = FontWeight.Thin) }
}

/** Файлы, оставленные без удержания: всё загруженное ещё на телефоне. */
@Composable
private fun StorageSection(activity: MainActivity, index: Int) {
    val stored = remember { mutableStateOf(listOf<Stored>()) }
    val doomed = remember { mutableStateOf<Stored?>(null) }
    val adopting = remember { mutableStateOf<Stored?>(null) }
    /** Список перечитываем и когда открыли вкладку, и когда файл кончился. */
    val version = Attachments.version.intValue
    // Reading intValue during composition subscribes to it, so every increment relaunches this
    // effect. Until the first run finishes the list is empty and the section draws nothing.
    LaunchedEffect(version) { stored.value = Persist.stored() }
    // Returning here also skips both dialogs, so they can only show while the list has items.
    if (stored.value.isEmpty()) return
    Text(
        "В памяти телефона", fontWeight = FontWeight.Thin, fontSize = 18.sp,
        modifier = Modifier.padding(top = 14.dp)
    )
    Text(
        "файлы, которые вы открыли, но не оставили в «Медиа»",
        fontWeight = FontWeight.Light, fontSize = 11.sp,
        color = AppliedTheme.colors.text.copy(alpha = 0.55f)
    )
    stored.value.forEach { s ->
        Initials(builtin = false, tone = 3, name = s.file.name)
        Text(
            "${Files.humanSize(s.file.length())} · ${s.file.name}",
            fontWeight = FontWeight.Light, fontSize = 12.sp,
            color = AppliedTheme.colors.text.copy(alpha = 0.78f),
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        if (s.part) {
            // Дольше не нужен: можно и удалить, тогда догонять будет нечего.
            TextButton(
                onClick = { doomed.value = s },
                colors = ButtonDefaults.textButtonColors(contentColor = AppliedTheme.colors.text),
                border = BorderStroke(AppliedTheme.colors.frame, AppliedTheme.colors.border),
                shape = MaterialTheme.shapes.extraSmall,
                modifier = Modifier.padding(top = 2.dp, start = 4.dp)
            ) { Text("Остановить и удалить", fontWeight = FontWeight.Light) }
            // Догружается ли это сейчас: если да, удерживать нельзя — приёмник
            // не увидит файла и бросит закачку вместе с ним.
            val fileId = s.file.name.removePrefix(".").removeSuffix(".part")
            // A name like ".abc.part" gives id "abc", which is matched against either files.id or
            // message_id. With no db or no matching row the state is null, and the else branch
            // offers the download button.
            val state = Lina.instance.db?.sql?.scalar<String?>(
                "SELECT state FROM files WHERE id = ? OR message_id = ?",
                fileId, fileId
            )
            // Only these two states block adopting. Any other state, including null, shows
            // "Догрузить всё".
            if (state == "downloaded" || state == "paused_by_policy") {
                Text(
                    "доступно для раздачи — удержать нельзя", fontWeight = FontWeight.Light,
                    fontSize = 11.sp, color = AppliedTheme.colors.text.copy(alpha = 0.45f),
                    modifier = Modifier.padding(start = 4.dp)
                )
            } else TextButton(
                onClick = { adopting.value = s },
                colors = ButtonDefaults.textButtonColors(contentColor = AppliedTheme.colors.text),
                border = BorderStroke(AppliedTheme.colors.frame, AppliedTheme.colors.border),
                shape = MaterialTheme.shapes.extraSmall,
                modifier = Modifier.padding(top = 2.dp, start = 4.dp)
            ) { Text("Догрузить всё", fontWeight = FontWeight.Light) }
            // Partial files end here and never get the save-and-delete row below.
            return@forEach
        }
        Row(modifier = Modifier.padding(top = 2.dp)) {
            TextButton(
                onClick = { activity.saveCopy(s.file) },
                colors = ButtonDefaults.textButtonColors(contentColor = AppliedTheme.colors.text),
                border = BorderStroke(AppliedTheme.colors.frame, AppliedTheme.colors.border),
                shape = MaterialTheme.shapes.extraSmall,
                modifier = Modifier.padding(end = 8.dp)
            ) { Text("В Загрузки", fontWeight = FontWeight.Light) }
            TextButton(
                onClick = { doomed.value = s },
                colors = ButtonDefaults.textButtonColors(contentColor = AppliedTheme.colors.text),
                border = BorderStroke(AppliedTheme.colors.frame, AppliedTheme.colors.border),
                shape = MaterialTheme.shapes.extraSmall
            ) { Text("Удалить", fontWeight = FontWeight.Light) }
        }
    }
    // Частичный файл удаляется целиком: оставленное на диске докачалось бы дальше.
    // Убираем файл и пишем «deleted», чтобы повторно не предложился.
    doomed.value?.let { s ->
        AlertDialog(
            onDismissRequest = { doomed.value = null },
            dismissButton = { TextButton(onClick = { doomed.value = null }) { Text("Отмена") } },
            confirmButton = {
                TextButton(onClick = {
                    runCatching { forgetStored(s) }
                    stored.value = Persist.stored()
                    doomed.value = null
                }) {
                    Text("Удалить", color = AppliedTheme.colors.text, fontWeight = FontWeight.Light)
                }
            },
            title = { Text("Удалить частичный файл?", fontWeight = FontWeight.Thin) },
            text = {
                Text(
                    "Останется ${Files.humanSize(s.file.length())}, " +
                        "и если остановить и удалить, догонять будет нечего. " +
                        "Файл можно загрузить заново.",
                    fontWeight = FontWeight.Light
                )
            },
            containerColor = AppliedTheme.colors.background,
            titleContentColor = AppliedTheme.colors.text,
            textContentColor = AppliedTheme.colors.text
        )
    }
    // Догрузка заканчивается выгрузкой в Загрузки: пока её не сделали, файл
    // существует только у нас, и в нашу копию можно тыкать.
    adopting.value?.let { s ->
        AlertDialog(
            onDismissRequest = { adopting.value = null },
            dismissButton = { TextButton(onClick = { adopting.value = null }) { Text("Отмена") } },
            confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        // This uses the same name-to-id rule as fileId and forgetStored, and the
                        // three must stay in step.
                        val id = s.file.name.removePrefix(".").removeSuffix(".part")
                        // A failure here is swallowed: the dialog still closes, and the version
                        // bump below still rereads the list.
                        Messenger.requestDownload(index, id)
                    }
                    adopting.value = null
                    stored.value = Persist.stored()
                    Attachments.version.intValue++
                }) {
                    Text(
                        "Догрузить", color = AppliedTheme.colors.text,
                        fontWeight = FontWeight.Light
                    )
                }
            },
            title = { Text("Догрузить файл?", fontWeight = FontWeight.Thin) },
            text = {
                Text(
                    "Остальное придёт из местной сети или из зеркал, и появится в «Медиа».",
                    fontWeight = FontWeight.Light
                )
            },
            containerColor = AppliedTheme.colors.background,
            titleContentColor = AppliedTheme.colors.text,
            textContentColor = AppliedTheme.colors.text
        )
    }
}

/**
 * Complete files go to Attachments.forget. A partial file is deleted from disk before its row is
 * marked, so if the delete fails, error() throws before the UPDATE and the row keeps its state;
 * the dialog's runCatching swallows that.
 */
private fun forgetStored(s: Stored) {
    if (!s.part) Attachments.forget(s.file) else {
        val id = s.file.name.removePrefix(".").removeSuffix(".part")
        // A file that is already missing is not an error, and its row is still marked.
        if (s.file.exists() && !s.file.delete()) error("файл не удалился")
        // Only rows still in 'receiving' or 'paused' become 'deleted'; rows in any other state are
        // left as they are.
        Lina.instance.db?.sql?.exec(
            "UPDATE files SET state='deleted' WHERE (id=? OR message_id=?) AND state IN ('receiving','paused')",
            id, id
        )
        // Bumping the version relaunches the LaunchedEffect in StorageSection, so the list is
        // reread.
        Lina.instance.onMain { Attachments.version.intValue++ }
    }
}
