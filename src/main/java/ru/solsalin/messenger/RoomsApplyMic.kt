package ru.solsalin.messenger

import io.livekit.android.room.Room

/**
 * Errors are only logged, so a failed toggle never reaches the caller.
 */
internal suspend fun applyMic(room: io.livekit.android.room.Room, on: Boolean) {
    try { room.localParticipant.setMicrophoneEnabled(on) }
    catch (e: Exception) { Rooms.log("микрофон: ${e.message}") }
}
