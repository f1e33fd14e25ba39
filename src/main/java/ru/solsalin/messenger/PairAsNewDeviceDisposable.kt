package ru.solsalin.messenger

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

/** при уходе из композиции помечает экран PairAsNewDevice неживым. */
class PairAsNewDeviceDisposable(private val alive: Ref.BooleanRef) : DisposableEffectResult {
    /**
     * Code holding the same Ref sees false and can tell the screen is gone.
     */
    override fun dispose() {
        alive.element = false
    }
}
