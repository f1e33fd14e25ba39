// Stand-in for Lina's relay server (not the real service): the in-memory state of the relay
// stand-in (accounts, devices, mailboxes, files, pairing boxes, directory cards) and its rules.
// The HTTP/WebSocket front is RelayStub.kt; the wire protocol is the one README's relay section lists.
package ru.solsalin.stubs.relay

import java.io.File
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Settings of the stand-in; tests shorten the times. */
class RelayConfig(
    var mailTtlSeconds: Long = 7 * 24 * 3600L,
    var resetDelaySeconds: Long = 48 * 3600L,
    var pairTtlSeconds: Long = 600L,
    var deviceLimit: Int = 5,
    var mailMaxBytes: Int = 512 * 1024,
    var mailboxMax: Int = 2000,
    var fileMaxBytes: Long = 101L * 1024 * 1024,
    var filesAllowed: Boolean = true,
    var sfuUrl: String = "ws://127.0.0.1:7880",
)

/** One open WebSocket of a device: its channel and a queue of texts to send. */
class Sock(val pub: String, val dpub: String, val channel: String) {
    val out = Channel<String>(Channel.UNLIMITED)
    val watching = mutableSetOf<String>()
    fun send(o: JsonObject) { out.trySend(o.toString()) }
}

class Reply(val code: Int, val body: JsonObject)

class RelayState(val config: RelayConfig, private val dir: File) {
    class Device(val dpub: String, var name: String, var kind: String, var state: String) {
        var lastSeen = 0.0
        var resetAt = 0L
    }
    class Item(val id: String, val kind: String, val sender: String, val data: ByteArray, val at: Long, val to: String)
    class Account(val pub: String) {
        val devices = LinkedHashMap<String, Device>()
        /** Mail that came while the account had no registered device. */
        val waiting = LinkedHashMap<String, Item>()
        val delivered = LinkedHashSet<String>()
        var profileVersion = 0
        val registered get() = devices.values.filter { it.state == "registered" }
    }
    class Upload(val id: String, val owner: String, val size: Long, val to: Set<String>, val file: File) {
        var received = 0L
    }
    class PairBox(val hello: String, val at: Long) {
        val chunks = HashMap<Int, ByteArray>()
        var count = -1
    }

    private val accounts = HashMap<String, Account>()
    private val boxes = HashMap<String, LinkedHashMap<String, Item>>()   // dpub → mailbox
    private val sockets = mutableListOf<Sock>()
    val files = HashMap<String, Upload>()
    private val pairs = HashMap<String, PairBox>()
    private val cards = LinkedHashMap<String, JsonObject>()                // pub → card

    private fun now() = System.currentTimeMillis() / 1000
    private fun acc(pub: String) = accounts.getOrPut(pub) { Account(pub) }
    private fun box(dpub: String) = boxes.getOrPut(dpub) { LinkedHashMap() }
    private fun ok() = Reply(200, obj { put("ok", true) })
    fun err(code: Int, why: String) = Reply(code, obj { put("error", why) })

    // --- devices ---

    /** State of a device: registered, pending, reset, denied, none, or free for an account with no device. */
    @Synchronized fun state(pub: String, dpub: String): String {
        val a = acc(pub)
        val d = a.devices[dpub]
        if (d?.state == "reset" && now() >= d.resetAt) applyReset(a, d)
        if (a.registered.isEmpty()) return "free"
        return d?.state ?: "none"
    }

    /** Called on every authenticated request: the first device of an account registers itself. */
    @Synchronized fun seen(pub: String, dpub: String, name: String, kind: String, register: Boolean) {
        val a = acc(pub)
        if (register && state(pub, dpub) == "free") {
            val d = a.devices.getOrPut(dpub) { Device(dpub, name, kind, "registered") }
            d.state = "registered"
            // The first device takes the mail that waited for the account.
            box(dpub).putAll(a.waiting); a.waiting.clear()
        }
        a.devices[dpub]?.takeIf { it.state == "registered" }?.lastSeen = now().toDouble()
    }

    @Synchronized fun devices(pub: String, me: String): Reply = Reply(200, obj {
        put("me", me)
        put("devices", JsonArray(acc(pub).registered.map { d ->
            obj {
                put("dpub", d.dpub); put("name", d.name); put("kind", d.kind)
                put("online", online(pub, d.dpub)); put("last_seen", d.lastSeen)
            }
        }))
        put("limit", config.deviceLimit)
    })

