package ru.solsalin.protocol

import java.util.Timer
import java.util.TimerTask
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.WebSocket

/**
 * WebSocket-соединение посредника на канале «signal» (сигналы звонков).
 * При обрыве переподключается с нарастающей паузой (2…30 с).
 */
class Signals(
    private val m: Messenger,
    private val relay: Relay,
    /** клуб-сигнал (поле gc) от участника общего клуба */
    private val onClub: (from: String, data: JsonObject) -> Unit = { _, _ -> },
    /** свой ekran-сигнал с другого нашего устройства */
    private val onScreen: (data: JsonObject, fromDev: String) -> Unit = { _, _ -> },
    private val onSignal: (from: String, data: JsonObject, fromDev: String) -> Unit,
) {
    // Set once the relay has taken the socket, cleared by its close callback or stop(); callers can
    // read it from any thread.
    @Volatile var connected = false
        private set
    private var ws: WebSocket? = null
    // Starts true so nothing connects until start(); stop() sets it back, which also keeps pending
    // reconnects from opening.
    @Volatile private var stopping = true
    private var backoff = 2L
    // Sockets opened so far; the callbacks of all but the newest (closed by stop(), or dropped by
    // open()) change nothing.
    @Volatile private var opened = 0
    /** Закреплённое устройство пира: pubkey → (устройство, время последнего сигнала). */
    private val pinned = HashMap<String, Pair<String, Double>>()
    // Daemon timer, so a pending reconnect never keeps the process alive.
    private val timer = Timer("lina-signal", true)

    // Seconds as a fraction, matching the 60 s pinning window below.
    private fun now(): Double = System.currentTimeMillis() / 1000.0

    fun start() {
        // A second start() while running does nothing.
        if (!stopping) return
        stopping = false
        open()
    }

    fun stop() {
        stopping = true
        // Code 1000 is a normal WebSocket closure; with ws cleared, send() returns false until the
        // next open.
        ws?.close(1000, "bye")
        ws = null
        connected = false
    }

    private fun open() {
        if (stopping) return
        // Drops any previous socket so only one connection is live at a time.
        ws?.cancel()
        val mine = ++opened
        ws = relay.open("signal", ::onEvent, onOpen = {
            if (mine == opened) {
                connected = true
                // Resets the pause so the next outage starts again at 2 s.
                backoff = 2
            }
        }) { _ ->
            if (mine == opened) {
                connected = false
                if (!stopping) {
                    // The pause is taken before doubling: 2, 4, 8, 16, 30, 30… seconds.
                    val wait = backoff
                    backoff = minOf(2 * backoff, 30)
                    timer.schedule(object : TimerTask() {
                        // Runs on the timer thread; open() checks stopping again, so a stop() before
                        // it fires cancels the reconnect.
                        override fun run() = open()
                    }, wait * 1000)
                }
            }
        }
    }

    private fun onEvent(e: JsonObject) {
        when (e.str("op")) {
            "signal" -> {
                val from = e.str("from")
                // Signal events whose data is not an object are dropped.
                val data = e["data"] as? JsonObject ?: return
                // сигналы с полем канала: принимаем только свой ekran-сигнал
                if (data["kanal"] != null) {
                    // Any other kanal value, or ekran from someone else, is dropped here.
                    if (data.str("kanal") == "ekran" && from == m.me.pub) {
                        onScreen(data, e.str("from_dev"))
                    }
                    return
                }
                // клуб-сигналы: вместо дружбы проверяем общее членство в клубе
                if (data["gc"] != null) {
                    // Club signals skip the friend check but are never taken from our own key.
                    if (from != m.me.pub && together(from, data.str("club"))) {
                        onClub(from, data)
                    }
                    return
                }
                if (from == m.me.pub) {
                    // от своих устройств принимаем только перечисленные типы
                    if (data.str("type") !in listOf("sdp", "ice", "need-channel", "error", "elsewhere", "in-call")) return
                } else {
                    // Unknown peers (null) and pending friendships are both rejected.
                    if (m.db.friend(from)?.status != "accepted") return
                }
                if (accept(from, e.str("from_dev"), data)) {
                    onSignal(from, data, e.str("from_dev"))
                }
            }
            "error" -> onSignal(
                e.str("peer"),
                buildJsonObject {
                    put("type", JsonPrimitive("error"))
                    put("reason", JsonPrimitive(e.str("reason")))
                },
                "",
            )
        }
    }

    /** клуб-сигнал принимаем только от участника клуба, в котором мы состоим */
    private fun together(peer: String, cid: String): Boolean {
        if (!cid.startsWith("club-")) return false
        val club = m.clubs?.club(cid) ?: return false
        return club.state == "member" && club.members.any { it.pubkey == peer }
    }

    /** Закрепляет устройство пира; answer с другого устройства в течение 60 с отклоняется */
    private fun accept(from: String, dev: String, data: JsonObject): Boolean {
        synchronized(pinned) {
            // Without a device id the signal is accepted and nothing is pinned.
            if (dev.isEmpty()) return true
            val type = data.str("type")
            val cur = pinned[from]
            // Pinned to A at t=100: an answer from B at t=130 is rejected, at t=161 accepted and
            // repinned. At exactly 60 s it is accepted but, not being strictly over 60, not
            // repinned unless its type repins.
            if (type == "answer" && cur != null && cur.first != dev && now() - cur.second < 60) {
                return false
            }
            // offer/answer/call-accepted, а также отсутствующее или устаревшее
            // закрепление переназначают устройство
            if (type in listOf("offer", "answer", "call-accepted") || cur == null || now() - cur.second > 60) {
                pinned[from] = dev to now()
            }
            return true
        }
    }

    fun send(peer: String, data: JsonObject, dev: String? = null): Boolean {
        // No socket means nothing is sent and false is returned.
        val socket = ws ?: return false
        val body = buildJsonObject {
            put("op", JsonPrimitive("signal"))
            put("to", JsonPrimitive(peer))
            put("data", data)
            // An explicit dev wins; club signals never carry to_dev.
            val toDev = dev ?: if (data["gc"] != null) "" else synchronized(pinned) {
                val cur = pinned[peer]
                if (data.str("type") in listOf("offer", "call")) {
                    // начало нового сеанса: сбрасываем закрепление
                    pinned.remove(peer)
                    null
                } else {
                    // адресуем закреплённому устройству; без закрепления to_dev не ставится
                    cur?.let { (d, _) -> pinned[peer] = d to now(); d }
                }
            }
            // An empty device id also omits to_dev.
            if (toDev != null && toDev.isNotEmpty()) put("to_dev", JsonPrimitive(toDev))
        }
        return socket.send(body.toString())
    }

    /** ICE-серверы от посредника (GET /turn) */
    fun iceServers(): List<JsonObject> {
        val r = relay.request("GET", "/turn")
        if (!r.ok) return emptyList()
        // A failed request or missing array gives an empty list; non-object entries are skipped.
        return (r.body["ice_servers"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
    }
}
