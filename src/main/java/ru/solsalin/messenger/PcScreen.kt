/*
 * Shows a computer's screen on the phone as receive-only WebRTC video and sends mouse and keyboard
 * input back over a data channel. Offers, answers, ICE candidates and stop or refusal messages
 * travel as signals on the "ekran" channel, routed to onSignal once init has run. Session work
 * goes through rtc, so pc, channel, sid, dev and early are touched from one thread; timer tasks
 * hop back onto it before changing the session. The state string moves "зову" to "идёт" on the
 * first video track, and a failed live session loops through "возврат" retries for up to
 * VOZVRAT_MS.
 */
package ru.solsalin.messenger

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.VideoTrack

/**
 * Показ экрана ПК на телефоне через WebRTC.
 * Состояния: нет / зову / возврат / молчит / отказ / идёт.
 */
object PcScreen {
    /** Сколько пытаемся вернуться после разрыва. */
    private const val VOZVRAT_MS = 180_000L

    /**
     * One daemon thread runs every session task in order, so session fields need no locks as long
     * as they are changed only inside rtc.execute.
     */
    private val rtcRaw: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "lina-ekran").apply { isDaemon = true }
    }
    /**
     * Any exception from a task is logged and swallowed; if it happens while still calling
     * ("зову"), the session turns into "отказ" with a message, so the screen does not sit waiting
     * for the 20 s timeout.
     */
    private val rtc = object {
        fun execute(дело: () -> Unit) {
            rtcRaw.execute {
                try {
                    дело()
                } catch (e: Exception) {
                    Log.w("lina-ekran", "сбой сеанса экрана", e)
                    if (state == "зову") {
                        state = "отказ"
                        beda = "Не удалось связаться с компьютером."
                    }
                }
            }
        }
    }
    /**
     * Daemon timer for the wait, the 5 s retry delay and the input flush; its tasks must not
     * change session state except through rtc.
     */
    private val timer = Timer("lina-ekran-wait", true)

    var state by mutableStateOf("нет"); private set
    var beda by mutableStateOf(""); private set
    var video by mutableStateOf<VideoTrack?>(null); private set
    /** Режим мышки поверх видео. */
    var touchpad by mutableStateOf(false)
    var открыт by mutableStateOf(false)
    /** true — компьютер ждёт подтверждения человека. */
    var человек by mutableStateOf(false); private set
    /** Пропорции потока; обновляются только при заметной смене, не каждый кадр. */
    var aspect by mutableStateOf(16f / 9f); private set
    var notice by mutableStateOf(""); private set   // сообщения компьютера
    /**
     * Writes aspect on the main thread only when the ratio changes by more than 0.002: 1920x1080
     * gives 1.7778, equal to the 16/9 default, so nothing is posted, while 1280x1024 gives 1.25
     * and is posted.
     */
    fun frameSize(w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        val f = w.toFloat() / h
        if (kotlin.math.abs(f - aspect) > 0.002f) {
            main.post { aspect = f }   // без записи каждый кадр
        }
    }

    private val main = android.os.Handler(android.os.Looper.getMainLooper())
    private var pc: PeerConnection? = null
    private var channel: DataChannel? = null
    /**
     * Fresh 8-character id per attempt; answer, ice and zhdu signals carrying another sid are
     * ignored, which drops leftovers from an earlier attempt.
     */
    private var sid = ""
    private var dev = ""
    private var waiting: TimerTask? = null
    /**
     * Retry deadline in epoch milliseconds; 0 means no retry window is running, and the next
     * vozvrat starts a new one.
     */
    private var vozvratDo = 0L
    /**
     * First call sets the deadline VOZVRAT_MS ahead; each call schedules ask(dev, true) 5 s later.
     * Because that ask arms a 20 s wait whose expiry during "возврат" calls vozvrat again, a break
     * at t=0 leads to repeated attempts until about t=180 s, then stops and returns to "нет".
     */
    private fun vozvrat() {
        if (vozvratDo <= 0) vozvratDo = System.currentTimeMillis() + VOZVRAT_MS
        if (System.currentTimeMillis() > vozvratDo) {
            stopNow(false); state = "нет"; vozvratDo = 0L; return
        }
        state = "возврат"
        val dev0 = dev   // к тому же компьютеру
        timer.schedule(object : TimerTask() {
            override fun run() { rtc.execute {
                // A stop or a restored session changes state meanwhile, and this pending retry is
                // then dropped.
                if (state != "возврат") return@execute
                if (System.currentTimeMillis() > vozvratDo) { stopNow(false); state = "нет"; vozvratDo = 0L; return@execute }
                ask(dev0, true)   // снова, как прежде
            } }
        }, 5000)
    }
    /**
     * ICE candidates that arrive before the remote description is set; they are held here and
     * added once the answer has been applied.
     */
    private val early = mutableListOf<IceCandidate>()

    private val app get() = Lina.instance

    fun init() {
        // Does nothing if no messenger is open yet, in which case screen signals are not routed
        // here.
        app.messenger?.onScreenSignal = { d, from -> rtc.execute { onSignal(d, from) } }
    }

    /** Позвать экран с компьютера [pcDev] (открывает показ). */
    fun ask(pcDev: String, снова: Boolean = false) { rtc.execute { run locked@{
        // Tears down any previous connection and wait timer before a new sid is made, so old
        // callbacks find their signals ignored.
        stopNow(false)
        val msgr = app.messenger ?: return@locked
        Direct.init(app)
        dev = pcDev
        sid = UUID.randomUUID().toString().take(8)
        // A retry keeps "возврат" so the wait timer continues the retry loop instead of ending in
        // "молчит".
        state = if (снова) "возврат" else "зову"           // цикл уже идёт, не отрываемся
        beda = ""; человек = false; notice = ""
        if (!снова) vozvratDo = 0L                         // первый заход — отсчёт с нуля
        // ICE-серверы от сигнального сервера; при сбое — без них
        val own = try { msgr.signals.iceServers() } catch (e: Exception) { emptyList() }
        // urls may be a list or one string; any other shape skips that server.
        val ice = own.mapNotNull {
            val urls = it["urls"]
            when (urls) {
                is JsonArray -> PeerConnection.IceServer.builder(urls.map { u -> (u as JsonPrimitive).content })
                    .setUsername(it.str("username")).setPassword(it.str("credential")).createIceServer()
                is JsonPrimitive -> PeerConnection.IceServer.builder(listOf(urls.content))
                    .setUsername(it.str("username")).setPassword(it.str("credential")).createIceServer()
                else -> null
            }
        }
        // Unified Plan is what addTransceiver works with; continual gathering keeps producing
        // candidates, each sent out by onIceCandidate.
        val cfg = PeerConnection.RTCConfiguration(ice).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        val fac = Direct.pcFactory()
        val p = fac?.createPeerConnection(cfg, observer())
        // No factory or a failed creation ends the attempt as "отказ".
        if (p == null) { state = "отказ"; beda = "Не удалось начать видеосвязь."; return@locked }
        pc = p
        p.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
        // Unordered with no retransmits: a lost input message is not resent and later ones are not
        // held back behind it.
        val ch = p.createDataChannel("vvod", DataChannel.Init().apply { ordered = false; maxRetransmits = 0 })
        bind(ch)
        p.createOffer(object : Sdp() {
            override fun onCreateSuccess(d: SessionDescription) {
                p.setLocalDescription(Sdp(), d)
                send(buildJsonObject {
                    put("t", "offer"); put("sid", sid); put("imya", android.os.Build.MODEL ?: "телефон")
                    put("sdp", d.description)
                })
            }
        }, MediaConstraints())
        // If no video track arrives within 20 s while calling, the wait ends the attempt as
        // "молчит".
        ждать(20000)   // ждём ответа компьютера
    } } }

    /**
     * Таймер ожидания: «зову» без ответа — «молчит», «возврат» — ещё круг.
     */
    private fun ждать(мс: Long) {
        // Only one wait is armed at a time; zhdu replaces the 20 s wait with a 180 s one through
        // this cancel.
        waiting?.cancel()
        val t = object : TimerTask() {
            override fun run() { rtc.execute {
                if (state == "зову") { stopNow(false); state = "молчит" }
                else if (state == "возврат") vozvrat()   // продолжаем круг, не разрыв
            } }
        }
        timer.schedule(t, мс)
        waiting = t
    }

    /** Погасить и сообщить компьютеру. */
    fun stop() { rtc.execute { vozvratDo = 0L; stopNow(true); state = "нет" } }

    private fun stopNow(tell: Boolean) {
        waiting?.cancel(); waiting = null
        // Only stop() asks to notify the computer, using the current sid before the session is
        // cleared.
        if (tell && pc != null) send(buildJsonObject { put("t", "konec"); put("sid", sid) })
        video = null
        early.clear()
        try { channel?.close() } catch (_: Exception) {}
        try { pc?.close() } catch (_: Exception) {}
        channel = null; pc = null
    }

    /**
     * Silently does nothing when no account, messenger or signals are available; the fields are
     * merged under kanal "ekran" and addressed to dev.
     */
    private fun send(data: JsonObject) {
        val e = app.me ?: return
        val d = e.pub ?: return
        val m = app.messenger ?: return
        val s = m.signals ?: return
        val payload = buildJsonObject {
            put("kanal", "ekran")
            data.forEach { (k, v) -> put(k, v) }
        }
        s.send(d, payload, dev)
    }

    /** Сигнал экрана от ПК. */
    private fun onSignal(d: JsonObject, from: String) { when (d.str("t")) {
        "answer" -> {
            if (d.str("sid") != sid) return
            val p = pc ?: return
            p.setRemoteDescription(object : Sdp() {
                override fun onSetSuccess() {
                    // onSetSuccess is called on a WebRTC thread, so the held candidates are
                    // flushed through rtc to avoid racing the ice handler over early.
                    rtc.execute { early.forEach { p.addIceCandidate(it) }; early.clear() }
                }
            }, SessionDescription(SessionDescription.Type.ANSWER, d.str("sdp")))
        }
        "ice" -> {
            if (d.str("sid") != sid) return
            // A missing or non-numeric sdpMLineIndex falls back to 0.
            val c = (d["cand"] as? JsonObject) ?: return
            val ice = IceCandidate(c.str("sdpMid"),
                (c["sdpMLineIndex"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
                c.str("candidate"))
            val p = pc ?: return
            if (p.remoteDescription != null) p.addIceCandidate(ice) else early.add(ice)
        }
        "konec" -> {
            vozvratDo = 0L   // компьютер сам погасил — каждый новый вход с нуля
            stopNow(false); state = "отказ"; beda = "На компьютере отключили показ экрана."
        }
        "zhdu" -> {   // компьютер ждёт подтверждения человека
            // Only counts while still calling with the current sid; a late zhdu after video
            // started is ignored.
            if (d.str("sid") != sid || state != "зову") return
            человек = true
            ждать(180_000)   // ждёт человека — ждём дольше
        }
        "otkaz" -> {
            // A refusal clears the retry window so a later ask starts its count fresh; a blank
            // reason gets the default text.
            waiting?.cancel(); stopNow(false); vozvratDo = 0L
            state = "отказ"; beda = d.str("pochemu").ifBlank { "На компьютере не разрешили показ экрана." }
        }
    } }

    private fun observer(): PeerConnection.Observer = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            // Called on a WebRTC thread and sends directly, reading sid without going through rtc.
            send(buildJsonObject {
                put("t", "ice"); put("sid", sid)
                put("cand", buildJsonObject {
                    put("candidate", c.sdp); put("sdpMid", c.sdpMid); put("sdpMLineIndex", c.sdpMLineIndex)
                })
            })
        }
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
            // Only a video track counts as success; it cancels the wait so the timeout cannot turn
            // a live session into "молчит".
            rtc.execute { (receiver.track() as? VideoTrack)?.let {
                waiting?.cancel(); waiting = null
                video = it; state = "идёт"; vozvratDo = 0L   // вышли на живую связь — круг сброшен
            } }
        }
        override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
            rtc.execute {
                // A failure before video arrives is left to the wait timer; only a live session
                // ("идёт") enters the retry loop.
                if (s == PeerConnection.PeerConnectionState.FAILED && state == "идёт")
                    vozvrat()   // разорвалось посреди — вернёмся
                if (s == PeerConnection.PeerConnectionState.CLOSED && state == "идёт")
                    { stopNow(false); state = "нет" }        // сам погас — чисто
            }
        }
        // A channel opened by the computer replaces the local one as the target for input and
        // notices.
        override fun onDataChannel(dc: DataChannel) { rtc.execute { bind(dc) } }
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
        override fun onRemoveStream(s: MediaStream) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddStream(s: MediaStream) {}
    }

    private fun bind(dc: DataChannel) {
        channel = dc
        dc.registerObserver(object : DataChannel.Observer {
            override fun onMessage(b: DataChannel.Buffer) {
                // Copies the remaining bytes out of the buffer; anything that is not a JSON object
                // is dropped, and only "beda" messages are used, cut to 300 characters and set on
                // the main thread.
                val bytes = ByteArray(b.data.remaining()); b.data.get(bytes)
                val obj = (try { Json.parseToJsonElement(String(bytes)) } catch (_: Exception) { null })
                    as? JsonObject ?: return
                if (obj.str("t") == "beda") main.post { notice = obj.str("s").take(300) }
            }
            override fun onBufferedAmountChange(p: Long) {}
            override fun onStateChange() {}
        })
    }

    /** События ввода копим и шлём пачкой раз в 25 мс. */
    private val batch = mutableListOf<JsonObject>()
    private var flusher: TimerTask? = null
    /**
     * The first event in an empty batch schedules one flush; later events join it, so move, move
     * and click within the window go out as one message with three events.
     */
    private fun put(e: JsonObject) {
        synchronized(batch) {
            batch.add(e)
            if (flusher == null) {
                val t = object : TimerTask() { override fun run() { flush() } }
                timer.schedule(t, 25)
                flusher = t
            }
        }
    }
    private fun flush() {
        val list: List<JsonObject>
        // The batch is swapped out and flusher cleared under the lock, so the next put schedules a
        // new flush while sending happens outside the lock.
        synchronized(batch) { flusher = null; if (batch.isEmpty()) return; list = batch.toList(); batch.clear() }
        val ch = channel ?: return
        // With no channel, or one not yet open, this batch is discarded rather than kept.
        if (ch.state() != DataChannel.State.OPEN) return
        val msg = buildJsonObject { put("events", buildJsonArray { list.forEach { add(it) } }) }
        try {
            val bytes = msg.toString().toByteArray()
            // false marks a text message carrying the JSON string.
            ch.send(DataChannel.Buffer(java.nio.ByteBuffer.wrap(bytes), false))
        } catch (_: Exception) {}
    }

    // ── пульт: управление компьютером ──
    fun move(dx: Int, dy: Int) = put(buildJsonObject { put("t", "move"); put("dx", dx); put("dy", dy) })
    fun at(x: Float, y: Float) = put(buildJsonObject { put("t", "abs"); put("x", x); put("y", y) })
    fun click(button: String = "left") = put(buildJsonObject { put("t", "click"); put("b", button) })
    /**
     * Separate down and up events let the computer hold a button, for example for dragging.
     */
    fun button(button: String, down: Boolean) = put(buildJsonObject { put("t", if (down) "down" else "up"); put("b", button) })
    fun scroll(dx: Int, dy: Int) = put(buildJsonObject { put("t", "scroll"); put("dx", dx); put("dy", dy) })
    fun text(s: String) = put(buildJsonObject { put("t", "text"); put("s", s) })
    fun key(k: String) = put(buildJsonObject { put("t", "key"); put("k", k) })
}
