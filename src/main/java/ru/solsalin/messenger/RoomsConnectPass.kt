package ru.solsalin.messenger

import ru.solsalin.protocol.Clubs

/**
 * Yields null when messenger or clubs is absent, with no request made.
 */
internal suspend fun connectPass(cid: String, ch: String): Clubs.RoomPass? =
    Rooms.app.messenger?.clubs?.roomPass(cid, ch)
