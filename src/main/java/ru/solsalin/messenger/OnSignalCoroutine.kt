package ru.solsalin.messenger

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Handles one signalling message from peer `from`. Path, "full", "sdp" and video changes apply
 * only when the message names our current channel in the same club.
 */
suspend fun Rooms.onSignalCoroutine(data: JsonObject, from: String) {
            val op = str(data, "op")
            val gc = str(data, "gc")
            val club = str(data, "club")
            // канал, в котором мы сейчас, если это тот же клуб
            val ch = current?.takeIf { it.cid == club }?.ch
            val onHere = ch != null && ch == gc
            if (onHere && str(data, "путь").isNotEmpty()) {
                paths[from] = str(data, "путь")
                version++
            }
            when (op) {
                "ring" -> {
                    mark(club, gc, from, true)
                    // Rings only when we are in no room and no call. Otherwise the presence mark
                    // is the only effect.
                    if (current == null && Calls.current == null) {
                        invite = Rooms.Invite(club, gc, from)
                        Calls.ring(app)
                        // Cancels any earlier timer so that an older invite's timeout cannot
                        // decline this one.
                        inviteTimeout?.cancel()
                        inviteTimeout = scope.launch {
                            delay(45_000)   // без ответа за 45 секунд — отклонить
                            decline()
                        }
                    }
                }
                "in", "here", "join" -> {
                    mark(club, gc, from, true)
                    // Only "join" gets a reply. "in" and "here" just mark presence, so replies
                    // never bounce back and forth.
                    if (onHere && op == "join") {
                        // Лимит считаем по числу участников.
                        if (who(club, gc).size > limit(club, gc)) signal(from, club, gc, "full")
                        else signal(from, club, gc, "here")
                    }
                }
                "full" -> if (onHere) { leave(); lastError = "В комнате больше нет мест." }
                "sdp" -> if (onHere) log(
                    "прямая связь от ${from.take(8)} — телефон слушает только через сервер"
                )
                "who" -> ch?.let { signal(from, club, it, "in") }
                "leave" -> {
                    mark(club, gc, from, false)
                    // Bumps version only if the sender actually had a show entry.
                    if (onHere && shows.remove(from) != null) version++
                }
                "video" -> if (onHere) {
                    // A missing or non-boolean "on" counts as off.
                    val moving = (data["on"] as? JsonPrimitive)?.booleanOrNull == true
                    if (moving) {
                        // Any kind other than "screen" is stored as "camera".
                        shows[from] = if (str(data, "вид") == "screen") "screen" else "camera"
                        // Если мы не среди тех, кому можно показывать, своя камера выключается.
                        if (camera && me() !in firsts(club, gc)) {
                            showCamera(false)
                            lastError = "Одновременно с вами показывать начинает ${nameOf(club, from)} " +
                                "— ${limitText(club, gc)}"
                        }
                    } else shows.remove(from)
                    version++
                }
            }
    }
