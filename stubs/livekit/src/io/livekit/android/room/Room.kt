// Stand-in for LiveKit's Room (io.livekit.android.room): connects with no media; what happens in
// the room is what the stand-in is told through tellJoined / tellLeft / tellTrack / tell.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class Room(val context: Context, val options: RoomOptions) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED }

    @Volatile var state = State.DISCONNECTED
        private set
    var url: String? = null
        private set
    var token: String? = null
        private set

    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = flow.asSharedFlow()
    }

    val localParticipant = LocalParticipant(this)
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(remotes) { LinkedHashMap(remotes) }

    /** Takes the server's address and pass; no media server is reached. */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        if (!Regex("^(wss?|https?)://.+").matches(url)) throw IllegalArgumentException("bad room url: $url")
        if (token.isEmpty()) throw IllegalArgumentException("no room token")
        state = State.CONNECTING
        this.url = url; this.token = token
        // CONNECTED is set in the same call with no network step, so any well-formed url with a
        // non-empty token connects in this stub. The real client suspends until the server answers
        // and fails if none does.
        state = State.CONNECTED
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        synchronized(remotes) { remotes.clear() }
        flow.tryEmit(RoomEvent.Disconnected(this, null, DisconnectReason.CLIENT_INITIATED))
    }

    fun release() {
        disconnect()
        LiveKit.rooms.remove(this)
    }

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {
        viewRenderer.initialized = true
    }

    // ── what the stand-in is told ──

    fun tell(event: RoomEvent) { flow.tryEmit(event) }

    fun tellJoined(identity: String): RemoteParticipant {
        val p = RemoteParticipant(identity)
        synchronized(remotes) { remotes[Participant.Identity(identity)] = p }
        tell(RoomEvent.ParticipantConnected(this, p))
        return p
    }

    fun tellLeft(identity: String) {
        val p = synchronized(remotes) { remotes.remove(Participant.Identity(identity)) } ?: return
        tell(RoomEvent.ParticipantDisconnected(this, p))
    }

    fun tellTrack(identity: String, track: Track, source: Track.Source) {
        val p = synchronized(remotes) { remotes[Participant.Identity(identity)] } ?: tellJoined(identity)
        tell(RoomEvent.TrackSubscribed(this, track, TrackPublication(track, source), p))
    }
}
