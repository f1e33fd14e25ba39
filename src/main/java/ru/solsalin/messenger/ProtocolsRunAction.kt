package ru.solsalin.messenger

import androidx.compose.runtime.MutableState

// Runs a protocol in the background and publishes its text result on the main thread.
private class ProtocolsRunAction(
    private val id: String, private val running: MutableState<String>, private val result: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        // Marks this protocol as running; cleared to an empty string only after the result is
        // published.
        running.value = id
        Lina.instance.background {
            val r = try {
                Remote.ask("run", mapOf("pid" to id), 120L).s("text")
            } catch (e: Exception) {
                // Failures become the shown result text instead of propagating.
                e.message ?: "Не вышло."
            }
            Lina.instance.onMain { result.value = id to r; running.value = "" }
        }
    }
}
