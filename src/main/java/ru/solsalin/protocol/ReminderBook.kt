/*
 * Keeps reminders and deletion tombstones in one JSON file, and merges records from elsewhere so
 * that the later "изменено" timestamp wins. Local edits (save, done, snooze, delete) and fire
 * recompute the next moment, stamp the record, replace it in the list and rewrite the file. apply
 * sends incoming operations through accept and acceptDelete, then saves once. Most public methods
 * synchronize on the instance, guarding the shared list and tomb map. The injected now supplies
 * local times, while stamps and tombstones use epoch seconds from clock.
 */
package ru.solsalin.protocol

import java.io.File
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ReminderBook(private val file: File, private val now: () -> LocalDateTime = { LocalDateTime.now() }) {
    private val list = mutableListOf<Reminder>()
    // Epoch seconds of each deletion, kept so that an older incoming copy of the record cannot
    // bring it back.
    private val tombs = mutableMapOf<String, Double>()     // id → время удаления

    private fun clock() = System.currentTimeMillis() / 1000.0

    init { load() }

    @Synchronized private fun load() {
        list.clear(); tombs.clear()
        // A missing, unreadable or non-object file leaves the book empty rather than failing
        // construction.
        val obj = runCatching { json.parseToJsonElement(file.readText()) as? JsonObject }.getOrNull() ?: return
        (obj["list"] as? JsonArray)?.forEach { (it as? JsonObject)?.let { o -> list.add(Reminder(o)) } }
        // Tombstones older than 90 days are dropped on load, and non-numeric values are skipped.
        val edge = clock() - KEEP_TOMBS
        (obj["tombs"] as? JsonObject)?.forEach { (id, t) ->
            val time = t.jsonPrimitive.doubleOrNull ?: return@forEach
            if (time > edge) tombs[id] = time
        }
    }

    @Synchronized private fun save() {
        file.parentFile?.mkdirs()
        // The file is written to a ".part" sibling first, so a failed write leaves the previous
        // file in place.
        val part = File(file.path + ".part")
        part.writeText(json.encodeToString(JsonObject.serializer(), buildJsonObject {
            put("list", buildJsonArray { list.forEach { add(it.raw) } })
            put("tombs", buildJsonObject { tombs.forEach { (id, t) -> put(id, JsonPrimitive(t)) } })
        }))
        // If the rename fails, for example because the target already exists on some platforms,
        // the old file is deleted and the rename is retried.
        if (!part.renameTo(file)) { file.delete(); part.renameTo(file) }
    }

    @Synchronized fun all(): List<Reminder> = list.toList()
    @Synchronized fun get(id: String) = list.firstOrNull { it.id == id }

    /** Вернуть копию с новым следующим моментом (или done, если уже некуда). */
    private fun recount(r: Reminder, after: LocalDateTime = now(), prevToo: Boolean = false): Reminder {
        // With no anchor, the next moment is cleared but the record is not marked done.
        val anchor = r.anchor ?: return r.with("следующее" to "")
        val next = Repeats.nextAfter(anchor, r.repeat, after)
            ?: (if (prevToo && !anchor.isAfter(after)) anchor else null)
        return if (next != null) r.with("следующее" to Repeats.format(next))
               else r.with("следующее" to "", "сделано" to true)
    }

    // Rounds to milliseconds, e.g. 12.34567 becomes 12.346.
    private fun stamp(r: Reminder) = r.with("изменено" to Math.round(clock() * 1000) / 1000.0)
    private fun put(r: Reminder) {
        val i = list.indexOfFirst { it.id == r.id }
        // Replaces in place, keeping the list order, or appends.
        if (i >= 0) list[i] = r else list.add(r)
    }

    @Synchronized fun save(
        id: String?, name: String, note: String, at: LocalDateTime, repeat: String
    ): Reminder {
        // An unknown or null id produces a new record whose id is the first 12 characters of a
        // dashless random UUID.
        val base = id?.let(::get) ?: Reminder(buildJsonObject {
            put("id", UUID.randomUUID().toString().replace("-", "").take(12))
            put("включено", true)
            put("создано", Repeats.format(now()))
        })
        // The name is trimmed and cut to 120 characters, and a blank name becomes "Напоминание".
        // An unknown repeat becomes "once", and done is reset before recounting.
        val r = stamp(recount(base.with(
            "имя" to name.trim().take(120).ifEmpty { "Напоминание" },
            "заметка" to note.trim().take(2000),
            "когда" to Repeats.format(at),
            "повтор" to (if (repeat in Repeats.NAMES) repeat else "once"),
            "сделано" to false,
        ), prevToo = true))
        put(r); save()
        return r
    }

    @Synchronized fun delete(id: String): Double? {
        val r = get(id) ?: return null
        list.remove(r)
        // The tombstone time is returned so the caller can pass it on with the deletion.
        val time = clock(); tombs[id] = time
        save()
        return time
    }

    /** Пользователь нажал “сделал”: разовое гасится, повторяющееся сдвигается. */
    @Synchronized fun done(id: String): Reminder? {
        val r = get(id) ?: return null
        // A repeating reminder moves to its next moment after now, or becomes done when it has
        // none.
        val next = if (r.repeat == "once") r.with("сделано" to true, "следующее" to "")
                   else recount(r)
        val out = stamp(next); put(out); save()
        return out
    }

    /** Отложить на N минут. Годится и для сделанного — вернуть то, что пропало. */
    @Synchronized fun snooze(id: String, minutes: Int): Reminder? {
        val r = get(id) ?: return null
        // Rounds down to the minute and clamps to 1..1440 minutes. At 10:07:42, snoozing 15 gives
        // 10:22, and 0 is treated as 1.
        val after = now().withSecond(0).withNano(0)
            .plusMinutes(minutes.coerceIn(1, 24 * 60).toLong())
        val out = stamp(r.with("сделано" to false, "следующее" to Repeats.format(after)))
        put(out); save()
        return out
    }

    /** Сработавшие к моменту now напоминания; их следующий момент пересчитывается. */
    @Synchronized fun fire(): List<Reminder> {
        val t = now()
        val hit = list.filter {
            // A null next never matches, because null == false is false. A reminder is due when
            // next is at or before t.
            it.enabled && !it.done && it.next?.isAfter(t) == false
        }
        if (hit.isEmpty()) return emptyList()
        // The stored copies are recounted from t, but the returned list holds the records as they
        // were when they fired.
        hit.forEach { put(recount(it, t)) }
        save()
        return hit
    }

    /** Когда ближайшее напоминание. */
    @Synchronized fun nearest(): LocalDateTime? =
        list.filter { it.enabled && !it.done }.mapNotNull(Reminder::next).minOrNull()

    // ---- обмен ----

    fun wire(r: Reminder) = JsonObject(r.raw.filterKeys { it in FIELDS })

    @Synchronized fun tomb(id: String): Double? = tombs[id]

    @Synchronized fun everything(): Map<String, Any> = mapOf(
        "list" to list.map(::wire),
        "tombs" to JsonObject(tombs.mapValues { JsonPrimitive(it.value) }),
    )

    /** Принять запись. Позже всего написанное выигрывает. */
    private fun accept(rec: JsonObject): Boolean {
        val id = rec.str("id").take(40)
        if (id.isEmpty()) return false
        val incoming = (rec["изменено"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
        val gone = tombs[id]
        // A missing stamp counts as 0.0 and so loses. Ties go to the local tombstone or record,
        // e.g. tomb 100.0 against incoming 100.0 is rejected.
        if (gone != null && gone >= incoming) return false
        val mine = get(id)
        if (mine != null && mine.changed >= incoming) return false

        // режем до известных полей
        val cleaned = JsonObject(rec.filterKeys { it in FIELDS } + ("id" to JsonPrimitive(id)))
        val fresh = Reminder(cleaned)
        // A repeating, not-done record whose next moment is more than two minutes past is moved
        // forward instead of firing at once. A one-shot record is kept as received.
        val stale = fresh.next?.let { it.isBefore(now().minusMinutes(2)) } == true
        put(if (stale && fresh.repeat != "once" && !fresh.done) recount(fresh) else fresh)
        return true
    }

    private fun acceptDelete(id: String, at: Double): Boolean {
        if (id.isEmpty()) return false
        // The tombstone is kept at the later time even when no local record exists. The record is
        // removed only if it was not edited after the deletion.
        tombs[id] = maxOf(tombs[id] ?: 0.0, at)
        val mine = get(id) ?: return false
        if (mine.changed > at) return false
        list.remove(mine)
        return true
    }

    /** Вернуть изменившиеся id. */
    @Synchronized fun apply(p: JsonObject): List<String> {
        val hit = mutableListOf<String>()
        when (p.str("op")) {
            "reminder_del" -> {
                val id = p.str("id").take(40)
                if (acceptDelete(id, (p["изменено"] as? JsonPrimitive)?.doubleOrNull ?: 0.0))
                    hit += id
            }
            "reminder" ->
                (p["rec"] as? JsonObject)?.let { if (accept(it)) hit += it.str("id") }
            "reminders_all" -> {
                (p["tombs"] as? JsonObject)?.forEach { (id, at) ->
                    if (acceptDelete(id.take(40), at.jsonPrimitive.doubleOrNull ?: 0.0)) hit += id
                }
                (p["list"] as? JsonArray)?.forEach { r -> (r as? JsonObject)?.let { if (accept(it)) hit += it.str("id") } }
            }
        }
        // For reminder_del the file is saved even when nothing was removed, since the tombstone
        // may still have changed.
        if (hit.isNotEmpty() || p.str("op") == "reminder_del") save()
        return hit
    }

    companion object {
        private const val KEEP_TOMBS = 90 * 86400.0
        private val json = Json { prettyPrint = false }

        /**
         * Only these keys survive in wire output and in accepted records.
         */
        val FIELDS = listOf(
            "id", "имя", "заметка", "когда", "повтор",
            "включено", "сделано", "следующее", "протокол",
            "создано", "изменено",
        )
    }
}
