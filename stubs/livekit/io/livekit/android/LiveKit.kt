// Stand-in for LiveKit's Android client (io.livekit.android), the part Lina's club voice rooms use.
// No media server can run here: a room "connects" to the url and token the relay handed out
// without sending or receiving any media. Participants and tracks appear only when the stand-in
// is told (Room.tellJoined / tellLeft / tellTrack / tell), and are reported through the room's
// event flow as the real client does.
package io.livekit.android

import android.content.Context
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.Room
import java.util.concurrent.CopyOnWriteArrayList

object LiveKit {
    /** Rooms made by the app and not yet released, newest last: what a run or test tells things to. */
    val rooms = CopyOnWriteArrayList<Room>()

    fun create(appContext: Context, options: RoomOptions = RoomOptions()): Room =
        Room(appContext, options).also { rooms += it }
}

data class RoomOptions(val e2eeOptions: E2EEOptions? = null)
