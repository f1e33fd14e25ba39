// Part of the computer stand-in (stubs/pc): answers the phone's screen offers ("ekran" signals:
// offer / ice / konec) through the WebRTC stand-in, sends its screen as a video track, and keeps
// the input events that come over the phone's "vvod" data channel.
package ru.solsalin.stubs.pc

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription

class PcScreenAnswer(private val pc: PcStandIn) {
    /** Фабрика соединений стенда WebRTC (WebRTC уже поднят в этом процессе). */
    private val factory by lazy { PeerConnectionFactory.builder().createPeerConnectionFactory() }
    /** false — компьютер не разрешает показ (ответ otkaz). */
    @Volatile var allowed = true
    /** События ввода, пришедшие с телефона. */
    val events = CopyOnWriteArrayList<JsonObject>()
    @Volatile var sid = ""
        private set
    private var conn: PeerConnection? = null
    private var dev = ""

    fun onSignal(d: JsonObject, fromDev: String) {
        when (PcStandIn.str(d, "t")) {
            "offer" -> offer(d, fromDev)
            "ice" -> if (PcStandIn.str(d, "sid") == sid) {
                val c = d["cand"] as? JsonObject ?: return
                conn?.addIceCandidate(IceCandidate(PcStandIn.str(c, "sdpMid"),
                    PcStandIn.str(c, "sdpMLineIndex").toIntOrNull() ?: 0, PcStandIn.str(c, "candidate")))
            }
            "konec" -> if (PcStandIn.str(d, "sid") == sid) stop()
        }
    }

    private fun offer(d: JsonObject, fromDev: String) {
        stop()
        sid = PcStandIn.str(d, "sid"); dev = fromDev
        if (!allowed) {
            pc.sendSignal(dev, buildJsonObject { put("t", "otkaz"); put("sid", sid); put("pochemu", "На компьютере показ экрана выключен.") })
            return
        }
        val f = factory
        val p = f.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer()) ?: return
        conn = p
        val source = f.createVideoSource(true)
        p.addTrack(f.createVideoTrack("ekran", source), listOf("ekran"))
        val sidNow = sid
        p.setRemoteDescription(object : Quiet() {
            override fun onSetSuccess() {
                p.createAnswer(object : Quiet() {
                    override fun onCreateSuccess(a: SessionDescription) {
                        p.setLocalDescription(Quiet(), a)
                        pc.sendSignal(dev, buildJsonObject { put("t", "answer"); put("sid", sidNow); put("sdp", a.description) })
                    }
                }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, PcStandIn.str(d, "sdp")))
    }

    fun stop() {
        try { conn?.close() } catch (_: Exception) {}
        conn = null
    }

    private fun observer() = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            pc.sendSignal(dev, buildJsonObject {
                put("t", "ice"); put("sid", sid)
                put("cand", buildJsonObject { put("candidate", c.sdp); put("sdpMid", c.sdpMid); put("sdpMLineIndex", c.sdpMLineIndex) })
            })
        }
        override fun onDataChannel(dc: DataChannel) {
            dc.registerObserver(object : DataChannel.Observer {
                override fun onMessage(b: DataChannel.Buffer) {
                    val bytes = ByteArray(b.data.remaining()); b.data.get(bytes)
                    val o = try { Json.parseToJsonElement(String(bytes)) as? JsonObject } catch (_: Exception) { null } ?: return
                    (o["events"] as? JsonArray)?.forEach { (it as? JsonObject)?.let(events::add) }
                }
                override fun onBufferedAmountChange(p: Long) {}
                override fun onStateChange() {}
            })
        }
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
        override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {}
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
        override fun onRemoveStream(s: MediaStream) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddStream(s: MediaStream) {}
    }

    private open class Quiet : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String?) {}
        override fun onSetFailure(e: String?) {}
    }
}