    @Synchronized fun request(pub: String, dpub: String, name: String, kind: String): Reply {
        val a = acc(pub)
        val d = a.devices.getOrPut(dpub) { Device(dpub, name, kind, "pending") }
        if (d.state == "registered") return ok()
        d.state = "pending"; d.name = name; d.kind = kind
        live(pub, obj { put("op", "device_request"); put("dpub", dpub); put("name", name) })
        return ok()
    }

    @Synchronized fun approve(pub: String, dpub: String, name: String, kind: String): Reply {
        val a = acc(pub)
        val d = a.devices[dpub]
        if (d?.state == "registered") return ok()
        if (a.registered.size >= config.deviceLimit)
            return err(409, "limit: не больше ${config.deviceLimit} устройств — отключите одно из них")
        val dev = d ?: Device(dpub, name.ifEmpty { "Устройство" }, kind.ifEmpty { "phone" }, "pending").also { a.devices[dpub] = it }
        dev.state = "registered"
        live(pub, obj { put("op", "devices") })
        return ok()
    }

    /** Entry with the 12 words: at once when no other device was seen lately, else after the delay. */
    @Synchronized fun reset(pub: String, dpub: String, name: String, kind: String): Reply {
        val a = acc(pub)
        val d = a.devices.getOrPut(dpub) { Device(dpub, name, kind, "none") }
        d.name = name; d.kind = kind
        val lately = a.registered.any { it.dpub != dpub && (online(pub, it.dpub) || now() - it.lastSeen < config.resetDelaySeconds) }
        if (!lately) { applyReset(a, d); return ok() }
        if (d.state != "reset") { d.state = "reset"; d.resetAt = now() + config.resetDelaySeconds }
        live(pub, obj { put("op", "device_reset"); put("dpub", dpub); put("name", name) })
        return ok()
    }

    private fun applyReset(a: Account, d: Device) {
        for (other in a.devices.values.toList()) if (other.dpub != d.dpub) drop(a, other.dpub)
        d.state = "registered"
        live(a.pub, obj { put("op", "devices") })
    }

    /** Removes a device (a pending or resetting one is denied). */
    @Synchronized fun remove(pub: String, dpub: String): Reply {
        val a = acc(pub)
        val d = a.devices[dpub] ?: return err(404, "нет такого устройства")
        if (d.state == "registered") drop(a, dpub) else d.state = "denied"
        live(pub, obj { put("op", "devices") })
        return ok()
    }

    private fun drop(a: Account, dpub: String) {
        a.devices.remove(dpub); boxes.remove(dpub)
        for (s in sockets.filter { it.dpub == dpub }) { s.send(obj { put("op", "error"); put("reason", "device_none") }); s.out.close() }
    }

    // --- mail ---

    /** Puts one mail to every device of [to], the sending device aside. */
    @Synchronized fun put(pub: String, dpub: String, to: List<String>, id: String, data: ByteArray): Reply {
        if (data.size > config.mailMaxBytes) return err(413, "too_big: письмо больше ${config.mailMaxBytes} байт")
        if (id.isEmpty() || id.length > 128 || to.isEmpty()) return err(400, "нужны id и получатель")
        val targets = to.distinct().map { t -> t to targets(t, dpub) }
        if (targets.any { (_, bs) -> bs.any { it.size >= config.mailboxMax } }) return err(507, "mailbox_full")
        for ((t, bs) in targets) {
            val item = Item(id, "mail", pub, data, now(), t)
            bs.forEach { it[id] = item }
            live(t, obj { put("op", "mail") }, except = dpub)
        }
        return ok()
    }

    private fun targets(to: String, from: String): List<LinkedHashMap<String, Item>> {
        val a = acc(to)
        val devs = a.registered.filter { it.dpub != from }
        return if (a.registered.isEmpty()) listOf(a.waiting) else devs.map { box(it.dpub) }
    }

    @Synchronized fun mailbox(dpub: String): Reply = Reply(200, obj {
        put("mail", JsonArray(box(dpub).values.map { m ->
            obj {
                put("id", m.id); put("kind", m.kind); put("sender", m.sender)
                put("data", java.util.Base64.getEncoder().encodeToString(m.data))
            }
        }))
    })

