package ru.solsalin.messenger

import kotlinx.coroutines.delay

// Каждые 30 секунд напоминает участникам канала, что мы в комнате.
internal suspend fun reminderLoop() {
    while (true) {
        // Waits first, so the first signal comes from the join itself.
        delay(30_000)
        Rooms.current?.let { here ->
            Rooms.members(here.cid).forEach { Rooms.signal(it, here.cid, here.ch, "in") }
        }
    }
}
