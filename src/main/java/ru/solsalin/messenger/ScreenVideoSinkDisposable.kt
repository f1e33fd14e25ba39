package ru.solsalin.messenger

import androidx.compose.runtime.DisposableEffectResult
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoTrack

class ScreenVideoSinkDisposable(
    private val renderer: SurfaceViewRenderer?,
    private val track: VideoTrack,
    private val sink: VideoSink,
) : DisposableEffectResult {
    /**
     * Each removal has its own try, so if the renderer removal throws, the sink is still detached.
     */
    override fun dispose() {
        renderer?.let { try { track.removeSink(it) } catch (_: Exception) {} }
        try { track.removeSink(sink) } catch (_: Exception) {}
    }
}