    @Synchronized fun ack(pub: String, dpub: String, id: String): Reply {
        val m = box(dpub).remove(id) ?: return err(404, "нет такого письма")
        val a = acc(pub)
        a.delivered.add("${m.sender}/${m.id}")
        if (a.delivered.size > 10000) a.delivered.remove(a.delivered.first())
        return ok()
    }

    /** Drops mail older than the time-to-live and tells each sender which ids nobody fetched. */
    @Synchronized fun expire() {
        val cutoff = now() - config.mailTtlSeconds
        val lost = LinkedHashMap<Pair<String, String>, LinkedHashSet<String>>()   // (sender, recipient) → ids
        val all = boxes.values + accounts.values.map { it.waiting }
        for (b in all) {
            val old = b.values.filter { it.kind == "mail" && it.at <= cutoff }
            for (m in old) {
                b.remove(m.id)
                if ("${m.sender}/${m.id}" !in acc(m.to).delivered) lost.getOrPut(m.sender to m.to) { LinkedHashSet() }.add(m.id)
            }
        }
        for ((k, ids) in lost) {
            val (sender, recipient) = k
            val note = obj { put("recipient", recipient); put("ids", JsonArray(ids.map { JsonPrimitive(it) })) }
            val item = Item("x" + UUID.randomUUID().toString().replace("-", ""), "expired", "relay",
                note.toString().toByteArray(), now(), sender)
            targets(sender, "").forEach { it[item.id] = item }
            live(sender, obj { put("op", "mail") })
        }
    }

    // --- live and signal sockets ---

    private fun online(pub: String, dpub: String? = null) =
        sockets.any { it.channel == "live" && it.pub == pub && (dpub == null || it.dpub == dpub) }

    private fun live(pub: String, o: JsonObject, except: String = "") =
        sockets.filter { it.channel == "live" && it.pub == pub && it.dpub != except }.forEach { it.send(o) }

    private fun presence(pub: String): JsonObject = obj {
        put("op", "presence"); put("key", pub)
        put("state", if (online(pub)) "online" else "offline")
        put("profile_version", acc(pub).profileVersion)
    }

    private fun toWatchers(pub: String) {
        val p = presence(pub)
        sockets.filter { it.channel == "live" && pub in it.watching }.forEach { it.send(p) }
    }

    /** Opens a socket; returns the reason to refuse it, or null. */
    @Synchronized fun attach(s: Sock): String? {
        val st = state(s.pub, s.dpub)
        if (st != "registered") return "device_$st"
        val was = online(s.pub)
        sockets.add(s)
        if (s.channel == "live") {
            s.send(obj { put("op", "ready") })
            if (!was) toWatchers(s.pub)
        }
        return null
    }

    @Synchronized fun detach(s: Sock) {
        if (!sockets.remove(s)) return
        acc(s.pub).devices[s.dpub]?.lastSeen = now().toDouble()
        if (s.channel == "live" && !online(s.pub)) toWatchers(s.pub)
    }

