/*
 * Wraps one raw JSON object with Cyrillic keys and exposes typed properties that are recomputed
 * from it on every access, so the object is the only state. with builds a new instance that
 * overlays fields on a copy, and occurrences walks the repeat schedule forward from the anchor
 * through Repeats.nextAfter.
 */
package ru.solsalin.protocol

import java.time.LocalDateTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** Напоминание — тонкая обёртка над сырым JSON-объектом с кириллическими ключами.
 *  Мутации — через with(). */
class Reminder(val raw: JsonObject) {

    /**
     * Falls back to the default when the key is missing, the value is not a primitive, or the
     * primitive is not a boolean.
     */
    private fun bool(k: String, default: Boolean): Boolean =
        raw[k]?.let { (it as? JsonPrimitive)?.booleanOrNull } ?: default
    private fun num(k: String, default: Double): Double =
        raw[k]?.let { (it as? JsonPrimitive)?.doubleOrNull } ?: default

    val id: String get() = raw.str("id")
    val name: String get() = raw.str("имя").ifEmpty { "Напоминание" }
    val note: String get() = raw.str("заметка")
    val anchor: LocalDateTime? get() = Repeats.parse(raw.str("когда"))
    val repeat: String get() = raw.str("повтор").ifEmpty { "once" }
    val enabled: Boolean get() = bool("включено", true)
    val done: Boolean get() = bool("сделано", false)
    val next: LocalDateTime? get() = Repeats.parse(raw.str("следующее"))
    val protocol: String get() = raw.str("протокол")
    val changed: Double get() = num("изменено", 0.0)
    /**
     * Requires all four conditions: enabled, not done, an empty protocol, and a parsable next
     * time.
     */
    val rings: Boolean get() = enabled && !done && protocol == "" && next != null

    /** Иммутабельная правка полей: возвращает копию с заменёнными/добавленными ключами. */
    fun with(vararg fields: Pair<String, Any?>): Reminder {
        // If the same key is given twice, associate keeps the last value.
        val patched = fields.associate { (k, v) -> k to toJson(v) }
        // Patched keys replace existing ones and all other keys are kept. The original raw object
        // is left unchanged.
        return Reminder(JsonObject(raw + patched))
    }

    /** Вхождения повтора в окне [from, to), максимум limit. Для "once" — не более одного. */
    fun occurrences(from: LocalDateTime, to: LocalDateTime, limit: Int = 62): List<LocalDateTime> {
        // Without a parsable anchor there are no occurrences.
        val base = anchor ?: return emptyList()
        val out = mutableListOf<LocalDateTime>()
        // An anchor at or after from is used directly. Otherwise the search starts one minute
        // before from, so an occurrence falling exactly on from can still be returned.
        var cur: LocalDateTime? = if (!base.isBefore(from)) base
                                  else Repeats.nextAfter(base, repeat, from.minusMinutes(1))
        // The window end is exclusive, and the loop also stops at limit or when no next time
        // exists.
        while (cur != null && cur.isBefore(to) && out.size < limit) {
            out.add(cur)
            if (repeat == "once") break
            // Each step is computed from base and the previous occurrence.
            cur = Repeats.nextAfter(base, repeat, cur)
        }
        return out
    }
}
