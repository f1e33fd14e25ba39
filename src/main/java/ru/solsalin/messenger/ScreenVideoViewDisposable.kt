package ru.solsalin.messenger

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import livekit.org.webrtc.SurfaceViewRenderer

class ScreenVideoViewDisposable(
    private val viewDelegate: MutableState<SurfaceViewRenderer?>,
) : DisposableEffectResult {
    /**
     * Releases whichever renderer the state holds at dispose time; does nothing when it is null.
     */
    override fun dispose() {
        viewDelegate.value?.release()
    }
}
