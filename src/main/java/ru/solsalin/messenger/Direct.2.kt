package ru.solsalin.messenger

import android.content.Intent
import android.util.Log
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.VideoSink
import ru.solsalin.protocol.Message

object Direct {
    private lateinit var app: Lina
    private val rtc = Executors.newSingleThreadExecutor { Thread(it, "lina-webrtc") }
    private val links = ConcurrentHashMap<String, Link>()
    private val ownBusy = ConcurrentHashMap<String, Long>() // сами заняты, под устройство.
    @Volatile
    private var ice: List<PeerConnection.IceServer> = listOf()
    @Volatile
    private var iceAt = 0L
    private var micTrack: AudioTrack? = null
    private var noAnswer: TimerTask? = null
    private val timer = Timer(true)

    @Volatile
    private var callLink: Link? = null

    fun endCall(reason: String, notify: Boolean) {
        rtc.execute {
            val current = Calls.current ?: return@execute
            noAnswer?.cancel()
            noAnswer = null
            val link = callLink?.takeIf { it.peer == current.peer }
            callLink = null
            link?.removeCamera()
            stopCamera()
            Calls.remoteVideo?.removeSink(remoteFrames)
            Calls.remoteVideo = null
            link?.removeMic()
            if (notify && link != null) {
                link.signal(buildJsonObject {
                    put("type", JsonPrimitive("hangup"))
                })
            }
            // Only calls that reached "active" turn the service off.
            if (current.stage == "active") micService(false)
            Calls.current = null
            announceBusy()
            Calls.stopRing(app)
            Calls.cancelNotification(app)
            Calls.audioOff(app)
            // понятный текст причины для экрана звонка.
            Calls.lastEnd = mapOf(
                "offline" to "Друг не в сети.",
                "failed" to "Соединение не установилось.",
                "no-answer" to "Не ответили.",
                "busy" to "Занято — друг сейчас разговаривает. Можно написать ему в чат.",
            )[reason]
            log("звонок кончился: $reason")
        }
    }

    fun setMuted(m: Boolean) {
        rtc.execute {
            micTrack?.setEnabled(!m)
            Calls.muted = m
        }
    }

    internal fun micService(on: Boolean) = try {
        app.startService(
            Intent(app, LinaService::class.java)
                .setAction(if (on) "call_on" else "call_off"),
        )
    } catch (e: Exception) {
        log("служба: ${e.message}")
    }

    private fun watchAudio(peer: String) {
        timer.schedule(object : TimerTask() {
            override fun run() {
                // This task never touches the call. It only cancels itself, first checked 5 s in
                // and every 5 s after.
                if (Calls.current?.peer != peer || Calls.current?.stage != "active") cancel()
            }
        }, 5000, 5000)
    }

    fun onSignal(from: String, data: JsonObject, dev: String = "") {
        rtc.execute {
            try {
                when (data.str("type")) {
                    "hangup" -> {
                        val link = callLink
                        if (link == null || link.peer != from) return@execute
                        // This task is already on the rtc thread, so endCall runs after this task
                        // returns. A hangup is sent back only when the call link is not bound to a
                        // device.
                        endCall(
                            if (data.str("reason") == "busy") "busy" else "remote",
                            link.dev == null,
                        )
                    }

                    "elsewhere" -> {
                        val p = data.str("peer")
                        if (Calls.current?.peer == p && Calls.current?.stage == "ringing") {
                            endCall("elsewhere", false)
                        }
                    }

                    "error" ->
                        linksOf(from).forEach { it.handleSignal(data) }

                    "in-call" -> {
                        // Only "in-call" signals from our own account are accepted.
                        if (from != app.me?.pub) return@execute
                        // свои устройства в разговоре: помним с запасом на 150 с.
                        if ((data["on"] as? JsonPrimitive)?.booleanOrNull == true) {
                            // Stores an expiry time, for example now + 150_000 ms, keyed by the
                            // device ("" if not given).
                            ownBusy[dev] = System.currentTimeMillis() + 150_000
                        } else {
                            ownBusy.remove(dev)
                        }
                    }

                    else ->
                        linkFrom(from, dev, data.str("type")).handleSignal(data)
                }
            } catch (e: Exception) {
                log("сигнал не разобран: ${e.message}")
            }
        }
    }

