// Stand-in for LiveKit's participants (io.livekit.android.room.participant).
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

open class Participant(val identity: Identity?) {
    @JvmInline value class Identity(val value: String)
}

class RemoteParticipant(identity: Identity) : Participant(identity)

/** The phone in the room: microphone and camera are switches; the camera gives a track with no frames. */
class LocalParticipant(private val room: Room) : Participant(null) {
    @Volatile var isMicrophoneEnabled = false
        private set
    private val published = HashMap<Track.Source, TrackPublication>()

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        if (room.state != Room.State.CONNECTED) throw IllegalStateException("room not connected")
        isMicrophoneEnabled = enabled
        return true
    }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        if (room.state != Room.State.CONNECTED) throw IllegalStateException("room not connected")
        synchronized(published) {
            if (enabled) published.getOrPut(Track.Source.CAMERA) { TrackPublication(LocalVideoTrack("camera"), Track.Source.CAMERA) }
            else published.remove(Track.Source.CAMERA)
        }
        return true
    }

    fun getTrackPublication(source: Track.Source): TrackPublication? = synchronized(published) { published[source] }
}
