package ru.solsalin.messenger

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Жест удержания микрофона: пока палец прижат, включена речь. */
internal val RoomStripPointerHandler = PointerInputEventHandler { awaitEachGesture {
    awaitFirstDown()
    Rooms.talk(true)
    // Returns on lift or on cancel alike, so speech is always switched off afterwards.
    waitForUpOrCancellation()
    Rooms.talk(false)
} }
