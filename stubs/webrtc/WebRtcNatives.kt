/*
 * Stand-in for the native WebRTC layer (liblkjingle_peerconnection_so), used by the test and start
 * runs only: that library is built for Android and cannot load on this machine. Robolectric
 * instruments livekit.org.webrtc (robolectric.properties: instrumentedPackages), so every native
 * method answers its default; the shadows below answer the few natives whose defaults would stop
 * the Java layer (null factory, null sender, zero handles) and keep the per-connection state the
 * code reads: the JSEP signaling states with SDP create/set callbacks, renegotiation, the
 * connection state, transceivers and data channels. No media flows and no ICE candidate is ever
 * gathered. Two connections of this process whose offer and answer went between them (each SDP
 * names its connection on the o= line) link once both are stable: both go CONNECTED, each gets
 * onAddTrack for the other's senders, data channels appear on the other side (onDataChannel), open,
 * and carry messages. A connection whose far side is not in this process stays CONNECTING and its
 * data channels never open; calls between phones signal for real over the relay and files take the
 * relay.
 */
package ru.solsalin.stubs.webrtc

import android.content.Context
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.RtpTransceiver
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
    /** receiver handle -> track handle (the far side's sender seen here) */
    val receiverTracks = ConcurrentHashMap<Long, Long>()

    class Pc(val id: Long, val observer: PeerConnection.Observer) {
        @Volatile var signaling = PeerConnection.SignalingState.STABLE
        @Volatile var connection = PeerConnection.PeerConnectionState.NEW
        @Volatile var local: SessionDescription? = null
        @Volatile var remote: SessionDescription? = null
        val senders = ConcurrentHashMap.newKeySet<Long>()
        val channels = ConcurrentHashMap.newKeySet<Long>()
        @Volatile var negotiationPending = false
        /** Media kinds ("audio" / "video") of transceivers added without a track (addTransceiver). */
        val transceivers = java.util.concurrent.CopyOnWriteArrayList<String>()
        /** The connection of this process at the far end, once linked. */
        @Volatile var peer: Pc? = null
        /** Senders already announced to the peer through onAddTrack. */
        val shown = ConcurrentHashMap.newKeySet<Long>()
    }

    class Channel(val label: String) {
        @Volatile var state = DataChannel.State.CONNECTING
        @Volatile var observer: DataChannel.Observer? = null
        /** The channel at the far end, once paired. */
        @Volatile var peer = 0L
    }

    /** The connection an SDP comes from: its o= line carries the connection's id. */
    private fun owner(d: SessionDescription?): Pc? = d?.description?.lineSequence()
        ?.firstOrNull { it.startsWith("o=") }?.split(" ")?.getOrNull(1)?.toLongOrNull()?.let { pcs[it] }

    /**
     * Called on the signaling thread when [p] becomes stable: if its remote description came from
     * a connection of this process whose remote description is [p]'s, both are linked.
     */
    fun link(p: Pc) {
        val q = owner(p.remote) ?: return
        if (q === p || owner(q.remote) !== p || q.local == null || q.signaling != PeerConnection.SignalingState.STABLE) return
        p.peer = q; q.peer = p
        for (a in listOf(p, q)) if (a.connection == PeerConnection.PeerConnectionState.CONNECTING) {
            a.connection = PeerConnection.PeerConnectionState.CONNECTED
            a.observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTED)
        }
        tracks(p, q); tracks(q, p); pair(p, q); pair(q, p)
    }

    /** [to] receives a track for each sender of [from] not yet shown. */
    private fun tracks(from: Pc, to: Pc) = from.senders.filter { from.shown.add(it) }.forEach {
        val track = handle().also { t -> kinds[t] = kinds[senderTracks[it]] ?: "audio" }
        val receiver = handle().also { r -> receiverTracks[r] = track }
        to.observer.onAddTrack(RtpReceiver(receiver), arrayOf<MediaStream>())
    }

    /** Each unpaired channel of [from] appears on [to], and both ends open. */
    fun pair(from: Pc, to: Pc) = from.channels.forEach {
        val mine = channels[it] ?: return@forEach
        if (mine.peer != 0L || mine.state == DataChannel.State.CLOSED) return@forEach
        val h = handle()
        val theirs = Channel(mine.label).also { c -> c.peer = it }
        channels[h] = theirs; mine.peer = h; to.channels.add(h)
        to.observer.onDataChannel(DataChannel(h))
        for (c in listOf(mine, theirs)) { c.state = DataChannel.State.OPEN; c.observer?.onStateChange() }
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
            WebRtcNatives.pcs[observer] = WebRtcNatives.Pc(observer, o)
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
        // Only the first channel adds the data section to the session; later ones of a linked
        // connection open at once.
        val first = p.channels.isEmpty()
        p.channels.add(h)
        if (first) negotiationNeeded(p) else p.peer?.let { q -> WebRtcNatives.signaling.execute { WebRtcNatives.pair(p, q) } }
        return DataChannel(h)
    }

    /** A transceiver with no track (the receive-only video of the computer screen). */
    @Implementation
    fun nativeAddTransceiverOfType(type: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit?): RtpTransceiver? {
        val p = pc ?: return null
        val h = WebRtcNatives.handle()
        p.transceivers.add(if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) "video" else "audio")
        negotiationNeeded(p)
        return ReflectionHelpers.callConstructor(RtpTransceiver::class.java,
            ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, h))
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
        append("v=0\r\no=- ${p.id} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        p.senders.forEach { append("m=${WebRtcNatives.kinds[WebRtcNatives.senderTracks[it]] ?: "audio"} 9 UDP/TLS/RTP/SAVPF 0\r\n") }
        p.transceivers.forEach { append("m=$it 9 UDP/TLS/RTP/SAVPF 0\r\na=recvonly\r\n") }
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
            // Transport would start here; it gets past CONNECTING only when linked in-process.
            val connecting = next == s && p.local != null && p.remote != null &&
                p.connection == PeerConnection.PeerConnectionState.NEW
            if (connecting) p.connection = PeerConnection.PeerConnectionState.CONNECTING
            observer.onSetSuccess()
            p.observer.onSignalingChange(next)
            if (connecting) p.observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTING)
            if (next == s && d.type != SessionDescription.Type.ROLLBACK) WebRtcNatives.link(p)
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
    closeChannel(c.peer)   // the far end closes too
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

    /** Delivers to the far end's observer; false while not open. */
    @Implementation
    fun nativeSend(data: ByteArray, binary: Boolean): Boolean {
        val c = WebRtcNatives.channels[h] ?: return false
        val far = WebRtcNatives.channels[c.peer] ?: return false
        if (c.state != DataChannel.State.OPEN) return false
        WebRtcNatives.signaling.execute { far.observer?.onMessage(DataChannel.Buffer(ByteBuffer.wrap(data), binary)) }
        return true
    }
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

@Implements(value = RtpReceiver::class, isInAndroidSdk = false)
class ShadowRtpReceiver {
    companion object {
        @JvmStatic @Implementation
        fun nativeGetTrack(receiver: Long): Long = WebRtcNatives.receiverTracks[receiver] ?: 0
    }
}

@Implements(value = MediaStreamTrack::class, isInAndroidSdk = false)
class ShadowMediaStreamTrack {
    companion object {
        @JvmStatic @Implementation
        fun nativeGetKind(track: Long): String = WebRtcNatives.kinds[track] ?: "audio"
    }
}
