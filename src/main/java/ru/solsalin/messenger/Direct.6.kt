package ru.solsalin.messenger

import java.io.ByteArrayOutputStream
import java.util.TimerTask
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.SessionDescription
import ru.solsalin.protocol.Envelope

object Direct {
    internal val rtc: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "lina-direct").apply { isDaemon = true } }
    private val io = Executors.newCachedThreadPool { Thread(it, "lina-asset").apply { isDaemon = true } }
    private lateinit var app: Lina
    private var noAnswer: TimerTask? = null
    @Volatile internal var callLink: Link? = null

    internal class Link(val peer: String) {
        val pendingIce = ArrayList<IceCandidate>()
        var assetOffer: JsonObject? = null

        @Volatile var channel: DataChannel? = null
        @Volatile var reply: CompletableFuture<JsonObject>? = null
        private var incoming: Incoming? = null
        var assetIn: ByteArrayOutputStream? = null
        var pc: PeerConnection? = null
        var micSender: RtpSender? = null
        var camSender: RtpSender? = null
        var makingOffer = false // шлём sdp-offer
        var ignoreOffer = false // входящий offer при столкновении отбрасываем
        var polite = false // при столкновении принимаем чужой offer (rollback собственного)
        @Volatile var aborted = false // собеседник прервал передачу файла
        // Ждёт открытия канала.
        var channelReady: CompletableFuture<DataChannel>? = null

        fun handleSignal(data: JsonObject) {
            when (str(data, "type")) {
                "call-accepted" -> {
                    val c = Calls.current ?: return
                    if (c.peer != peer || c.stage != "calling") return
                    noAnswer?.cancel()
                    noAnswer = null
                    // 1-to-1 call audio always starts after accept.
                    addMic()
                    Calls.current = c.copy(stage = "active", since = System.currentTimeMillis())
                    announceBusy()
                    micService(true)
                    watchAudio(peer)
                }
                "hangup" -> {
                    // Only the current call's link ends the call.
                    if (callLink !== this) return
                    endCall("remote", false)
                }
                "need-channel" -> {
                    if (channel?.state() == DataChannel.State.OPEN && callLink !== this) {
                        resetNow()
                    }
                    if (channel?.state() != DataChannel.State.OPEN) createChannel()
                }
                "elsewhere" -> {
                    val otherDevice = str(data, "peer")
                    if (Calls.current?.peer == otherDevice && Calls.current?.stage == "ringing") {
                        endCall("elsewhere", false)
                    }
                }
                "call" -> incomingCall(data)
                "error" -> if (str(data, "reason") == "peer_offline") {
                        fail("Друг не в сети.")
                        // Исходящий вызов этой связки, который ещё звонит, завершается.
                        if (callLink === this && Calls.current?.stage == "calling") endCall("offline", false)
                    }
                else -> {
                    var pc = ensurePc()
                    if (str(data, "type") == "ice") {
                        val cand = (data["candidate"] as? JsonObject ?: return)
                        val candidate = IceCandidate(
                            str(cand, "sdpMid"),
                            cand["sdpMLineIndex"]?.jsonPrimitive?.intOrNull ?: 0,
                            str(cand, "candidate"),
                        )
                        if (pc.remoteDescription == null) pendingIce.add(candidate)
                        else pc.addIceCandidate(candidate)
                        return
                    }
                    if (str(data, "type") != "sdp") return
                    val description = data["sdp"] as? JsonObject ?: return
                    val answer = SessionDescription.Type.fromCanonicalForm(str(description, "type"))
                    // Столкновение: offer пришёл, пока мы шлём свой или соединение не в стабильном состоянии.
                    val collision = answer == SessionDescription.Type.OFFER &&
                        (makingOffer || pc.signalingState() != PeerConnection.SignalingState.STABLE)
                    ignoreOffer = !polite && collision
                    log("sdp ${str(description, "type")} от ${peer.take(8)}: " +
                        "состояние ${pc.signalingState()}, столкновение $collision")
                    if (ignoreOffer) return
                    if (collision) {
                        set(true, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
                    }
                    try {
                        set(false, SessionDescription(answer, str(description, "sdp")))
                    } catch (e: Exception) {
                        if (answer != SessionDescription.Type.OFFER) throw e
                        // Offer не применился: пересобираем соединение с теми же дорожками и пробуем снова.
                        log("предложение не легло (${e.message}) — новое соединение")
                        val liveMic = micSender != null
                        val liveCam = camSender != null
                        resetNow()
                        pc = ensurePc()
                        if (liveMic) addMic()
                        if (liveCam) addCamera()
                        set(false, SessionDescription(answer, str(description, "sdp")))
                    }
                    pendingIce.forEach { pc.addIceCandidate(it) }
                    pendingIce.clear()
                    if (answer == SessionDescription.Type.OFFER) {
                        val response = create(false)
                        set(true, response)
                        sdpOut(response)
                    }
                }
            }
        }

        // --- DataChannel: открытие / связка / файлы ---

        /** Открыть канал (и при необходимости само соединение), ожидая до 25 секунд. */
        fun openChannel(): DataChannel {
            val open = channel
            if (open != null && open.state() == DataChannel.State.OPEN && pc?.connectionState() == PeerConnection.PeerConnectionState.CONNECTED) return open
            // Канал открыт, но соединение уже не связано: пересобираем.
            if (open != null && open.state() == DataChannel.State.OPEN) reset()
            val future = CompletableFuture<DataChannel>()
            rtc.execute {
                val current = channel
                if (current != null && current.state() == DataChannel.State.OPEN) {
                    future.complete(current)
                    return@execute
                }
                val waiter = channelReady
                if (waiter != null) {
                    waiter.whenComplete { ready, error ->
                        if (error != null) future.completeExceptionally(error)
                        else future.complete(ready)
                    }
                    return@execute
                }
                channelReady = future
                if (polite) signal(buildJsonObject { put("type", "need-channel") })
                else createChannel()
            }
            return try {
                future.get(25, TimeUnit.SECONDS)!!
            } catch (_: TimeoutException) {
                rtc.execute {
                    if (channelReady === future) channelReady = null
                    if (pc?.connectionState() != PeerConnection.PeerConnectionState.CONNECTED) resetNow()
                }
                throw IllegalStateException("Прямой канал не открылся за 25 секунд")
            } catch (e: ExecutionException) {
                throw e.cause ?: e
            }
        }

        /** Пересобрать соединение на потоке `rtc`, подождав до 5 секунд. */
        fun reset() {
            val closed = CompletableFuture<Unit>()
            rtc.execute {
                resetNow()
                closed.complete(Unit)
            }
            try {
                closed.get(5, TimeUnit.SECONDS)
            } catch (_: Exception) {}
        }

        fun resetNow() {
            micSender = null
            camSender = null
            try { channel?.close() } catch (_: Exception) {}
            try { pc?.close() } catch (_: Exception) {}
            channel = null; pc = null; pendingIce.clear()
            channelReady?.completeExceptionally(IllegalStateException("соединение пересобрано"))
            channelReady = null
        }

        fun createChannel() {
            val pc = ensurePc()
            val dc = pc.createDataChannel("files", DataChannel.Init().apply { ordered = true })
            bind(dc)
        }

        fun bind(dc: DataChannel) {
            channel = dc
            dc.registerObserver(object : DataChannel.Observer {
                override fun onStateChange() {
                    if (dc.state() == DataChannel.State.OPEN) {
                        channelReady?.complete(dc); channelReady = null
                    }
                }
                override fun onBufferedAmountChange(previous: Long) {}
                override fun onMessage(buffer: DataChannel.Buffer) {
                    val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                    onChannelMessage(buffer.binary, bytes, dc)
                }
            })
            // Канал уже открылся?
            if (dc.state() == DataChannel.State.OPEN) { channelReady?.complete(dc); channelReady = null }
        }

        // --- сообщения канала: текст (JSON) / бинарь (чанки) ---

        fun onChannelMessage(binary: Boolean, bytes: ByteArray, dc: DataChannel) {
            if (binary) {
                assetIn?.let { it.write(bytes); return }
                incoming?.let { it.out.write(bytes); it.received += bytes.size; return }
                return
            }
            val op = Envelope.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject
            when (str(op, "op")) {
                "profile-request" -> dc.sendText(manifest())
                "profile-manifest" -> onManifest(op, dc)
                "asset-request" -> {
                    // Only avatar requests are served.
                    if (str(op, "kind") != "avatar") return
                    io.execute { sendAvatar(dc) }
                }
                "asset-offer" -> {
                    assetOffer = op.takeIf { str(it, "kind") == "avatar" }
                    assetIn = assetOffer?.let { ByteArrayOutputStream() }
                }
                "asset-end" -> finishAsset()
                "file-offer" -> {
                    // Принимаем один файл за раз: второй оффер поверх идущего приёма
                    // отклоняем явно, с причиной.
                    if (incoming != null) {
                        dc.sendText(buildJsonObject { put("op", "file-error"); put("reason", "принимаю другой файл — «${incoming?.name}»; пришлите после него") })
                        return
                    }
                    try {
                        beginReceive(op, dc)
                    } catch (e: Exception) {
                        dropIncoming()
                        dc.sendText(buildJsonObject { put("op", "file-error"); put("reason", (e.message ?: "сбой").take(200)) })
                    }
                }
                "file-request" -> {
                    // Раздача файла тяжёлая (хэш и передача): уходим в IO-пул, чтобы не держать поток канала.
                    io.execute {
                        val id = str(op, "id")
                        serve(id, dc)
                    }
                }
                "file-end" -> finishReceive()
                "file-accept", "file-defer", "file-error" ->
                    reply?.complete(op)
                "file-abort" -> { dropIncoming(); aborted = true }
            }
        }

        /** Манифест своего профиля — ответ на `profile-request`. */
        private fun manifest(): JsonObject {
            return buildJsonObject {
                val db = app.db
                put("op", "profile-manifest")
                put("version", db?.setting("profile_version", "0")?.toIntOrNull() ?: 0)
                put("display_name", db?.setting("display_name") ?: "")
                val bytes = Avatars.ownBytes()
                put("avatar", bytes?.let { buildJsonObject { put("sha256", Avatars.sha256(it)); put("size", it.size) } } ?: JsonNull)
                put("voiceprint", JsonNull)
            }
        }
    }
}
