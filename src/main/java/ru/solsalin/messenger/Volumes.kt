package ru.solsalin.messenger

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.abs
import kotlin.math.roundToLong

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

    /**
     * A missing db, bad JSON or a nested value inside makes the whole map empty, so every level
     * falls back to 1.0.
     */
    private fun all(): Map<String, Double> = try {
        val j = Lina.instance.db?.setting("volumes")?.let { Json.parseToJsonElement(it) as? JsonObject } ?: return emptyMap()
        // A non-numeric primitive counts as 1.0.
        j.entries.associate { it.key to (it.value.jsonPrimitive.doubleOrNull ?: 1.0) }
    } catch (e: Exception) { emptyMap() }

    /**
     * The settings are read and parsed again on every call.
     */
    fun level(pub: String): Double = all()[pub] ?: 1.0

    /**
     * меняем громкость на лету, без сохранения в настройки.
     */
    fun preview(pub: String, level: Double) { live[pub] = level; listeners.forEach { it(pub) } }
    /**
     * An unsaved slider value wins over the stored one.
     */
    fun current(pub: String): Double = live[pub] ?: level(pub)

    /**
     * ползунок осел на значении, пишем в настройки.
     * значение около 1.0 отменяет сохранённое, и поэтому ключ надо УДАЛИТЬ, а не писать "1.0".
     * Обычное значение сохраняем округлённым до сотых.
     */
    fun save(pub: String, level: Double) {
        val m = all().toMutableMap()
        // Values within 0.01 of 1.0 (for example 0.995) remove the key. Other values round to
        // hundredths, so 0.456 is stored as 0.46.
        if (abs(level - 1.0) < 0.01) m.remove(pub)
        else m[pub] = level.let { (it * 100).roundToLong() / 100.0 }
        // With no db nothing is stored, but the live value is still cleared and listeners still
        // fire.
        Lina.instance.db?.setSetting("volumes", JsonObject(m.mapValues { JsonPrimitive(it.value) }).toString())
        // The live value is cleared only after the write, so current() moves straight to the saved
        // value.
        live.remove(pub)
        listeners.forEach { it(pub) }
        // This changes Compose state, so readers of version recompose.
        version++
    }
}
