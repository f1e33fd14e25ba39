package ru.solsalin.messenger

import io.livekit.android.room.Room

/**
 * Suspends until the event flow ends or the calling coroutine is cancelled.
 */
internal suspend fun connectEvents(room: Room, cid: String) {
    room.events.events.collect(RoomsConnectEventCollector(room = room, cid = cid))
}
