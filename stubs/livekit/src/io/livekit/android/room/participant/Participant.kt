// Stand-in for LiveKit's participants (io.livekit.android.room.participant).
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

abstract class Participant(identity: String?) {
    @JvmInline value class Identity(val value: String)

    val identity: Identity? = identity?.let { Identity(it) }

    /**
     * Always null here, remote participants included; LiveKit returns the participant's
     * publication for that source.
     */
    open fun getTrackPublication(source: Track.Source): TrackPublication? = null
}

class RemoteParticipant(identity: String) : Participant(identity)

/** The phone in the room: microphone and camera are switches; the camera gives a track with no frames. */
class LocalParticipant(private val room: Room) : Participant(null) {
    @Volatile var isMicrophoneEnabled = false
        private set
    private val published = HashMap<Track.Source, LocalTrackPublication>()

    /**
     * Only flips the flag; LiveKit also publishes a microphone track.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        if (room.state != Room.State.CONNECTED) throw IllegalStateException("room not connected")
        isMicrophoneEnabled = enabled
    }

    suspend fun setCameraEnabled(enabled: Boolean) {
        if (room.state != Room.State.CONNECTED) throw IllegalStateException("room not connected")
        synchronized(published) {
            if (enabled) published.getOrPut(Track.Source.CAMERA) { LocalTrackPublication(LocalVideoTrack("camera"), Track.Source.CAMERA) }
            else published.remove(Track.Source.CAMERA)
        }
    }

    override fun getTrackPublication(source: Track.Source): LocalTrackPublication? = synchronized(published) { published[source] }
}
