package ru.solsalin.messenger

import io.livekit.android.room.Room

import ru.solsalin.protocol.Clubs

internal suspend fun connectRoom(room: Room, pass: Clubs.RoomPass) {
    // Uses the server-issued URL and token carried by the pass.
    room.connect(pass.url, pass.token)
}
