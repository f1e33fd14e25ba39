package ru.solsalin.messenger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * Shows nothing when no update is known.
 */
@Composable
fun UpdateBanner() {
    val info = Updates.available ?: return
    // Отложенный выпуск не показываем, пока не идёт установка.
    val later = remember(info.code) { mutableStateOf(Updates.dismissed(info)) }
    // A dismissed release still shows while an install is running, so its progress stays visible.
    if (later.value && Updates.busy.isEmpty()) return
    val ctx = LocalContext.current

    Column(modifier = androidx.compose.ui.Modifier.padding(horizontal = 12.dp, vertical = 6.dp).fillMaxWidth()
        .glass(RoundedCornerShape(18.dp), 1.3f).padding(14.dp)) {
        Text("Вышла Lina ${info.name}", fontFamily = Montserrat, fontWeight = FontWeight.SemiBold)
        // Bytes to mebibytes, rounded. For example, 15728640 bytes gives "15 МБ".
        val mb = "%.0f МБ".format(info.size / 1_048_576.0)
        val meta = if (info.notes.isBlank()) mb else "${info.notes} · $mb"
        Text(meta, color = LinaColors.textDim, fontSize = 13.sp,
            modifier = androidx.compose.ui.Modifier.padding(top = 2.dp))
        if (Updates.error.isNotEmpty()) {
            Text(Updates.error, color = LinaColors.warn, fontSize = 12.sp,
                modifier = androidx.compose.ui.Modifier.padding(top = 6.dp))
        }
        Row(modifier = androidx.compose.ui.Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            val confirm = Updates.confirm
            // A pending confirmation outranks progress and the usual buttons. The button reopens
            // that confirmation.
            if (confirm != null) {
                LinaButton("Подтвердить установку", onClick = { Updates.showConfirm(ctx) },
                    modifier = androidx.compose.ui.Modifier.weight(1f))
            } else if (Updates.busy.isNotEmpty()) {
                Text("${Updates.busy.replaceFirstChar { ch -> ch.uppercase() }}…",
                    color = LinaColors.peach,
                    modifier = androidx.compose.ui.Modifier.padding(vertical = 13.dp))
            } else {
                LinaButton("Обновить", onClick = { Updates.install(ctx) },
                    modifier = androidx.compose.ui.Modifier.weight(1f))
                GhostButton("Потом", onClick = {
                    Updates.later(info); later.value = true
                }, modifier = androidx.compose.ui.Modifier.weight(1f))
            }
        }
    }
}
