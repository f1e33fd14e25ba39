/*
 * Collects interaction events for a control and closes the panel as soon as a press is released.
 */
package ru.solsalin.messenger

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PanelReleaseCollector(
    private val panel: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Press and Cancel events are ignored, so a cancelled press leaves the panel open.
        if (value is PressInteraction.Release) panel.value = false
    }
}
