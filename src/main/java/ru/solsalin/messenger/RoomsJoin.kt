package ru.solsalin.messenger

import kotlinx.coroutines.launch

internal suspend fun joinRoom(cid: String, ch: String) {
    // Any exception counts as a failed connect, and its message becomes lastError.
    val state = try {
        Rooms.connect(cid, ch)
    } catch (e: Exception) {
        Rooms.log("не вошёл: ${e.message}")
        Rooms.lastError = e.message ?: "Не удалось войти в комнату."
        false
    }
    // Пока шло соединение, комнату могли сменить.
    if (Rooms.current != Rooms.Where(cid, ch)) {
        // Returns without cleanup or signals, since the state now belongs to another join.
        Rooms.room?.disconnect()
        Rooms.room?.release()
        Rooms.room = null
        return
    }
    if (!state) { Rooms.cleanup(); return }

    Rooms.stage = "in"
    // Участникам канала — сигнал о входе.
    Rooms.members(cid).forEach { Rooms.signal(it, cid, ch, "join") }
    // Cancelling first keeps only one reminder loop running.
    Rooms.reminder?.cancel()
    Rooms.reminder = Rooms.scope.launch { reminderLoop() }
    Direct.micService(true)
    Rooms.version++
}