    @Synchronized fun onLive(s: Sock, e: JsonObject) {
        when (e.s("op")) {
            "watch" -> (e["keys"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.forEach { k ->
                s.watching.add(k); s.send(presence(k))
            }
            "profile" -> {
                acc(s.pub).profileVersion = e.s("version").toIntOrNull() ?: 0
                toWatchers(s.pub)
            }
        }
    }

    @Synchronized fun onSignal(s: Sock, e: JsonObject) {
        if (e.s("op") != "signal") return
        val to = e.s("to"); val dev = e.s("to_dev")
        val targets = sockets.filter {
            it.channel == "signal" && it.pub == to && it !== s && (dev.isEmpty() || it.dpub == dev)
        }
        if (targets.isEmpty()) {
            s.send(obj { put("op", "error"); put("peer", to); put("reason", "peer_offline") }); return
        }
        val fwd = obj {
            put("op", "signal"); put("from", s.pub); put("from_dev", s.dpub)
            put("data", e["data"] ?: JsonObject(emptyMap()))
        }
        targets.forEach { it.send(fwd) }
    }

    // --- files ---

    @Synchronized fun newFile(pub: String, size: Long, to: List<String>): Reply {
        if (!config.filesAllowed) return err(403, "no_subscription")
        if (size > config.fileMaxBytes) return err(413, "too_big: файл больше ${config.fileMaxBytes / 1048576} МБ")
        if (size <= 0 || to.isEmpty()) return err(400, "нужны size и to")
        val id = UUID.randomUUID().toString().replace("-", "")
        files[id] = Upload(id, pub, size, to.toSet(), File(dir, id).apply { delete(); deleteOnExit() })
        return Reply(200, obj { put("id", id) })
    }

    @Synchronized fun append(pub: String, id: String, offset: Long, data: ByteArray): Reply {
        val f = files[id] ?: return err(404, "нет такого файла")
        if (f.owner != pub) return err(403, "чужой файл")
        if (offset != f.received) return err(409, "не то смещение, \"received\": ${f.received}")
        if (f.received + data.size > f.size) return err(413, "too_big: больше заявленного")
        f.file.appendBytes(data); f.received += data.size
        return Reply(200, obj { put("received", f.received) })
    }

    /** The stored file for a download, or the refusal. */
    @Synchronized fun readable(pub: String, id: String): Pair<Upload?, Reply?> {
        val f = files[id] ?: return null to err(404, "нет такого файла")
        if (pub != f.owner && pub !in f.to) return null to err(403, "файл не для вас")
        if (f.received < f.size) return null to err(409, "файл ещё грузится")
        return f to null
    }

    // --- pairing ---

    private fun pair(rid: String): PairBox? {
        val p = pairs[rid] ?: return null
        if (now() - p.at > config.pairTtlSeconds) { pairs.remove(rid); return null }
        return p
    }

    @Synchronized fun hello(rid: String, hello: String): Reply {
        if (hello.isEmpty()) return err(400, "нет hello")
        pairs[rid] = PairBox(hello, now()); return ok()
    }
    @Synchronized fun pairHello(rid: String): Reply =
        pair(rid)?.let { Reply(200, obj { put("hello", it.hello) }) } ?: err(404, "код устарел или не найден")
    @Synchronized fun pairStatus(rid: String): Reply =
        pair(rid)?.let { Reply(200, obj { put("chunks", it.count) }) } ?: err(404, "код устарел")
    @Synchronized fun pairChunk(rid: String, n: Int): ByteArray? = pair(rid)?.chunks?.get(n)
    @Synchronized fun pairPut(rid: String, n: Int, data: ByteArray): Reply {
        val p = pair(rid) ?: return err(404, "код устарел")
        p.chunks[n] = data; return ok()
    }
    @Synchronized fun pairDone(rid: String, count: Int): Reply {
        val p = pair(rid) ?: return err(404, "код устарел")
        if ((0 until count).any { it !in p.chunks }) return err(409, "не все куски")
        p.count = count; return ok()
    }
    @Synchronized fun pairForget(rid: String): Reply { pairs.remove(rid); return ok() }

    // --- directory ---

    @Synchronized fun publish(pub: String, e: JsonObject): Reply {
        val nick = e.s("nick").trim().lowercase()
        if (!Regex("[a-z0-9_.]{3,32}").matches(nick)) return err(400, "ник: 3–32 знака, латиница, цифры, _ и .")
        if (cards.any { (k, c) -> k != pub && c.s("nickname") == nick }) return err(409, "ник @$nick занят")
        cards[pub] = obj {
            put("pub", pub); put("nickname", nick); put("display_name", e.s("display_name"))
            put("avatar", e.s("avatar")); put("version", e.s("version").toIntOrNull() ?: 0)
        }
        return ok()
    }
    @Synchronized fun unpublish(pub: String): Reply { cards.remove(pub); return ok() }
    @Synchronized fun card(pub: String): Reply = cards[pub]?.let { Reply(200, it) } ?: err(404, "карточки нет")
    @Synchronized fun byNick(nick: String): Reply =
        cards.values.firstOrNull { it.s("nickname") == nick.trim().lowercase() }?.let { Reply(200, it) } ?: err(404, "ник не найден")
    @Synchronized fun search(q: String): Reply {
        val t = q.trim().lowercase()
        val found = if (t.isEmpty()) emptyList() else cards.values.filter {
            it.s("nickname").startsWith(t.removePrefix("@")) || it.s("display_name").lowercase().contains(t)
        }.take(20)
        return Reply(200, obj { put("results", JsonArray(found)) })
    }

    companion object {
        fun obj(b: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = buildJsonObject(b)
        fun JsonObject.s(k: String): String = (this[k] as? JsonPrimitive)?.content ?: ""
    }
}
