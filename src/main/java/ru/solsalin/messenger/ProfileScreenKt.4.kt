package ru.solsalin.messenger

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.solsalin.protocol.RelayFiles

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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
        // listFiles() gives null when the backups folder does not exist yet, so the list is simply
        // empty. Only files one folder deep that match RelayFiles.BACKUP_NAME count.
        val own = (root.listFiles() ?: emptyArray())
            .filter { it.isDirectory }
            .flatMap { it.listFiles().orEmpty().filter { f -> RelayFiles.BACKUP_NAME.matches(f.name) } }
        // Newest copy comes first, by file modification time.
        copies.value = own.sortedByDescending { it.lastModified() }
    }
    val list = copies.value
    // With no copies the whole section, label included, is left out.
    if (list.isEmpty()) return

    SectionLabel("Копии компьютера", Modifier.padding(top = 14.dp))
    for (file in list) {
        // The parent folder's name is shown as the computer's name, or nothing if there is no
        // parent.
        val chatName = file.parentFile?.name.orEmpty()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .neu()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(chatName, fontWeight = FontWeight.Medium)
                    Text(
                        "${backupWhen(file.name)} · ${Attachments.sizeText(file.length())}",
                        color = LinaColors.textFaint,
                        fontSize = 12.sp,
                    )
                }
                TextButton(onClick = { pending.value = file }) { Text("Выбрать") }
            }
            // sending holds one path at a time, so only that row swaps its buttons for the status
            // line.
            if (sending.value == file.path) {
                Text("Отправляю на компьютер…", color = LinaColors.textFaint, fontSize = 12.sp)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GhostButton(
                        "На компьютер",
                        { sendToComputer(file, lina, sending, this, chatName, say) },
                        Modifier.weight(1f),
                    )
                    GhostButton("В «Файлы»", { openInFiles(activity, file, say) }, Modifier.weight(1f))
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

    pending.value?.let { file ->
        DangerDialog(
            title = "Удалить копию?",
            text = "Копия «${file.parentFile?.name}» от ${backupWhen(file.name)} удалится с телефона. " +
                "Сам компьютер и его копии не пострадают.",
            confirm = "Удалить",
            onConfirm = { file.delete() },
            onDismiss = { pending.value = null },
            onDone = { copies.value = copies.value - file },
        )
    }
}

/**
 * The part of the name before the first dot is read as epoch milliseconds. A name that does not
 * parse falls back to 0.
 */
private fun backupWhen(name: String): String =
    SimpleDateFormat("d MMMM yyyy, HH:mm", Locale("ru"))
        .format(Date(name.substringBefore(".").toLongOrNull() ?: 0L))

/**
 * composed gives each use its own coroutine scope and press animation.
 */
fun Modifier.zoneTap(onTap: (down: Offset) -> Unit): Modifier = composed {
    val scope = rememberCoroutineScope()
    val press = remember { Animatable(1f) }
    pointerInput(Unit) {
        awaitEachGesture {
            // Reacts even when a child has already consumed the press.
            val down = awaitFirstDown(requireUnconsumed = false)
            scope.launch {
                press.animateTo(
                    0.95f,
                    spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
                )
            }
            // This is null when the gesture is cancelled. The element still springs back, but
            // onTap is not called.
            val up = waitForUpOrCancellation()
            scope.launch {
                press.animateTo(
                    1f,
                    spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
                )
            }
            // The tap reports where the finger went down, not where it lifted.
            if (up != null) onTap(down.position)
        }
    }.graphicsLayer {
        scaleX = press.value
        scaleY = press.value
    }
}
