/*
 * Cleanup for a disposable effect that stops any held voice recorder and clears its state.
 */
package ru.solsalin.messenger

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class RecorderDisposer(
    private val recorderState: MutableState<VoiceRecorder?>,
) : DisposableEffectResult {
    override fun dispose() {
        recorderState.value?.stop(false)
        // Clearing after stopping makes a repeated dispose a no-op.
        recorderState.value = null
    }
}
