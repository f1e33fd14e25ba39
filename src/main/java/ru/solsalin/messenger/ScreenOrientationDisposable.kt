package ru.solsalin.messenger

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class ScreenOrientationDisposable(
    private val insetsController: WindowInsetsControllerCompat?,
    private val activity: Activity?,
    private val previousOrientation: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        // Undoes the entry setup: system bars shown again, then the flag is cleared and the
        // orientation restored before stop.
        insetsController?.show(WindowInsetsCompat.Type.systemBars())
        // Without a saved orientation, it falls back to UNSPECIFIED so the system chooses again.
        PcScreen.открыт = false; activity?.requestedOrientation = previousOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; PcScreen.stop()
    }
}
