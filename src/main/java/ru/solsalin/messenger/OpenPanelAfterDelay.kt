/*
 * Opens the panel after an 80 ms pause, unless the coroutine is cancelled first.
 */
package ru.solsalin.messenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun openPanelAfterDelay(panel: MutableState<Boolean>) {
    delay(80L)
    panel.value = true
}
