/*
 * Stand-in for the native WebRTC layer (liblkjingle_peerconnection_so), used by the test and start
 * runs only: that library is built for Android and cannot load on this machine. Robolectric
 * instruments livekit.org.webrtc (robolectric.properties: instrumentedPackages), so every native
 * method answers its default; the shadows below answer the few natives whose defaults would stop
 * the Java layer (null factory, null sender, zero handles) and keep the per-connection state the
 * code reads: the JSEP signaling states with SDP create/set callbacks, renegotiation, the
 * connection state, and data channels. No media flows and no ICE candidate is ever gathered, so a
 * connection stays CONNECTING and a data channel never opens; calls signal for real over the relay
 * and files take the relay.
 */
package ru.solsalin.stubs.webrtc

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.SSLCertificateVerifier
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.VideoDecoderFactory
import livekit.org.webrtc.VideoEncoderFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/** Handles and state of the stand-in's native objects. */
object WebRtcNatives {
    private val next = AtomicLong(1000)
    fun handle(): Long = next.incrementAndGet()

    /** Callbacks come from one thread, as from WebRTC's signaling thread. */
    val signaling = Executors.newSingleThreadExecutor { Thread(it, "webrtc-standin").apply { isDaemon = true } }

    val observers = ConcurrentHashMap<Long, PeerConnection.Observer>()
    val pcs = ConcurrentHashMap<Long, Pc>()
    /** track handle -> "audio" / "video" */
    val kinds = ConcurrentHashMap<Long, String>()
    /** sender handle -> track handle */
    val senderTracks = ConcurrentHashMap<Long, Long>()
    val channels = ConcurrentHashMap<Long, Channel>()

    class Pc(val observer: PeerConnection.Observer) {
        @Volatile var signaling = PeerConnection.SignalingState.STABLE
        @Volatile var connection = PeerConnection.PeerConnectionState.NEW
        @Volatile var local: SessionDescription? = null
        @Volatile var remote: SessionDescription? = null
        val senders = ConcurrentHashMap.newKeySet<Long>()
        val channels = ConcurrentHashMap.newKeySet<Long>()
        @Volatile var negotiationPending = false
    }

    class Channel(val label: String) {
        @Volatile var state = DataChannel.State.CONNECTING
        @Volatile var observer: DataChannel.Observer? = null
    }
}

@Implements(value = PeerConnectionFactory::class, isInAndroidSdk = false)
class ShadowPeerConnectionFactory {
    companion object {
        @JvmStatic @Implementation
        fun nativeCreatePeerConnectionFactory(
            context: Context?, options: PeerConnectionFactory.Options?, adm: Long, audioEncoders: Long,
            audioDecoders: Long, videoEncoders: VideoEncoderFactory?, videoDecoders: VideoDecoderFactory?,
            audioProcessing: Long, fec: Long, networkController: Long, networkPredictor: Long, neteq: Long,
        ): PeerConnectionFactory = ReflectionHelpers.callConstructor(
            PeerConnectionFactory::class.java,
            ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, WebRtcNatives.handle()),
        )

        /** The connection takes the observer's handle, so its shadow finds the observer. */
        @JvmStatic @Implementation
        fun nativeCreatePeerConnection(
            factory: Long, config: PeerConnection.RTCConfiguration?, constraints: MediaConstraints?,
            observer: Long, verifier: SSLCertificateVerifier?,
        ): Long {
            val o = WebRtcNatives.observers.remove(observer) ?: return 0
            WebRtcNatives.pcs[observer] = WebRtcNatives.Pc(o)
            return observer
        }

        @JvmStatic @Implementation
        fun nativeCreateAudioSource(factory: Long, constraints: MediaConstraints?): Long = WebRtcNatives.handle()

        @JvmStatic @Implementation
        fun nativeCreateVideoSource(factory: Long, screencast: Boolean, alignTimestamps: Boolean): Long = WebRtcNatives.handle()

        @JvmStatic @Implementation
        fun nativeCreateAudioTrack(factory: Long, id: String?, source: Long): Long =
            WebRtcNatives.handle().also { WebRtcNatives.kinds[it] = "audio" }

