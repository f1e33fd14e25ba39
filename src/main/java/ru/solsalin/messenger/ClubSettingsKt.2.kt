package ru.solsalin.messenger

import androidx.compose.runtime.MutableState

private fun clubSettingsState5(state: MutableState<String>) = state.value
private fun clubSettingsState8(state: MutableState<String>) = state.value

private fun clubSettingsState11(state: MutableState<Boolean>) = state.value
private fun clubSettingsState12(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun clubSettingsState14(state: MutableState<String>) = state.value

private fun clubSettingsState17(state: MutableState<Pair<String, String>>) = state.value
private fun clubSettingsState20(state: MutableState<Ask>) = state.value
private fun clubSettingsState23(state: MutableState<Boolean>) = state.value
private fun clubSettingsState24(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun clubSettingsState26(state: MutableState<Pick>) = state.value
private fun clubSettingsState29(state: MutableState<String>) = state.value

/**
 * Общий запуск действия клуба в фоне с единым показом ошибки.
 */
private fun Lina.clubSettingsAct(error: MutableState<String?>, operation: () -> Unit) {
    // The operation runs off the main thread, so it must not touch Compose state directly; every
    // update to error is posted through onMain.
    background {
        clubSettingsActResult(operation, error)
    }
}

internal fun Lina.clubSettingsActResult(
    operation: () -> Unit,
    error: MutableState<String?>
) {
    try {
        operation()
        // Success passes null for error, so a message from an earlier failed attempt does not
        // linger.
        onMain { clubSettingsState6(error, null) }
    } catch (e: Exception) {
        // A message is always passed, because an exception with no message falls back to "не
        // вышло".
        onMain { clubSettingsState6(error, e.message ?: "не вышло") }
    }
}
