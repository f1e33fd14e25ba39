package ru.solsalin.messenger

import androidx.compose.runtime.DisposableEffectResult
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoTrack

/** Снимаем VideoSink с дорожки при уходе окна и смене дорожки. */
class VideoSinkDisposer(
    private val view: SurfaceViewRenderer?,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing when there is no view. Errors from removeSink are ignored so that dispose
        // never throws.
        view?.let { try { track.removeSink(it) } catch (_: Exception) {} }
    }
}
