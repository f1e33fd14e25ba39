/*
 * Keeps each participant's playback level as a fraction, where 1.0 means unchanged, and shows a
 * dialog of sliders to edit those levels. Saved levels are a JSON map in the "volumes" setting,
 * and values still being dragged sit in live. While a slider moves, VolumeRow calls preview, which
 * only updates live and notifies listeners. When the drag ends, save writes the map, clears the
 * live entry, notifies listeners again and bumps version.
 */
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * громкость участника, на каждом устройстве своя.
 * Лежит в настройках одной строкой {"<pub>":<доля>}, по pub.
 * 1.0 это 100%, его не храним.
 */
object Volumes {
    /**
     * слушатели получают pub, у которого поменялась громкость.
     */
    val listeners = mutableListOf<(String) -> Unit>()

    /**
     * живое значение слайдера, ещё не сохранённое.
     */
    private val live = linkedMapOf<String, Double>()

    /**
     * счётчик сохранений, растёт при каждом сохранении.
     */
    var version by mutableIntStateOf(0)
        private set

    private fun all(): Map<String, Double> = try {
        // A missing db, a missing setting or JSON that is not an object gives an empty map, and
        // the setting is parsed again on every call.
        val j = Lina.instance.db?.setting("volumes")?.let { Json.parseToJsonElement(it) as? JsonObject } ?: return emptyMap()
        // A non-numeric value falls back to 1.0, but a value that is not a primitive throws, so
        // the whole map comes back empty.
        j.entries.associate { it.key to (it.value.jsonPrimitive.doubleOrNull ?: 1.0) }
    } catch (e: Exception) { emptyMap() }

    fun level(pub: String): Double = all()[pub] ?: 1.0

    /**
     * меняем громкость на лету, без сохранения в настройки.
     */
    fun preview(pub: String, level: Double) { live[pub] = level; listeners.forEach { it(pub) } }
    /**
     * An unsaved slider value takes priority over the stored one until save removes it.
     */
    fun current(pub: String): Double = live[pub] ?: level(pub)

    /**
     * ползунок осел на значении, пишем в настройки.
     * значение около 1.0 отменяет сохранённое, и поэтому ключ надо УДАЛИТЬ, а не писать "1.0".
     * Обычное значение сохраняем округлённым до сотых.
     */
    fun save(pub: String, level: Double) {
        val m = all().toMutableMap()
        // For example, 0.995 removes the key, while 0.987 is stored as 0.99 because 98.7 rounds to
        // 99 and then becomes 0.99.
        if (abs(level - 1.0) < 0.01) m.remove(pub)
        else m[pub] = level.let { (it * 100).roundToLong() / 100.0 }
        Lina.instance.db?.setSetting("volumes", JsonObject(m.mapValues { JsonPrimitive(it.value) }).toString())
        // The live entry is dropped before listeners run, so a listener that calls current reads
        // the stored value.
        live.remove(pub)
        listeners.forEach { it(pub) }
        // version is Compose state, so anything that reads it recomposes after each save.
        version++
    }
}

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
    // Starting from current shows a preview that has not been saved yet, and remember is keyed by
    // pub so each row keeps its own value.
    var v by remember(pub) { mutableFloatStateOf(Volumes.current(pub).toFloat()) }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(name, Modifier.weight(1f), maxLines = 1)
            Text("${(v * 100).toInt()}%", Modifier.width(48.dp), color = LinaColors.textDim,
                fontSize = 13.sp, textAlign = TextAlign.End)
            if ((v * 100).toInt() != 100)
                // Saving 1.0 deletes the key instead of storing it.
                TextButton(onClick = { v = 1f; Volumes.save(pub, 1.0) }) { Text("100", fontSize = 12.sp) }
        }
        // For example, a drag to 1.37 gives 27.4 after multiplying by 20, which rounds to 27 and
        // becomes 1.35, with the range going up to 200%.
        Slider(value = v,
            // snap to 5% steps
            onValueChange = { v = (Math.round(it * 20) / 20f); Volumes.preview(pub, v.toDouble()) },
            onValueChangeFinished = { Volumes.save(pub, v.toDouble()) },
            valueRange = 0f..2f,
            colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = LinaColors.peach,
                inactiveTrackColor = Color.White.copy(alpha = 0.1f)))
    }
}
