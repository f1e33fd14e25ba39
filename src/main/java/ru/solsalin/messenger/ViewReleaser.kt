/*
 * Holds the renderer slot, not the renderer itself, so dispose releases whichever
 * SurfaceViewRenderer the slot holds at that moment.
 */
package ru.solsalin.messenger

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import livekit.org.webrtc.SurfaceViewRenderer

/** Освобождаем SurfaceViewRenderer, когда окно ушло. */
class ViewReleaser(
    private val viewState: MutableState<SurfaceViewRenderer?>,
) : DisposableEffectResult {
    override fun dispose() {
        viewState.value?.release()
    }
}