        @JvmStatic @Implementation
        fun nativeCreateVideoTrack(factory: Long, id: String?, source: Long): Long =
            WebRtcNatives.handle().also { WebRtcNatives.kinds[it] = "video" }
    }
}

@Implements(value = PeerConnection::class, isInAndroidSdk = false)
class ShadowPeerConnection {
    @RealObject lateinit var real: PeerConnection

    private val pc: WebRtcNatives.Pc?
        get() = WebRtcNatives.pcs[ReflectionHelpers.getField<Long>(real, "nativePeerConnection")]

    companion object {
        @JvmStatic @Implementation
        fun nativeCreatePeerConnectionObserver(observer: PeerConnection.Observer): Long =
            WebRtcNatives.handle().also { WebRtcNatives.observers[it] = observer }
    }

    @Implementation
    fun nativeSignalingState(): PeerConnection.SignalingState = pc?.signaling ?: PeerConnection.SignalingState.CLOSED

    @Implementation
    fun nativeConnectionState(): PeerConnection.PeerConnectionState = pc?.connection ?: PeerConnection.PeerConnectionState.CLOSED

    @Implementation
    fun nativeGetLocalDescription(): SessionDescription? = pc?.local

    @Implementation
    fun nativeGetRemoteDescription(): SessionDescription? = pc?.remote

    @Implementation
    fun nativeCreateOffer(observer: SdpObserver, constraints: MediaConstraints?) = create(observer, SessionDescription.Type.OFFER)

    @Implementation
    fun nativeCreateAnswer(observer: SdpObserver, constraints: MediaConstraints?) = create(observer, SessionDescription.Type.ANSWER)

    @Implementation
    fun nativeSetLocalDescription(observer: SdpObserver, d: SessionDescription) = set(observer, d, true)

    @Implementation
    fun nativeSetRemoteDescription(observer: SdpObserver, d: SessionDescription) = set(observer, d, false)

    @Implementation
    fun nativeAddTrack(track: Long, streamIds: List<String>?): RtpSender? {
        val p = pc ?: return null
        val sender = WebRtcNatives.handle()
        WebRtcNatives.senderTracks[sender] = track
        p.senders.add(sender)
        negotiationNeeded(p)
        return RtpSender(sender)
    }

    @Implementation
    fun nativeRemoveTrack(sender: Long): Boolean {
        val p = pc ?: return false
        if (!p.senders.remove(sender)) return false
        negotiationNeeded(p)
        return true
    }

    @Implementation
    fun nativeCreateDataChannel(label: String, init: DataChannel.Init?): DataChannel? {
        val p = pc ?: return null
        val h = WebRtcNatives.handle()
        WebRtcNatives.channels[h] = WebRtcNatives.Channel(label)
        // Only the first channel adds the data section to the session.
        if (p.channels.isEmpty()) negotiationNeeded(p)
        p.channels.add(h)
        return DataChannel(h)
    }

    @Implementation
    fun nativeClose() {
        val p = pc ?: return
        if (p.signaling == PeerConnection.SignalingState.CLOSED) return
        p.signaling = PeerConnection.SignalingState.CLOSED
        p.connection = PeerConnection.PeerConnectionState.CLOSED
        p.channels.forEach { closeChannel(it) }
        WebRtcNatives.signaling.execute {
            p.observer.onSignalingChange(PeerConnection.SignalingState.CLOSED)
            p.observer.onConnectionChange(PeerConnection.PeerConnectionState.CLOSED)
        }
    }

    private fun negotiationNeeded(p: WebRtcNatives.Pc) {
        if (p.signaling != PeerConnection.SignalingState.STABLE) { p.negotiationPending = true; return }
        WebRtcNatives.signaling.execute { p.observer.onRenegotiationNeeded() }
    }

