// Stand-in for the user's own computer running the desktop Lina (a host program that cannot run
// here). A small program on the project's protocol classes: it joins an account as a device of
// kind "pc" (given the account's 12 words it asks to enter, and a phone of the account approves
// it), answers the phone's own-device "remote" letters (ping, ask, power, volume, hear, run) with
// answers computed from each request, and answers screen offers ("ekran" signals) through the
// WebRTC stand-in. Start: see the README ("computer stand-in").
package ru.solsalin.stubs.pc

import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import okhttp3.WebSocket
import ru.solsalin.protocol.DeviceKey
import ru.solsalin.protocol.Envelope
import ru.solsalin.protocol.Identity
import ru.solsalin.protocol.Relay
import ru.solsalin.protocol.Sodium

class PcStandIn(
    relayUrl: String,
    words: String,
    private val na: Sodium,
    val name: String = "Компьютер",
    deviceSeed: ByteArray = na.random(32),
) {
    val me = Identity.fromPhrase(words, na)
    val relay = Relay(relayUrl, me, DeviceKey(deviceSeed, na), name, "pc")
    private val work = Executors.newSingleThreadScheduledExecutor { Thread(it, "pc-stand-in").apply { isDaemon = true } }
    private var live: WebSocket? = null
    private var signal: WebSocket? = null
    @Volatile private var running = false

    /** Громкость компьютера, 0..100. */
    @Volatile var volume = 40
    /** Отложенное выключение/перезагрузка, пока его не отменили. */
    @Volatile var pendingPower: String? = null
    /** Всё, что пришло от телефона: (op, поля) — для проверки. */
    val seen = java.util.concurrent.CopyOnWriteArrayList<JsonObject>()
    /** Протоколы автоматизации этого компьютера. */
    val protocols = listOf(
        proto("morning", "Рабочее утро", listOf("доброе утро", "начинаем"), 3),
        proto("close", "Закрыть всё", emptyList(), 2),
    )
    private val heard = HashMap<String, HashMap<Int, ByteArray>>()
    /** Экран: показ по сигналам ekran, через стенд WebRTC. */
    val screen = PcScreenAnswer(this)

    private fun proto(id: String, name: String, phrases: List<String>, steps: Int) = buildJsonObject {
        put("id", id); put("name", name); put("steps", steps)
        put("phrases", buildJsonArray { phrases.forEach { add(JsonPrimitive(it)) } })
    }

    /** Состояние устройства у посредника. */
    fun state(): String = (relay.request("GET", "/devices/state").body["state"] as? JsonPrimitive)?.content ?: "none"

    /**
     * Войти в аккаунт: первое устройство регистрируется само, иначе — просьба войти,
     * которую одобряет телефон. Ждёт одобрения до [waitSeconds].
     */
    fun join(waitSeconds: Long = 120): Boolean {
        var st = state()
        if (st != "registered" && st != "free") {
            val r = relay.request("POST", "/devices/request", buildJsonObject { put("name", name); put("kind", "pc") })
            if (!r.ok) throw IllegalStateException("просьба войти не прошла: ${r.error}")
            val until = System.currentTimeMillis() + waitSeconds * 1000
            while (st != "registered" && System.currentTimeMillis() < until) {
                Thread.sleep(300)
                st = state()
                if (st == "denied") return false
            }
        }
        return st == "registered" || st == "free"
    }

    /** Подключиться к посреднику и отвечать. */
    fun start() {
        running = true
        live = relay.open("live", { e ->
            if (str(e, "op") in listOf("ready", "mail")) work.execute { fetch() }
        }) { if (running) work.schedule({ start() }, 2, TimeUnit.SECONDS) }
        signal = relay.open("signal", { e ->
            val data = e["data"] as? JsonObject
            if (str(e, "op") == "signal" && str(e, "from") == me.pub && data != null && str(data, "kanal") == "ekran")
                work.execute { screen.onSignal(data, str(e, "from_dev")) }
        }) { }
    }

    fun stop() {
        running = false
        screen.stop()
        live?.close(1000, "bye"); signal?.close(1000, "bye")
        live = null; signal = null
    }

    /** Сигнал экрана своему телефону (его устройству). */
    internal fun sendSignal(dev: String, data: JsonObject) {
        signal?.send(buildJsonObject {
            put("op", "signal"); put("to", me.pub); put("to_dev", dev)
            put("data", buildJsonObject { put("kanal", "ekran"); data.forEach { (k, v) -> put(k, v) } })
        }.toString())
    }

    private fun fetch() {
        val (r, mail) = relay.mailbox()
        if (!r.ok) return
        for (m in mail) {
            try {
                if (m.kind == "mail") {
                    val p = Envelope.open(me, m.data.decodeToString(), m.sender, na)
                    if (str(p, "_sender") == me.pub && str(p, "type") == "remote" && str(p, "to") == relay.devicePub) {
                        seen += p
                        reply(p, answer(p))
                    }
                }
            } catch (_: Exception) { }
            relay.ack(m.id)
        }
    }

    private fun reply(p: JsonObject, fields: Map<String, Any?>) {
        val payload = buildJsonObject {
            put("type", "remote_reply"); put("ts", System.currentTimeMillis() / 1000.0)
            put("to", str(p, "from")); put("rid", str(p, "rid"))
            fields.forEach { (k, v) -> put(k, json(v)) }
        }
        val sealed = Envelope.seal(me, Identity.boxPubOf(me.pub, na), payload, na).toByteArray()
        relay.put(me.pub, "s" + UUID.randomUUID().toString().replace("-", ""), sealed)
    }

    private fun fail(error: String) = mapOf("ok" to false, "error" to error)

    /** Ответ компьютера на просьбу телефона. */
    fun answer(p: JsonObject): Map<String, Any?> = when (str(p, "op")) {
        "ping" -> mapOf(
            "ok" to true, "name" to name, "volume" to volume,
            "can" to listOf("pc.protocols", "pc.control", "pc.screen", "speech.transcribe"),
            "protocols" to JsonArray(protocols),
        )
        "ask" -> {
            val text = str(p, "text").trim()
            if (text.isEmpty()) fail("Пустой вопрос.")
            else mapOf("ok" to true, "text" to "«$text» — ${text.split(Regex("\\s+")).size} сл., ${text.length} зн. Спрошено у компьютера «$name».")
        }
        "power" -> when (val what = str(p, "what")) {
            "sleep" -> { pendingPower = null; mapOf("ok" to true, "text" to "«$name» засыпает.") }
            "restart", "off" -> {
                // Only records the choice. Nothing here counts down or powers anything off, though
                // the reply says it will.
                pendingPower = what
                mapOf("ok" to true, "text" to if (what == "off") "«$name» выключится через 30 секунд." else "«$name» перезагрузится через 30 секунд.")
            }
            "cancel" -> if (pendingPower == null) fail("Нечего отменять.")
                else { pendingPower = null; mapOf("ok" to true, "text" to "Отменено.") }
            else -> fail("Не знаю такого действия: $what")
        }
        "volume" -> {
            val v = (p["percent"] as? JsonPrimitive)?.intOrNull
            if (v == null) fail("Громкость не указана.")
            else { volume = v.coerceIn(0, 100); mapOf("ok" to true, "volume" to volume) }
        }
        "hear" -> hear(p)
        "run" -> {
            val pid = str(p, "pid")
            val proto = protocols.firstOrNull { str(it, "id") == pid }
            if (proto == null) fail("Нет такого протокола.")
            else {
                val steps = (proto["steps"] as? JsonPrimitive)?.intOrNull ?: 0
                // Reports every step as done without running any of them.
                mapOf("ok" to true, "text" to "«${str(proto, "name")}» выполнен: шагов $steps из $steps.")
            }
        }
        else -> fail("Не умею: ${str(p, "op")}")
    }

    /** Голосовое по частям; на последней части — «распознанный» текст о том, что пришло. */
    private fun hear(p: JsonObject): Map<String, Any?> {
        val sid = str(p, "sid")
        val part = (p["part"] as? JsonPrimitive)?.intOrNull ?: return fail("Нет номера части.")
        val parts = (p["parts"] as? JsonPrimitive)?.intOrNull ?: return fail("Нет числа частей.")
        val bytes = try { java.util.Base64.getDecoder().decode(str(p, "audio")) } catch (_: Exception) { return fail("Часть не читается.") }
        val got = heard.getOrPut(sid) { HashMap() }
        got[part] = bytes
        if (part < parts - 1) return mapOf("ok" to true, "part" to part)
        heard.remove(sid)
        if (got.size != parts) return fail("Пришли не все части: ${got.size} из $parts.")
        val size = got.values.sumOf { it.size }
        // The text only reports the byte count and number of parts. Nothing is transcribed, though
        // ping offers speech.transcribe.
        return mapOf("ok" to true, "text" to "Голосовое ${str(p, "ext")}: $size байт в $parts ч.")
    }

    companion object {
        fun str(o: JsonObject, k: String): String = (o[k] as? JsonPrimitive)?.content ?: ""

        fun json(v: Any?): kotlinx.serialization.json.JsonElement = when (v) {
            null -> kotlinx.serialization.json.JsonNull
            is kotlinx.serialization.json.JsonElement -> v
            is Boolean -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is List<*> -> JsonArray(v.map { json(it) })
            else -> JsonPrimitive(v.toString())
        }
    }
}

/** Start: relay address, the account's 12 words, the computer's name (optional). */
fun main(args: Array<String>) {
    if (args.size < 2) {
        System.err.println("usage: PcStandInKt <relay-url> \"<12 words>\" [name]")
        kotlin.system.exitProcess(2)
    }
    val pc = PcStandIn(args[0], args[1], ru.solsalin.messenger.AndroidSodium(), args.getOrElse(2) { "Компьютер" })
    println("computer stand-in: asking to enter the account, approve it on the phone")
    if (!pc.join(600)) { println("computer stand-in: not let in"); kotlin.system.exitProcess(1) }
    pc.start()
    println("computer stand-in «${pc.name}» is in, device ${pc.relay.devicePub}")
    Thread.currentThread().join()
}
