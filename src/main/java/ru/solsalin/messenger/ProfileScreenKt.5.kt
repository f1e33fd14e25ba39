package ru.solsalin.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    // Reading the version here reruns the scan whenever attachments change or the tick changes.
    val version = Attachments.version.intValue
    // Список собирается в фоновом потоке, а не при каждой перерисовке экрана.
    LaunchedEffect(tick, version) {
        Thread {
            val shared = Attachments.appDownloads(app).absolutePath
            val all = ArrayList<Stored>()
            for (dir in Attachments.allDownloads(app)) {
                // listFiles() returns null for a missing or unreadable folder, and orEmpty() turns
                // that into no entries. Subfolders and ".lina-probe" files are left out.
                dir.listFiles().orEmpty()
                    .filter { it.isFile && !it.name.startsWith(".lina-probe") }
                    .forEach { all.add(Stored(it, it.length(), it.name.endsWith(".part"), dir.absolutePath == shared)) }
            }
            // Newest first, so the first eight shown are the most recently modified.
            val sorted = all.sortedByDescending { it.file.lastModified() }
            // The state is written back on the main thread, never from the scan thread.
            app.onMain { files = sorted }
        }.apply { isDaemon = true }.start()
    }
    // Files stay null until the background scan finishes, so the section draws nothing until then
    // instead of briefly showing "no files".
    val list = files ?: return
    SectionLabel("Память", Modifier.padding(top = 14.dp))
    Column(Modifier.fillMaxWidth().neu().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val total = list.sumOf { it.size }
        Text(
            if (list.isEmpty()) "Принятых файлов нет"
            else "Принятые файлы: ${list.size}, всего ${Attachments.sizeText(total)}",
            fontWeight = FontWeight.Medium
        )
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
            if (!s.part) {
                TextButton(onClick = { moveToAppFolder(activity, s) }) { Text("Перенести") }
            }
            TextButton(onClick = { selected = s }) { Text("Удалить") }
        }
    }
    if (list.size > 8 && !showAll) {
        GhostButton("Показать все (${list.size})", { showAll = true }, Modifier.fillMaxWidth())
    }
    // The bulk delete is offered only when there is more than one file.
    if (list.size > 1) {
        TextButton(onClick = { deleteAll = true }) { Text("Удалить все принятые файлы") }
    }
    // The selection is copied into a local value so the null check holds for the dialog below.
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
                // Only partial files changed in the last 120 000 ms (2 × 60 × 1000) are skipped.
                // Each deletion is wrapped in runCatching so one failing file does not stop the
                // rest.
                list.filterNot { s -> s.part && s.file.lastModified() >= cutoff }
                    .forEach { s -> runCatching { forgetStored(s) } }
            },
            { deleteAll = false }
        )
    }
}
