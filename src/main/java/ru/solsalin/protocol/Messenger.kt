/*
 * Runs private messaging for this identity over the relay. connect opens a live socket whose
 * events go to a single worker thread, which fetches the mailbox, opens each envelope and routes
 * it to friend, message, own-device sync, club, file or receipt handling. Outgoing packets are
 * sealed in sendDirect, stored with db.enqueue and pushed at once by trySend. Failed entries stay
 * queued and are retried with backoff by flushOutbox, run by a 10-second timer and on ready,
 * presence and acceptance. deviceCount decides whether sync copies reach the user's other devices.
 */
package ru.solsalin.protocol

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.min
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.WebSocket

/**
 * Converts plain Kotlin values to JSON. Maps become objects with stringified keys, lists become
 * arrays recursively, and JSON elements pass through. Any other type becomes its toString as a
 * JSON string; for example, mapOf(1 to listOf(true, null)) gives {"1":[true,null]}.
 */
fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
    is List<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}

/** Диспетчер личной переписки. */
class Messenger(
    val me: Identity,
    val db: Storage,
    val relay: Relay,
    private val na: Sodium,
    sql: Sql? = null,
    /** (тема, данные) → окно/уведомление в UI. */
    private val onEvent: (String, JsonObject) -> Unit = { _, _ -> },
) {
    // True from the relay's ready event until the newest live socket closes or disconnect runs;
    // the outbox timer flushes only while it holds.
    @Volatile var connected = false
        private set
    private var live: WebSocket? = null
    // Live sockets opened so far; only the newest one's close counts.
    @Volatile private var liveOpened = 0

    // Колбэки сигналов.
    @Volatile var onClubSignal: ((String, JsonObject) -> Unit)? = null
    @Volatile var onScreenSignal: ((JsonObject, String) -> Unit)? = null
    @Volatile var onSignal: ((String, JsonObject, String) -> Unit)? = null
    private var outboxTimer: java.util.Timer? = null
    // Club, self-chat and relay-file handlers exist only when an Sql is given; each use goes
    // through ?., so without it their packets are dropped.
    val clubs: Clubs? = sql?.let { Clubs(this, it, na) }
    val selfChat: SelfChat? = sql?.let { SelfChat(this, it) }
    val relayFiles: RelayFiles? = sql?.let { RelayFiles(this, it, na) }
    // The lambdas read the volatile onClubSignal, onScreenSignal and onSignal fields at call time,
    // so those can be set or replaced after construction.
    val signals = Signals(
        this, relay,
        onClub = { f, p -> onClubSignal?.invoke(f, p) },
        onScreen = { p, d -> onScreenSignal?.invoke(p, d) },
        onSignal = { f, p, d -> onSignal?.invoke(f, p, d) },
    )
    // Serialises fetchMail so overlapping calls do not open and acknowledge the same mailbox
    // entries concurrently.
    private val mailLock = ReentrantLock()
    // Mail ids already processed, mapped to the time they were handled; a redelivered id is only
    // acknowledged again.
    private val handled = mutableMapOf<String, Double>()
    // Number of the account's devices reported by the relay, never below 1; sync sends copies only
    // when it is 2 or more.
    @Volatile var deviceCount = 1
        private set
    // Cached registration state, updated by notRegistered, which stores the relay's free state as
    // registered.
    @Volatile var deviceState = "registered"
        private set

    // Unix time in seconds with a fractional part, used for message timestamps, handled-mail times
    // and retry deadlines.
    private val now get() = System.currentTimeMillis() / 1000.0
    private fun emit(topic: String, fields: Map<String, Any?>) =
        onEvent(topic, buildJsonObject { fields.forEach { (k, v) -> put(k, toJson(v)) } })

    /** Внутреннее: звену светлицы — тихо сообщить UI. */
    internal fun notify(topic: String, fields: Map<String, Any?>) = emit(topic, fields)
    internal fun watchPeer(who: String) = watch(who)     // звену светлицы — следить за гостем

    /** Отложенный запуск задачи на рабочем потоке. */
    internal fun later(seconds: Long, task: () -> Unit) {
        // Each call starts its own daemon timer. The task runs on the worker, so it is ordered
        // with live events and mail, and its exceptions are discarded.
        java.util.Timer(true).schedule(object : java.util.TimerTask() {
            override fun run() { worker.execute { try { task() } catch (e: Exception) {} } }
        }, seconds * 1000)
    }
    // A single daemon thread: live events, timer-driven outbox flushes, delayed tasks and stop's
    // final action run one at a time in submission order.
    private val worker = java.util.concurrent.Executors.newSingleThreadExecutor {
        Thread(it, "lina-mail").apply { isDaemon = true }
    }

    // Yields 32 hex characters with no dots, so trySend treats such ids as plain single messages.
    private fun newId() = java.util.UUID.randomUUID().toString().replace("-", "")

    fun connect() {
        // The outbox timer is created once, however often connect is called. It first fires after
        // 10 s, then every 10 s, and does nothing while disconnected.
        if (outboxTimer == null) {
            outboxTimer = java.util.Timer("lina-outbox", true).also {
                it.schedule(object : java.util.TimerTask() {
                    override fun run() { if (connected) worker.execute { try { flushOutbox() } catch (e: Exception) {} } }
                }, 10_000, 10_000)
            }
        }
        signals.start()
        live?.cancel()
        // The close of an older socket (cancelled here, or closed by disconnect) leaves the new one
        // alone.
        val mine = ++liveOpened
        // Live events are not handled on the socket's thread but queued on the worker.
        live = relay.open(
            "live",
            onEvent = { e -> worker.execute { onLive(e) } },
            onClose = { why ->
                if (mine == liveOpened) {
                    connected = false; emit("relay.disconnected", mapOf("error" to why))
                }
            },
        )
    }

    // После stop() события релея базу больше не трогают.
    @Volatile private var stopped = false

    /** Выход: отключиться и отдать [then] (закрыть базу) рабочему потоку, когда начатое на нём доделано. */
    fun stop(then: () -> Unit) { stopped = true; disconnect(); worker.execute(then) }

    // Sets connected false directly, so the outbox timer stops flushing even before the socket's
    // close callback arrives.
    fun disconnect() { live?.close(1000, "bye"); live = null; connected = false; signals.stop() }

    private fun onLive(e: JsonObject) {
        if (stopped) return
        when (e.str("op")) {
            "ready" -> {
                // On ready, presence is re-subscribed for every friend and club member and the
                // profile version is announced. Then devices are refreshed, waiting mail is read
                // and the due outbox is flushed, in that order.
                connected = true; deviceState = "registered"
                // distinctBy drops keys that are both a friend and a club member; for example,
                // friends [A, B] and club people [B, C] send watch [A, B, C].
                val keys = (db.friends().map { it.pubkey } + (clubs?.peopleToWatch() ?: emptyList()))
                    .distinctBy { it }
                if (keys.isNotEmpty()) live?.send(buildJsonObject {
                    put("op", "watch"); put("keys", JsonArray(keys.map { JsonPrimitive(it) }))
                }.toString())
                emit("relay.connected", mapOf("relay" to relay.url))
                // A missing or non-numeric profile_version setting is announced as 0.
                announceProfile(db.setting("profile_version").toIntOrNull() ?: 0)
                refreshDevices(); fetchMail(); flushOutbox()
            }
            "mail" -> fetchMail()
            "presence" -> {
                // Any state other than online counts as offline; profile_version is passed as null
                // when absent or not an integer.
                val key = e.str("key"); val online = e.str("state") == "online"
                val pv = e["profile_version"]?.jsonPrimitive?.intOrNull
                db.setPresence(key, online, pv)
                emit("friend.presence", mapOf("pubkey" to key, "online" to online, "profile_version" to pv))
                // When a contact comes online, their queued entries are retried at once, ignoring
                // backoff deadlines.
                if (online) flushOutbox(key)
            }
            "devices", "device_request", "device_reset" -> { refreshDevices(); emit("devices.changed", e) }
            "error" -> {
                val reason = e.str("reason")
                // Errors whose reason starts with device_ trigger a registration re-check instead
                // of a UI error.
                if (reason.startsWith("device_")) notRegistered(reason)
                else emit("relay.error", mapOf("reason" to reason))
            }
        }
    }

    // --- устройства ---
    fun refreshDevices(): JsonObject? {
        val r = relay.request("GET", "/devices")
        if (r.ok) {
            // A missing or empty devices array still counts as one device; three entries give
            // deviceCount 3.
            deviceCount = (r.body["devices"] as? JsonArray)?.size?.coerceAtLeast(1) ?: 1
            deviceState = "registered"
            return r.body
        }
        // Only 403 is treated as a registration problem; other failures return null and leave the
        // cached count unchanged.
        if (r.code == 403) notRegistered(r.error)
        return null
    }

    fun stateAtRelay(): String {
        val r = relay.request("GET", "/devices/state")
        // A successful reply without a state field yields none; a failed request falls back to the
        // cached deviceState.
        if (r.ok) return r.body.str("state", "none")
        return deviceState
    }

    private fun notRegistered(reason: String) {
        val before = deviceState
        val now = stateAtRelay()
        // Emits device.state only when the state changes. For example, registered followed by a
        // relay answer of free stays registered and emits nothing.
        deviceState = if (now == "free") "registered" else now
        if (before != deviceState) emit("device.state", mapOf("state" to deviceState, "reason" to reason))
    }

    // --- входящее: забрать → открыть → разложить по папкам → подтвердить ---
    fun fetchMail(): Int = mailLock.withLock {
        val (r, mail) = relay.mailbox()
        // A 403 on the mailbox stops processing and reports 0 letters.
        if (r.code == 403) { notRegistered(r.error); return 0 }
        // Counts every opened personal letter passed to handle, including ones handle then drops.
        var n = 0
        for (rawMail in mail) {
            if (rawMail.id in handled) { relay.ack(rawMail.id); continue }   // уже было (ack не дошёл)
            try {
                // Relay-originated expiry notices are not opened as envelopes; they mark
                // undelivered outgoing messages as failed.
                if (rawMail.kind == "expired" && rawMail.sender == "relay") { notTaken(rawMail.data) }
                else if (isGroupEnvelope(rawMail.data)) {
                    // Group envelopes are parsed as plain JSON rather than opened. Ones SenderKeys
                    // does not recognise as group are still recorded and acknowledged.
                    val env = Envelope.json.parseToJsonElement(rawMail.data.decodeToString()).jsonObject
                    if (SenderKeys.isGroup(env)) clubs?.group(rawMail.id, rawMail.sender, env)
                } else { val inbound = Envelope.open(me, rawMail.data.decodeToString(), rawMail.sender, na); handle(inbound); n++ }
            } catch (e: ProtocolException) { /* чужой ключ / битое — тихо; ack всё равно */ }
            catch (e: Exception) { continue }                // склад сбоит — ack НЕ шлём, почта останется
            // Reached after success or a ProtocolException. Only these paths record and
            // acknowledge the id, so other failures leave the letter on the relay for the next
            // fetch.
            handled[rawMail.id] = now; relay.ack(rawMail.id)
        }
        // The map keeps insertion order, so past 2000 ids the 1000 oldest are forgotten; for
        // example, 2001 entries shrink to 1001.
        if (handled.size > 2000) handled.keys.take(1000).forEach { handled.remove(it) }
        n                                                // число разобранных личных писем
    }

    // Only the first 200 bytes, decoded as text, are searched for a "g" key, so the full envelope
    // is parsed only when that key appears early.
    private fun isGroupEnvelope(raw: ByteArray) =
        raw.decodeToString(0, minOf(200, raw.size)).contains("\"g\":")

    private fun handle(p: JsonObject) {
        // The sender is read from the payload's _sender field; a missing type is treated as text.
        val peer = p.str("_sender"); val kind = p.str("type", "text")
        if (peer == me.pub) {                        // копия с собственного устройства
            // Packets from this account's own key are copies from another device; kinds not listed
            // here are ignored.
            when {
                kind == "sync" -> applySync(p)
                kind.startsWith("club_") -> clubs?.letter(peer, kind, p)
                kind == "self_file" -> selfChat?.chunkArrived(p)           // копия присланного себе же
                kind == "file_big" -> relayFiles?.bigArrived(peer, p, own = true)
                kind == "remote_reply" -> emit("remote.reply", p)
            }
            return
        }
        // Club letters from anyone skip the friendship check below.
        if (kind.startsWith("club_")) { clubs?.letter(peer, kind, p); return }
        // Contact requests and accepts are handled before the friendship check, since they come
        // from people not yet accepted.
        when (kind) {
            "contact_request" -> { onContactRequest(peer, p); return }
            "contact_accept" -> { onContactAccept(peer, p); return }
        }
        val friend = db.friend(peer)
        if (friend == null || friend.status != "accepted") return   // не друг → silent drop
        relayFiles?.learn(peer, p)
        when (kind) {
            "file_chunk" -> { relayFiles?.chunkArrived(peer, p); return }
            "file_big" -> { relayFiles?.bigArrived(peer, p, own = false); return }
            "receipt" -> {
                // Each listed id is set to read in storage; one messages.read event is emitted for
                // the peer.
                p["ids"]?.let { ids -> ids.jsonArray.forEach { db.setState(it.jsonPrimitive.content, "read") } }
                emit("messages.read", mapOf("pubkey" to peer))
            }
            else -> {
                // Any other kind is stored as a delivered incoming message. A missing id gets a
                // fresh one, and a missing or non-numeric ts becomes the local time.
                val msg = Message(
                    id = p.str("id").ifEmpty { newId() },
                    peer = peer, direction = "in", kind = kind,
                    body = p.str("text"), ts = p["ts"]?.jsonPrimitive?.doubleOrNull ?: now,
                    state = "delivered",
                    replyTo = p.str("reply_to").ifEmpty { null },
                    meta = (p["meta"] as? JsonObject) ?: buildJsonObject { },
                )
                // The UI is notified only when addMessage reports the message was stored.
                if (db.addMessage(msg)) emit("message.received", mapOf(
                    "pubkey" to peer, "id" to msg.id, "text" to msg.body, "kind" to kind))
            }
        }
    }

    private fun onContactRequest(peer: String, p: JsonObject) {
        val existing = db.friend(peer)
        if (existing?.status == "blocked") return    // заблокированных не слушаем
        // A request from someone already invited is mutual: the contact is accepted at once and
        // our accept is sent back without user action.
        val mutual = existing?.status == "pending_out"
        val boxPub = p.str("box_pub").ifEmpty { Identity.boxPubOf(peer, na) }  // без box_pub — выводим из ключа
        db.saveFriend(Friend(peer, boxPub, p.str("nickname"), p.str("display_name"),
            status = if (mutual) "accepted" else "pending_in",
            safetyNumber = me.safetyNumber(peer), verifiedAt = if (mutual) now else null))
        if (mutual) sendDirect(peer, "contact_accept", aboutMe())
        watch(peer)
        emit("friend.request", mapOf("pubkey" to peer,
            "display_name" to p.str("display_name"), "mutual" to mutual))
    }

    private fun onContactAccept(peer: String, p: JsonObject) {
        // Applies only to a contact with a saved record, whatever its status; display name and
        // nickname fall back to stored values when absent.
        val f = db.friend(peer) ?: return
        db.saveFriend(f.copy(
            displayName = p.str("display_name", f.displayName),
            nickname = p.str("nickname", f.nickname),
            status = "accepted", safetyNumber = me.safetyNumber(peer), verifiedAt = now))
        watch(peer)
        emit("friend.accepted", mapOf("pubkey" to peer))
        // Messages queued for this contact before acceptance are sent now, ignoring retry
        // deadlines.
        flushOutbox(peer)
    }

    /** Связная вернула непринятое письмо: пометить исходящие как не доставленные. */
    private fun notTaken(raw: ByteArray) {
        // An unparsable notice is ignored without any event.
        val p = try { Envelope.json.parseToJsonElement(raw.decodeToString()).jsonObject } catch (e: Exception) { return }
        val target = p.str("recipient")
        p["ids"]?.let { ids -> for (mid in ids.jsonArray) {
            // Queued ids may carry a suffix after a dot; abc.k2 is matched against message abc.
            val want = mid.jsonPrimitive.content.substringBefore(".")
            // Only outgoing, not-yet-read messages among the 500 entries db.history returns for
            // the recipient are marked failed; other ids are skipped.
            val msg = db.history(target, 500).firstOrNull { it.id == want && it.direction == "out" && it.state != "read" }
                ?: continue
            db.setState(msg.id, "failed")
            emit("message.failed", mapOf("pubkey" to target, "id" to msg.id,
                "reason" to "Собеседник не появлялся неделю — письмо стёрто на сервере."))
        } }
    }

    /** Синхронка свои-свои: применить как есть, без правил. */
    private fun applySync(p: JsonObject) {
        // Unknown ops are ignored.
        val peer = p.str("peer"); val op = p.str("op")
        when (op) {
            "read" -> { db.markRead(peer); emit("messages.read", mapOf("pubkey" to peer)) }
            "clear" -> { db.clearHistory(peer); emit("friend.removed", mapOf("pubkey" to peer)) }
            "out" -> if (peer.isNotEmpty()) {        // исходящее: другое устройство отправило гостю.
                val kind = p.str("kind", "text")
                val meta = buildJsonObject {         // медиа помечаем: файл лежит на другом устройстве
                    (p["meta"] as? JsonObject)?.forEach { (k, v) -> put(k, v) }
                    // na_drugom is added only for file, image, voice and video kinds; the sync
                    // copy's other metadata is kept unchanged.
                    if (kind in listOf("file", "image", "voice", "video")) put("na_drugom", true)
                }
                // Stored directly as sent, since the other device already sent it; a missing ts
                // becomes the local time.
                db.addMessage(Message(p.str("id"), peer, "out", kind, p.str("text"),
                    p["ts"]?.jsonPrimitive?.doubleOrNull ?: now, "sent",
                    p.str("reply_to").ifEmpty { null }, meta))
                emit("message.sent", mapOf("pubkey" to peer, "id" to p.str("id")))
            }
            "friend_avatar" -> {                     // копия аватара гостя — только для известных
                // Returns without emitting when the contact is unknown on this device.
                db.friend(peer) ?: return
                emit("friend.avatar_copy", mapOf("pubkey" to peer,
                    "avatar" to p.str("avatar"), "version" to (p["version"]?.jsonPrimitive?.intOrNull ?: 0)))
            }
            "profile" -> {                           // свой профиль проехал с другого устройства
                // An absent key, or one sent as JSON null, leaves that setting unchanged.
                for (f in listOf("display_name", "nickname")) p[f]?.let {
                    if (it !is JsonNull) db.setSetting(f, p.str(f)) }
                // The profile version only moves forward; a stored 5 is not replaced by an
                // incoming 4.
                p["version"]?.jsonPrimitive?.intOrNull?.let { v ->
                    if (v > (db.setting("profile_version").toIntOrNull() ?: 0)) db.setSetting("profile_version", v.toString()) }
                if (p["avatar"] != null) emit("own.avatar", mapOf(
                    "avatar" to p.str("avatar"), "avatar_thumb" to p.str("avatar_thumb")))
            }
            "profile_ask" -> emit("own.avatar_ask", emptyMap())   // второе устройство просит копию
            "reminder", "reminder_del", "reminders_all" ->       // напоминания — живая синхронка
                emit("own.reminders", p)
            "friend" -> {
                // Each field falls back to the stored record, and a new contact with no synced
                // status becomes pending_out.
                val f = p["fields"] as? JsonObject ?: return
                val known = db.friend(peer)
                db.saveFriend(Friend(peer,
                    f.str("box_pub", known?.boxPub ?: ""),
                    nickname = f.str("nickname", known?.nickname ?: ""),
                    displayName = f.str("display_name", known?.displayName ?: ""),
                    status = f.str("status", known?.status ?: "pending_out"),
                    safetyNumber = f.str("safety_number", known?.safetyNumber ?: ""),
                    verifiedAt = f["verified_at"]?.jsonPrimitive?.doubleOrNull ?: known?.verifiedAt))
                // friend.accepted is emitted whatever status was synced.
                watch(peer); emit("friend.accepted", mapOf("pubkey" to peer))
            }
            "friend_del" -> { db.deleteFriend(peer); emit("friend.removed", mapOf("pubkey" to peer)) }
            "club", "club_del" -> clubs?.fromOwn(p)
        }
    }

    // --- отправка ---
    private fun aboutMe() = mapOf("display_name" to db.setting("display_name"),
        "nickname" to db.setting("nickname"), "box_pub" to me.boxPub)

    /** Внутреннее: личный пакет собеседнику. */
    internal fun sendPersonal(to: String, kind: String, fields: Map<String, Any?>,
                              entryId: String? = null) =
        sendDirect(to, kind, fields, entryId = entryId)

    /** Внутреннее: групповой конверт светлицы (sender keys). */
    internal fun sendGroup(conversation: String, recipients: List<String>,
                           envelope: ByteArray, id: String) {
        // Group entries carry a recipient list, which makes trySend fan them out instead of a
        // single put.
        db.enqueue(Outgoing(id, conversation, "club_g", envelope, recipients = recipients))
        trySend(id)
    }

    private fun sendDirect(to: String, type: String, fields: Map<String, Any?>,
                           entryId: String? = null, msgId: String? = null): String {
        // Uses the stored box key if present, otherwise derives it from the recipient's signing
        // key.
        val boxPub = db.friend(to)?.boxPub?.takeIf { it.isNotEmpty() } ?: Identity.boxPubOf(to, na)
        val payload = buildJsonObject {
            put("type", type); put("ts", now)
            // Every packet advertises RelayFiles.CAN under the key умеет.
            put("умеет", JsonArray(RelayFiles.CAN.map { JsonPrimitive(it) }))
            msgId?.let { put("id", it) }
            // Fields are added last, so a field named type, ts or id replaces the value set above.
            fields.forEach { (k, v) -> put(k, toJson(v)) }
        }
        // The outbox key is entryId, else msgId, else a new id. sendMessage passes msgId, so the
        // entry shares the message id and trySend can update that message's state.
        val key = entryId ?: msgId ?: newId()
        val cipher = Envelope.seal(me, boxPub, payload, na).toByteArray()
        db.enqueue(Outgoing(key, to, type, cipher))
        trySend(key)      // сразу, не ждать сборщика
        return key
    }

    fun sendMessage(to: String, text: String, kind: String = "text", replyTo: String? = null,
                    meta: JsonObject = buildJsonObject { }): String {
        val id = newId()
        // The message is stored as queued before sending, so it appears locally even if the relay
        // is unreachable.
        db.addMessage(Message(id, to, "out", kind, text, now, "queued", replyTo, meta))
        // batch is sent as JSON null.
        sendDirect(to, kind, mapOf("text" to text, "batch" to null, "reply_to" to replyTo,
            "meta" to meta), msgId = id)
        // Other devices receive an out copy, applied by applySync, so their history shows the
        // message too.
        sync("out", mapOf("peer" to to, "id" to id, "text" to text, "kind" to kind,
            "reply_to" to replyTo, "meta" to meta, "ts" to now))
        return id
    }

    fun inviteFriend(to: String) {
        // The box key is always derived here rather than read from a record; the safety number is
        // computed up front.
        db.saveFriend(Friend(to, Identity.boxPubOf(to, na), status = "pending_out",
            safetyNumber = me.safetyNumber(to)))
        watch(to)
        sendDirect(to, "contact_request", mapOf("display_name" to db.setting("display_name"),
            "nickname" to db.setting("nickname")))
        // Copies the new pending_out record to the user's other devices.
        shareFriend(to)
    }

    fun acceptFriend(who: String): Boolean {
        val f = db.friend(who) ?: return false
        // Only incoming pending requests can be accepted; any other state returns false with
        // nothing changed.
        if (f.status != "pending_in") return false
        db.saveFriend(f.copy(status = "accepted", verifiedAt = now))
        sendDirect(who, "contact_accept", aboutMe())
        watch(who); shareFriend(who)
        return true
    }

    /** Прочитал сам: сообщить своим устройствам и собеседнику. */
    fun markRead(peer: String) {
        val ids = db.markRead(peer)
        // When nothing was newly read, no sync and no receipt are sent.
        if (ids.isEmpty()) return
        sync("read", mapOf("peer" to peer))
        // The receipt carries the ids db.markRead returned, which the peer's handle marks as read.
        sendDirect(peer, "receipt", mapOf("ids" to ids))
    }

    private fun shareFriend(who: String) {
        // When the record is gone, the other devices are told to delete it instead.
        val f = db.friend(who) ?: return sync("friend_del", mapOf("peer" to who))
        sync("friend", mapOf("peer" to who, "fields" to mapOf(
            "box_pub" to f.boxPub, "display_name" to f.displayName, "nickname" to f.nickname,
            "status" to f.status, "safety_number" to f.safetyNumber, "verified_at" to f.verifiedAt)))
    }

    /** Письмо себе — на свои устройства. */
    fun toOwn(kind: String, fields: Map<String, Any?>): String =
        sendDirect(me.pub, kind, fields, entryId = "s${newId()}")

    /** Синхронка устройству — только когда их больше одного. */
    fun sync(op: String, fields: Map<String, Any?>) {
        // With a single device nothing is sent; deviceCount comes from refreshDevices.
        if (deviceCount < 2) return
        // Sync entries go to our own key with an s-prefixed id, so trySend never marks a message
        // sent for them.
        sendDirect(me.pub, "sync", mapOf("op" to op) + fields, entryId = "s${newId()}")
    }

    fun announceProfile(version: Int) {
        // Skipped silently without an open live socket; the ready handler announces the version
        // again.
        live?.send(buildJsonObject {
            put("op", "profile"); put("version", version) }.toString())
    }

    private fun watch(who: String) {
        // Skipped silently without an open live socket; the ready handler re-sends the full watch
        // list.
        live?.send(buildJsonObject {
            put("op", "watch"); put("keys", JsonArray(listOf(JsonPrimitive(who)))) }.toString())
    }

    // --- исходящая очередь ---
    /** true — письмо отпущено (осело/умерло). Сеть лежит → false, остаётся до flushOutbox. */
    fun trySend(id: String): Boolean {
        // The entry is looked up among up to 1000 queued entries regardless of due time; if it is
        // not found, it counts as released and true is returned.
        val o = db.dueOutbox(Double.MAX_VALUE, 1000).find { it.id == id } ?: return true
        val r = try {
            // Entries with recipients are fanned out, others are put to one peer; a thrown
            // exception reschedules the entry by backoff and returns false.
            o.recipients?.let { relay.fanout(it, o.id, o.payload) }
                ?: relay.put(o.peer, o.id, o.payload)
        } catch (e: Exception) {
            db.outboxRetry(id, now + backoff(o.attempts)); return false
        }
        when {
            r.ok -> {
                db.outboxDone(id)
                // Only plain direct messages have their state set to sent: peer not self, no dot
                // in the id, and a kind that is not a control packet.
                if (o.peer != me.pub && "." !in o.id &&
                    o.kind !in listOf("receipt", "contact_request", "contact_accept", "club_skey",
                                      "club_skey_req", "club_join", "club_leave")) {
                    db.setState(id, "sent")
                    emit("message.sent", mapOf("pubkey" to o.peer, "id" to id))
                } else if (o.kind == "club_g" && "." in o.id && !o.id.contains(".k")) {
                    // групповое письмо отправлено, когда в очереди не осталось ни одной его копии
                    // (копии ".k" не считаются)
                    val batch = o.id.substringBefore(".")
                    // The current entry was already removed by outboxDone, so only other copies
                    // keep the batch unsent. After abc.1 succeeds while abc.2 is queued, abc stays
                    // unsent.
                    val more = db.dueOutbox(Double.MAX_VALUE, 1000).any {
                        it.id == batch || it.id.startsWith("$batch.") }
                    if (!more) {
                        db.setState(batch, "sent")
                        emit("message.sent", mapOf("pubkey" to o.peer, "id" to batch))
                    }
                }
            }
            // A 507 is retried with backoff until attempts has reached 3, then fails like 400 and
            // 413.
            r.code == 400 || r.code == 413 || (r.code == 507 && o.attempts + 1 >= 4) -> {
                db.outboxDone(id)               // безнадёжно: отказ связной или переполнение после четырёх попыток
                db.setState(id, "failed")
                emit("message.failed", mapOf("pubkey" to o.peer, "id" to id, "reason" to r.error))
            }
            // A 403 also re-checks registration before rescheduling.
            r.code == 403 -> { notRegistered(r.error); db.outboxRetry(id, now + backoff(o.attempts)); return false }
            else -> { db.outboxRetry(id, now + backoff(o.attempts)); return false }
        }
        return true
    }

    // Without a peer, only entries due now are sent, up to 50. With a peer, up to 50 entries are
    // taken regardless of due time and then filtered, so that peer's entries beyond them wait for
    // a later flush.
    fun flushOutbox(peer: String? = null) =
        db.dueOutbox(if (peer != null) Double.MAX_VALUE else now, 50).forEach {
            if (peer == null || it.peer == peer) trySend(it.id)
        }

    // The retry delay in seconds doubles per attempt from 5 and is capped at 300: 0→5, 1→10, 3→40,
    // 5→160, 6 or more→320, capped to 300.
    private fun backoff(attempts: Int) = min(300.0, 5.0 * (1 shl minOf(attempts, 6)))
}
