package ru.solsalin.messenger

import androidx.compose.runtime.DisposableEffectResult

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

internal fun RoomVideoTrackDisposable(view: TextureViewRenderer?, track: VideoTrack) = object : DisposableEffectResult {
    override fun dispose() {
        // Without a view there is nothing to detach. Removal errors are swallowed so dispose never
        // throws.
        if (view != null) try { track.removeRenderer(view) } catch (_: Exception) { }
    }
}
