package ru.solsalin.messenger

import io.livekit.android.room.Room
import kotlinx.serialization.json.JsonPrimitive

// Включить или выключить камеру.
suspend fun Rooms.showCameraCoroutine(room: Room, on: Boolean, w: Rooms.Where) {
        try {
            room.localParticipant.setCameraEnabled(on)
            version++
        } catch (e: Exception) {
            log("камера: ${e.message}")
            camera = false
            shows.remove(me())
            lastError = "Камера не включилась."
        }
        // Сообщить всем участникам клуба, включено ли видео.
        for (id in members(w.cid))
            signal(id, w.cid, w.ch, "video", if (on) mapOf(
                "on" to JsonPrimitive(true), "вид" to JsonPrimitive("camera")
            ) else mapOf("on" to JsonPrimitive(false)))
    }
