package ru.solsalin.messenger

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import io.livekit.android.renderer.TextureViewRenderer

internal fun roomVideoView(state: MutableState<TextureViewRenderer?>) = object : DisposableEffectResult {
    override fun dispose() {
        // Does nothing if no renderer was ever stored.
        state.value?.release()
    }
}
