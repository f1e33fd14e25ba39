package ru.solsalin.messenger

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.flow.FlowCollector

internal class RoomsConnectEventCollector(
    private val room: Room,
    private val cid: String,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
            when (value) {
                is RoomEvent.TrackSubscribed -> {
                    val who = Rooms.owner(value.participant.identity?.value)
                    (value.track as? VideoTrack)?.let {
                        // Builds a new map and replaces any earlier video track for this owner.
                        Rooms.videos = Rooms.videos + (who to it)
                        // Keeps an existing show kind for this owner and only defaults to camera.
                        Rooms.shows.putIfAbsent(who, "camera")
                        Rooms.version++
                    }
                    (value.track as? RemoteAudioTrack)?.let {
                        Rooms.audio[who] = it
                        // Silenced owners start at zero volume. Others get their saved level.
                        it.setVolume(if (Rooms.silenced(cid, who)) 0.0 else Volumes.current(who))
                        it.addSink(Rooms.loudness(Rooms.nameOf(cid, who)))
                    }
                    Rooms.refresh(room)
                }
                is RoomEvent.TrackUnsubscribed -> {
                    if (value.track is VideoTrack) {
                        val who = Rooms.owner(value.participant.identity?.value)
                        Rooms.videos = Rooms.videos - who
                        Rooms.shows.remove(who)
                        Rooms.version++
                    }
                    Rooms.refresh(room)
                }
                is RoomEvent.ParticipantConnected,
                is RoomEvent.ParticipantDisconnected -> Rooms.refresh(room)
                is RoomEvent.TrackE2EEStateEvent -> Rooms.log(
                    "шифрование ${value.participant.identity?.value?.take(8)}: ${value.state}",
                )
                is RoomEvent.Disconnected -> if (Rooms.room === room && Rooms.current != null) {
                    // Reached only while this room is still the active one, so a replaced room's
                    // disconnect is ignored.
                    Rooms.lastError = "Связь с сервером голосовых комнат пропала."
                    Rooms.leave()
                }
                else -> Unit
            }
        }
}
