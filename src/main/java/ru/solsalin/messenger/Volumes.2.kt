package ru.solsalin.messenger

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun VolumeDialog(people: List<Pair<String, String>>, close: () -> Unit) {
    AlertDialog(
        onDismissRequest = close, confirmButton = { TextButton(onClick = close) { Text("Готово") } },
        title = { Text("Громкость собеседников") }, text = {
            Column {
                if (people.isEmpty()) Text("Пока никого не слышно.", color = LinaColors.textDim)
                for ((id, name) in people) VolumeRow(id, name)
                Text("Только у вас — собеседник не узнает.", Modifier.padding(top = 8.dp), color = LinaColors.textFaint, fontSize = 12.sp)
            }
        })
}

@Composable
private fun VolumeRow(pub: String, name: String) {
    // The state is keyed by pub so that a row reused for another person reloads that person's
    // stored volume.
    var v by remember(pub) { mutableFloatStateOf(Volumes.current(pub).toFloat()) }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(name, Modifier.weight(1f), maxLines = 1)
            Text("${(v * 100).toInt()}%", Modifier.width(48.dp), color = LinaColors.textDim,
                fontSize = 13.sp, textAlign = TextAlign.End)
            // The check uses the integer percentage, so a float a hair off 1.0 still counts as
            // 100% and hides the reset.
            if ((v * 100).toInt() != 100)
                // The reset saves at once, without waiting for a drag to finish.
                TextButton(onClick = { v = 1f; Volumes.save(pub, 1.0) }) { Text("100", fontSize = 12.sp) }
        }
        // Dragging only previews the volume and it is saved once the drag ends. The range goes up
        // to 200%. The snap example: 0.437 × 20 = 8.74, rounded to 9, gives 0.45 (45%).
        Slider(value = v,
            // snap to 5% steps
            onValueChange = { v = (Math.round(it * 20) / 20f); Volumes.preview(pub, v) },
            onValueChangeFinished = { Volumes.save(pub, v.toDouble()) },
            valueRange = 0f..2f,
            colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = LinaColors.peach,
                inactiveTrackColor = Color.White.copy(alpha = 0.1f)))
    }
}
