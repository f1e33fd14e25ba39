/*
 * Keeps Compose state for choosing one of the user's own computers and talks to it by sending
 * requests through the messenger's toOwn channel. Each request carries a random rid and a future
 * in waiting; ask blocks until onReply completes that future or the timeout ends. refresh finds pc
 * or laptop devices, picks one and pings it to fill info and state. hearingPc and hear find a
 * computer that can transcribe speech and upload audio to it in parts. say sends a chat question
 * in the background and appends the answer to talk.
 */
package ru.solsalin.messenger

import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import ru.solsalin.protocol.ProtocolException
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object Remote {
    private val app get() = Lina.instance

    data class Pc(val dpub: String, val name: String, val online: Boolean)

    // кеш компьютера, который распознаёт речь
    @Volatile private var hearAt = 0L
    @Volatile private var hearPc: Pc? = null

    var pcs by mutableStateOf(emptyList<Pc>())
        private set

    // выбранный компьютер
    var pc by mutableStateOf<Pc?>(null)
        private set

    // что умеет (ответ на ping) от онлайн-компьютера
    var info by mutableStateOf<JsonObject?>(null)
        private set

    /**
     * Values are ищу while searching, есть after a successful ping, молчит when offline or silent,
     * нет_пк when none were found.
     */
    var state by mutableStateOf("ищу")            // ищу / есть / молчит / нет_пк
        private set

    /**
     * First value is true for the user's own lines and false for the computer's answers.
     */
    val talk = mutableStateListOf<Pair<Boolean, String>>()   // (i_am, text)
    var thinking by mutableStateOf(false)
        private set

    // ответы на запросы, приехавшие по связи. Кладём сюда,
    // а ждущий подождёт.
    private val waiting = ConcurrentHashMap<String, CompletableFuture<JsonObject>>()

    /**
     * Replies addressed to another device are dropped; removing the future by rid means a late or
     * duplicate reply finds nothing.
     */
    fun onReply(p: JsonObject) {
        if (p.s("to") != app.messenger?.relay?.devicePub) return
        waiting.remove(p.s("rid"))?.complete(p)
    }

    /** Спросить у компьютера и дождаться ответа. */
    fun ask(op: String, fields: Map<String, Any?> = emptyMap(), seconds: Long = 20,
            target: Pc? = null): JsonObject {
        val m = app.messenger ?: throw ProtocolException("Нет связи.")
        val target = target ?: pc ?: throw ProtocolException("Компьютер не выбран.")
        val rid = UUID.randomUUID().toString().take(12)
        val fut = CompletableFuture<JsonObject>()
        // The future is registered before sending so a fast reply cannot arrive unmatched.
        waiting[rid] = fut
        m.toOwn("remote", fields + mapOf(
            "op" to op, "rid" to rid,
            "to" to target.dpub, "from" to m.relay.devicePub,
        ))
        val reply = try {
            fut.get(seconds, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // On timeout or any wait failure the rid is removed so the map does not keep dead
            // futures.
            waiting.remove(rid)
            throw ProtocolException("Компьютер «${target.name}» не ответил. Лина на нём " +
                "запущена и обновлена?")
        }
        // Anything but a boolean ok of true counts as failure, with the error text or a default
        // message.
        if ((reply["ok"] as? JsonPrimitive)?.booleanOrNull != true)
            throw ProtocolException(reply.s("error").ifEmpty { "Не вышло." })
        return reply
    }

    /** Найти компьютеры в кругу и связаться с выбранным. */
    fun refresh() {
        val m = app.messenger ?: return
        val devs = (m.refreshDevices()?.get("devices") as? JsonArray)
            ?.mapNotNull { it as? JsonObject } ?: emptyList()
        val found = devs.filter { it.s("kind") in listOf("pc", "laptop") }
            .map { Pc(it.s("dpub"), it.s("name").ifEmpty { "Компьютер" },
                      (it["online"] as? JsonPrimitive)?.booleanOrNull == true) }

        // запоминаем последний выбор
        val saved = app.db?.setting("remote_pc")
        // Preference order is the saved choice, then the first online device, then the first
        // found.
        val best = found.firstOrNull { it.dpub == saved }
            ?: found.firstOrNull { it.online }
            ?: found.firstOrNull()
        app.onMain { pcs = found; pc = best }
        if (best == null) { app.onMain { state = "нет_пк"; info = null }; return }
        // An offline computer is not pinged at all.
        if (!best.online) { app.onMain { state = "молчит"; info = null }; return }

        // проверим, что он отвечает, и что умеет
        val reply = try { ask("ping", seconds = 8, target = best) } catch (e: Exception) { null }
        app.onMain {
            info = reply
            state = when {
                reply != null -> "есть"
                else -> "молчит"
            }
        }
    }

    /**
     * Тот же пульт, но для голоса: ищем компьютер, который умеет распознавать
     * речь. Кеш — на пару минут.
     */
    fun hearingPc(): Pc? {
        // The 120 000 ms cache also keeps a null result, so for two minutes a failed search
        // returns null until forgetHearing resets it.
        if (System.currentTimeMillis() - hearAt < 120_000L) return hearPc
        val m = app.messenger ?: return null
        val devs = (m.refreshDevices()?.get("devices") as? JsonArray)
            ?.mapNotNull { it as? JsonObject } ?: emptyList()
        val saved = app.db?.setting("remote_pc")
        val found = devs.filter {
            it.s("kind") in listOf("pc", "laptop") &&
                (it["online"] as? JsonPrimitive)?.booleanOrNull == true
        }.map { Pc(it.s("dpub"), it.s("name").ifEmpty { "Компьютер" }, true) }
        // сначала выбранный, потом остальные
        hearPc = found.sortedBy { if (it.dpub == saved) 0 else 1 }
            .firstOrNull { candidate ->
                val reply = try { ask("ping", seconds = 6, target = candidate) } catch (e: Exception) { null }
                (reply?.get("can") as? JsonArray)
                    ?.any { (it as? JsonPrimitive)?.content == "speech.transcribe" } == true
            }
        hearAt = System.currentTimeMillis()
        return hearPc
    }

    /** Голосовое — большое, шлём кусками по 96 КБ; компьютер
     *  распознаёт и возвращает текст. */
    @Throws(ProtocolException::class)
    fun hear(target: Pc, file: File): String {
        val bytes = file.readBytes()
        val part = 96 * 1024
        // Rounds up: a 204 800-byte file gives 303 103 / 98 304 = 3 parts; an empty file still
        // sends one empty part.
        val parts = maxOf(1, (bytes.size + part - 1) / part)
        // The rounded size is checked, so at most 266 parts (26 148 864 bytes) pass the 25 MiB
        // limit.
        if (parts * part > 25 * 1024 * 1024) throw ProtocolException("Голосовое слишком длинное.")
        val sid = UUID.randomUUID().toString().take(12)
        var reply: JsonObject? = null
        for (i in 0 until parts) {
            val chunk = bytes.copyOfRange(i * part, minOf(bytes.size, (i + 1) * part))
            // Every part shares one sid; the last part waits up to 300 s, the others 30 s.
            reply = ask("hear", mapOf("sid" to sid, "part" to i, "parts" to parts,
                "ext" to file.extension,
                "audio" to Base64.encodeToString(chunk, Base64.NO_WRAP)),
                if (i == parts - 1) 300L else 30L, target)
        }
        // Only the last reply's text is returned; reply is set because parts is at least one.
        return reply!!.s("text")
    }

    fun forgetHearing() { hearAt = 0L }

    /**
     * Saving the choice makes refresh pick it first; state resets to ищу until the background
     * refresh ends.
     */
    fun choose(p: Pc) {
        app.db?.setSetting("remote_pc", p.dpub)
        app.onMain { pc = p; info = null; state = "ищу" }
        app.background { refresh() }
    }

    // ── говорит сам ──────────────────────────────────────────────

    fun say(text: String) {
        val t = text.trim()
        // Only one question at a time: input is ignored while an answer is pending.
        if (t.isEmpty() || thinking) return
        talk += true to t
        thinking = true
        app.background {
            val answer = try {
                // отвечает долго — даём время
                ask("ask", mapOf("text" to t), seconds = 300).s("text")
            } catch (e: Exception) { e.message ?: "Не вышло." }
            app.onMain {
                talk += false to answer
                thinking = false
                // Keeps only the newest 20 lines.
                while (talk.size > 20) talk.removeAt(0)
            }
        }
    }
}
