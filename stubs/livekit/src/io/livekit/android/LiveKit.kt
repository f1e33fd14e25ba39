// Stand-in for LiveKit's Android client (io.livekit.android), the part Lina's club voice rooms
// use. No media server can run here: a room "connects" to the url and token the relay handed out
// without reaching any server and carries no media. Participants and tracks appear only when the
// stand-in is told (Room.tellJoined / tellLeft / tellTrack / tell); they are reported through the
// real client's RoomEvent classes. These classes take the place of the real ones on the test
// class path (same names and the same signatures for what the app calls).
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import java.util.concurrent.CopyOnWriteArrayList

object LiveKit {
    /** Rooms made by the app and not yet released, newest last: what a run or test tells things to. */
    val rooms = CopyOnWriteArrayList<Room>()

    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(appContext, options).also { rooms += it }
}