    /** An SDP that lists this side's sections: one per track and one for data. */
    private fun sdp(p: WebRtcNatives.Pc): String = buildString {
        append("v=0\r\no=- ${System.identityHashCode(p)} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        p.senders.forEach { append("m=${WebRtcNatives.kinds[WebRtcNatives.senderTracks[it]] ?: "audio"} 9 UDP/TLS/RTP/SAVPF 0\r\n") }
        if (p.channels.isNotEmpty()) append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n")
    }

    private fun create(observer: SdpObserver, type: SessionDescription.Type) {
        val p = pc
        WebRtcNatives.signaling.execute {
            when {
                p == null || p.signaling == PeerConnection.SignalingState.CLOSED ->
                    observer.onCreateFailure("PeerConnection is closed.")
                type == SessionDescription.Type.ANSWER && p.signaling != PeerConnection.SignalingState.HAVE_REMOTE_OFFER ->
                    observer.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer.")
                else -> observer.onCreateSuccess(SessionDescription(type, sdp(p)))
            }
        }
    }

    /** JSEP transitions; a description in the wrong state fails as the native layer does. */
    private fun set(observer: SdpObserver, d: SessionDescription, local: Boolean) {
        val p = pc
        WebRtcNatives.signaling.execute {
            if (p == null) { observer.onSetFailure("PeerConnection is closed."); return@execute }
            val s = PeerConnection.SignalingState.STABLE
            val next = when (d.type) {
                SessionDescription.Type.OFFER -> if (p.signaling == s)
                    if (local) PeerConnection.SignalingState.HAVE_LOCAL_OFFER else PeerConnection.SignalingState.HAVE_REMOTE_OFFER
                    else null
                SessionDescription.Type.ANSWER -> if (p.signaling ==
                    (if (local) PeerConnection.SignalingState.HAVE_REMOTE_OFFER else PeerConnection.SignalingState.HAVE_LOCAL_OFFER)) s else null
                SessionDescription.Type.ROLLBACK -> if (p.signaling != PeerConnection.SignalingState.CLOSED) s else null
                else -> null
            }
            if (next == null) {
                observer.onSetFailure("Called in wrong state: ${p.signaling}")
                return@execute
            }
            if (d.type != SessionDescription.Type.ROLLBACK) { if (local) p.local = d else p.remote = d }
            p.signaling = next
            // Transport would start here; with no candidates it never leaves CONNECTING.
            val connecting = next == s && p.local != null && p.remote != null &&
                p.connection == PeerConnection.PeerConnectionState.NEW
            if (connecting) p.connection = PeerConnection.PeerConnectionState.CONNECTING
            observer.onSetSuccess()
            p.observer.onSignalingChange(next)
            if (connecting) p.observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTING)
            if (next == s && p.negotiationPending) {
                p.negotiationPending = false
                p.observer.onRenegotiationNeeded()
            }
        }
    }
}

internal fun closeChannel(h: Long) {
    val c = WebRtcNatives.channels[h] ?: return
    if (c.state == DataChannel.State.CLOSED) return
    c.state = DataChannel.State.CLOSED
    WebRtcNatives.signaling.execute { c.observer?.onStateChange() }
}

@Implements(value = DataChannel::class, isInAndroidSdk = false)
class ShadowDataChannel {
    @RealObject lateinit var real: DataChannel

    private val h: Long get() = ReflectionHelpers.getField(real, "nativeDataChannel")

    @Implementation
    fun nativeRegisterObserver(observer: DataChannel.Observer): Long {
        WebRtcNatives.channels[h]?.observer = observer
        return h
    }

    @Implementation
    fun nativeUnregisterObserver(observer: Long) { WebRtcNatives.channels[h]?.observer = null }

    @Implementation
    fun nativeLabel(): String = WebRtcNatives.channels[h]?.label ?: ""

    @Implementation
    fun nativeState(): DataChannel.State = WebRtcNatives.channels[h]?.state ?: DataChannel.State.CLOSED

    @Implementation
    fun nativeClose() = closeChannel(h)
}

@Implements(value = RtpSender::class, isInAndroidSdk = false)
class ShadowRtpSender {
    companion object {
        @JvmStatic @Implementation
        fun nativeGetTrack(sender: Long): Long = WebRtcNatives.senderTracks[sender] ?: 0

        @JvmStatic @Implementation
        fun nativeGetMediaType(sender: Long): String =
            WebRtcNatives.kinds[WebRtcNatives.senderTracks[sender]] ?: "audio"
    }
}

@Implements(value = MediaStreamTrack::class, isInAndroidSdk = false)
class ShadowMediaStreamTrack {
    companion object {
        @JvmStatic @Implementation
        fun nativeGetKind(track: Long): String = WebRtcNatives.kinds[track] ?: "audio"
    }
}
