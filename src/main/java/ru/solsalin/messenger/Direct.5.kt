package ru.solsalin.messenger

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import livekit.org.webrtc.AudioSource
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoTrack

object Direct {
    /** Операции с PeerConnection ставятся в эту очередь. */
    private val rtc = Executors.newSingleThreadExecutor { r ->
        Thread(r, "direct-rtc").apply { isDaemon = true }
    }
    private lateinit var app: Lina
    private var factory: PeerConnectionFactory? = null

    /** Линк текущего звонка. */
    @Volatile
    private var callLink: Link? = null

    private var micSource: AudioSource? = null
    private var micTrack: AudioTrack? = null
    /** Приёмник кадров видео собеседника. */
    private val remoteFrames = VideoSink { frame -> Calls.remoteView?.onFrame(frame) }

    internal class Link(val peer: String, dev: String?) {
        /** Устройство собеседника, на которое идут сигналы. */
        @Volatile
        var dev: String? = dev
        /** Кто уступает при встречном звонке. */
        var polite = politeTo(peer, dev)

        /**
         * polite depends on the device, so it is recomputed whenever the target device changes.
         */
        fun bindTo(d: String) {
            dev = d
            polite = politeTo(peer, d)
        }
        /** Канал данных с собеседником и ожидание его готовности. */
        @Volatile
        var channel: DataChannel? = null
        var channelReady: CompletableFuture<DataChannel>? = null
        var pc: PeerConnection? = null
        val sending = ReentrantLock()
        var makingOffer = false
        var ignoreOffer = false
        /** Кандидаты ICE, которые ещё нельзя добавить. */
        val pendingIce = ArrayList<IceCandidate>()
        /** Ответ собеседника на запрос. */
        @Volatile
        var reply: CompletableFuture<JsonObject>? = null
        var incoming: Incoming? = null
        @Volatile
        var aborted = false
        // Свои потоки с этой стороны: камера и микрофон.
        // Звуковой вход один на все соединения.
        var camSender: RtpSender? = null
        var micSender: RtpSender? = null

        /** Добавляет камеру в этот линк, если её там ещё нет. */
        fun addCamera() {
            // ensurePc runs before the camSender check, so a failed or closed connection is
            // replaced before anything is added.
            val pc = ensurePc()
            if (camSender != null) return
            val track = startCamera()
            camSender = pc.addTrack(track, listOf("lina"))
        }

        /** Убирает камеру из этого линка, оставляет сам звонок. */
        fun removeCamera() {
            // Errors from removeTrack are ignored, so the sender is cleared and the camera stopped
            // even if the connection already failed.
            camSender?.let { sender -> try { pc?.removeTrack(sender) } catch (_: Exception) {} }
            camSender = null
            stopCamera()
        }

        /**
         * Добавляет микрофон в этот линк. Ставит раз — отключение
         * делается через removeMic, который гасит трек и источник.
         */
        fun addMic() {
            val pc = ensurePc()
            if (micSender != null) return
            val f = factory!!
            // The microphone source and track are shared by all links and created on first use.
            if (micTrack == null) {
                micSource = f.createAudioSource(MediaConstraints())
                micTrack = f.createAudioTrack("lina-mic", micSource)
            }
            micTrack!!.setEnabled(true)
            micSender = pc.addTrack(micTrack!!, listOf("lina"))
        }

        /** Убирает микрофон из этого линка и освобождает общий трек. */
        fun removeMic() {
            micSender?.let { sender -> try { pc?.removeTrack(sender) } catch (_: Exception) {} }
            micSender = null
            // This disposes the shared track and source, so the next addMic creates new ones.
            micTrack?.dispose()
            micTrack = null
            micSource?.dispose()
            micSource = null
        }

        /** Отправляет сигнальное сообщение звонка этому собеседнику. */
        fun signal(data: JsonObject) {
            app.messenger?.signals?.send(peer, data, dev.orEmpty())
        }