    private fun key(peer: String, dev: String?) = "$peer~${dev ?: "*"}"
    private fun linksOf(peer: String) = links.values.filter { it.peer == peer }

    // сначала связь с открытым каналом, потом просто соединённая, иначе общая.
    private fun link(peer: String): Link {
        val list = linksOf(peer)
        list.find { it.dev != null && it.pc?.connectionState() ==
            PeerConnection.PeerConnectionState.CONNECTED && it.channel?.state() ==
            DataChannel.State.OPEN }?.let { return it }
        list.find { it.dev != null && it.pc?.connectionState() ==
            PeerConnection.PeerConnectionState.CONNECTED }?.let { return it }
        return links.getOrPut(key(peer, null)) { Link(peer, null) }
    }

    private fun newCallLink(peer: String): Link {
        // The old generic link is reset before a new one takes its key, so a new call never reuses
        // its state.
        links[key(peer, null)]?.resetNow()
        links.remove(key(peer, null))
        val link = Link(peer, null)
        links[key(peer, null)] = link
        return link
    }

    private fun linkFrom(peer: String, dev: String?, type: String): Link {
        val f = links[key(peer, dev)]
        val any = links[key(peer, null)]
        // общую связь привязываем к устройству, от которого пришёл сигнал.
        if (any != null && if (any === callLink) type == "call-accepted" else f == null) {
            f?.resetNow()
            links.remove(key(peer, dev))
            links.remove(key(peer, null))
            any.bindTo(dev)
            links[key(peer, dev)] = any
            return any
        }
        return f ?: Link(peer, dev).also { links[key(peer, dev)] = it }
    }

    // вежливая сторона определяется сравнением ключей своего и чужого устройства.
    private fun politeTo(peer: String, dev: String?): Boolean =
        "${app.me!!.pub}~${app.messenger?.relay?.devicePub ?: ""}" <
            "$peer~${dev ?: ""}"

    private fun log(text: String) = Log.i("lina-direct", text)

    /**
     * Seconds as a fraction, for example 1700000000.5.
     */
    private fun now() = System.currentTimeMillis() / 1000.0

    private fun newId() = UUID.randomUUID().toString().replace("-", "")

    // список ICE-серверов держим полтора часа.
    private fun iceServers(): List<PeerConnection.IceServer> {
        // 5_400_000 ms is 90 minutes. An empty result leaves iceAt unchanged, so the next call
        // fetches again.
        if (ice.isNotEmpty() && System.currentTimeMillis() - iceAt < 5_400_000) return ice
        val list = try {
            app.messenger?.signals?.iceServers() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        // Entries whose "urls" is neither a string nor an array are dropped.
        ice = list.mapNotNull { o ->
            val urls = when (val u = o["urls"]) {
                is JsonArray -> u.map { it.jsonPrimitive.content }
                is JsonPrimitive -> listOf(u.content)
                else -> return@mapNotNull null
            }
            PeerConnection.IceServer.builder(urls)
                .setUsername((o["username"] as? JsonPrimitive)?.content ?: "")
                .setPassword((o["credential"] as? JsonPrimitive)?.content ?: "")
                .createIceServer()
        }
        if (ice.isNotEmpty()) iceAt = System.currentTimeMillis()
        return ice
    }

    fun sendFile(
        peer: String,
        file: File,
        name: String,
        mime: String,
        kind: String,
        extra: Map<String, Any> = emptyMap(),
        onError: (String) -> Unit,
    ) {
        val db = app.db ?: return
        val fileId = newId()
        val messageId = newId()
        // Keys in extra override "file" and "size".
        val meta = mapOf("file" to name, "size" to file.length()) + extra
        val now = now()
        val data = JsonObject(meta.mapValues { jsonOf(it.value) })
        db.addMessage(Message(messageId, peer, "out", kind, "", now, "queued", data = data))
        db.sql.exec(
            "INSERT INTO files (id, message_id, peer, direction, name, mime, size, sha256, path, received, state, created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
            fileId, messageId, peer, "out", name, mime, file.length(), "",
            file.absolutePath, file.length(), "sending", now(),
        )
        app.post("message.sent", mapOf("pubkey" to peer, "id" to messageId))
        deliver(peer, fileId, onError)
    }

    private val remoteFrames = VideoSink { frame ->
        Calls.frameOf(frame.buffer)?.let(Calls.remoteFrame::emit)
    }
}
