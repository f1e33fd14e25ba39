package ru.solsalin.messenger

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * One shared object, so every pointerInput using it runs the same gestures() routine.
 */
internal object WorkingGestureHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        gestures()
    }
}