        /** Возвращает живое PeerConnection или создаёт новое вместо упавшего или закрытого. */
        fun ensurePc(): PeerConnection {
            // Any state other than FAILED or CLOSED, including DISCONNECTED, reuses the existing
            // connection.
            pc?.let { existing ->
                val state = existing.connectionState()
                if (state != PeerConnection.PeerConnectionState.FAILED
                    && state != PeerConnection.PeerConnectionState.CLOSED
                ) return existing
            }
            val config = PeerConnection.RTCConfiguration(iceServers()).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            }
            // WebRTC calls these observer methods on its own threads. Work that touches link or
            // call state is posted to rtc, so that state is changed from one thread only.
            val created = factory!!.createPeerConnection(config, object : PeerConnection.Observer {
                override fun onIceCandidate(c: IceCandidate) = signal(buildJsonObject {
                    put("type", "ice")
                    put("candidate", buildJsonObject {
                        put("candidate", c.sdp)
                        put("sdpMid", c.sdpMid)
                        put("sdpMLineIndex", c.sdpMLineIndex)
                    })
                })
                // Канал, открытый собеседником, привязываем на очереди rtc.
                override fun onDataChannel(dc: DataChannel) {
                    rtc.execute { bind(dc) }
                }
                override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
                    // Only the first 8 characters of the peer id go to the log.
                    log("соединение с ${peer.take(8)}: $s")
                    // Only FAILED ends the call. fail() releases anyone waiting on the channel or
                    // a reply, and the call ends only if this link is still the current call.
                    if (s == PeerConnection.PeerConnectionState.FAILED) {
                        rtc.execute {
                            fail("связь с другом не встала")
                            // Если это линк текущего звонка — звонок завершается.
                            if (callLink === this@Link) endCall("failed", false)
                        }
                    }
                }
                // Треки собеседника передаём в Calls на очереди rtc.
                override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {
                    // Audio tracks return here. Tracks that are neither audio nor video are
                    // ignored.
                    val audio = r.track() as? AudioTrack
                    if (audio != null) {
                        rtc.execute {
                            Calls.remoteAudio = audio
                            Calls.remoteAudioPeer = peer
                            // Громкость этого собеседника — из сохранённых настроек.
                            audio.setVolume(Volumes.current(peer))
                        }
                        return
                    }
                    val video = r.track() as? VideoTrack ?: return
                    rtc.execute {
                        // Приёмник кадров переносим со старого видеотрека на новый.
                        Calls.remoteVideo?.removeSink(remoteFrames)
                        video.addSink(remoteFrames)
                        Calls.remoteVideo = video
                    }
                }
                override fun onAddStream(s: MediaStream) {}
                override fun onRemoveStream(s: MediaStream) {}
                override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
                override fun onIceConnectionReceivingChange(b: Boolean) {}
                override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
                override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
                override fun onSignalingChange(s: PeerConnection.SignalingState) {}
                // Adding or removing a track raises this, so tracks added in addCamera and addMic
                // lead to a new offer here.
                override fun onRenegotiationNeeded() {
                    rtc.execute { negotiate() }
                }
            }) ?: throw IllegalStateException("WebRTC не поднялся")
            pc = created
            return created
        }

        /**
         * Принимает входящий звонок: занятому — отбой, иначе звонит
         * и, если окно скрыто, показывает уведомление.
         */
        fun incomingCall(data: JsonObject) {
            val current = Calls.current
            val busyByOther = current != null && current.peer != peer
            // With no call in progress, the call is still refused if ownBusyNow() reports busy.
            val busyBySelf = current == null && ownBusyNow()
            if (busyByOther || busyBySelf) {
                signal(buildJsonObject { put("type", "hangup"); put("reason", "busy") })
                return
            }
            // A repeated invite from the peer of an active call is dropped, so the call doesn't
            // ring again.
            if (current?.stage == "active") return
            callLink = this
            // Video is on only if "video" is the JSON boolean true. A missing, null or string
            // value means audio only.
            val wantVideo = (data["video"] as? JsonPrimitive)?.booleanOrNull == true
            Calls.current = Calls.Info(peer, "ringing", System.currentTimeMillis(), wantVideo)
            Calls.ring(app)
            if (!app.windowVisible) Calls.notifyIncoming(app, peer)
            log("входящий звонок от ${peer.take(8)}")
        }

        /**
         * channelReady is cleared so that a later wait gets a new future. reply is failed but
         * stays in place.
         */
        fun fail(reason: String) {
            channelReady?.completeExceptionally(IllegalStateException(reason))
            channelReady = null
            reply?.completeExceptionally(IllegalStateException(reason))
        }

        /**
         * This blocks the calling thread for up to 15 seconds. A timeout throws TimeoutException,
         * and an SDP error throws ExecutionException.
         */
        private fun create(offer: Boolean): SessionDescription {
            val f = CompletableFuture<SessionDescription>()
            val observer = object : SdpObserver {
                override fun onCreateSuccess(d: SessionDescription) { f.complete(d) }
                override fun onSetSuccess() {}
                override fun onCreateFailure(s: String) { f.completeExceptionally(IllegalStateException(s)) }
                override fun onSetFailure(s: String) { f.completeExceptionally(IllegalStateException(s)) }
            }
            // pc must already exist. Callers run ensurePc first.
            val pc = pc!!
            if (offer) pc.createOffer(observer, MediaConstraints())
            else pc.createAnswer(observer, MediaConstraints())
            return f.get(15, TimeUnit.SECONDS)
        }

        private fun set(local: Boolean, d: SessionDescription) {
            val f = CompletableFuture<Unit>()
            val observer = object : SdpObserver {
                override fun onSetSuccess() { f.complete(Unit) }
                override fun onCreateSuccess(d: SessionDescription) {}
                override fun onCreateFailure(s: String) { f.completeExceptionally(IllegalStateException(s)) }
                override fun onSetFailure(s: String) { f.completeExceptionally(IllegalStateException(s)) }
            }
            val pc = pc!!
            if (local) pc.setLocalDescription(observer, d)
            else pc.setRemoteDescription(observer, d)
            f.get(15, TimeUnit.SECONDS)
        }

        private fun sdpOut(d: SessionDescription) = signal(buildJsonObject {
            put("type", "sdp")
            put("sdp", buildJsonObject {
                // canonicalForm() gives the lowercase SDP type, for example "offer".
                put("type", d.type.canonicalForm())
                put("sdp", d.description)
            })
        })

        /** Предлагает собеседнику соединение: создаёт offer, ставит его локально и отправляет. */
        fun negotiate() {
            try {
                // makingOffer is set before any step that can throw, and finally resets it on both
                // success and failure.
                makingOffer = true
                ensurePc()
                val offer = create(true)
                set(true, offer)
                sdpOut(offer)
            } catch (e: Exception) {
                log("не смог предложить соединение: ${e.message}")
            } finally {
                makingOffer = false
            }
        }
    }
}
