package ru.solsalin.messenger

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

private fun powerText(s: MutableState<String>) = s.value

private fun powerMessage(s: MutableState<String>) = s.value

private fun powerFlag(s: MutableState<Boolean>) = s.value

private fun setPowerFlag(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

/** Отправляет команду питания в фоне; ответ показывается на главном потоке. */
private fun powerRunStart(text: MutableState<String>, done: MutableState<Boolean>, what: String) {
    Lina.getInstance().background { powerRunTask(what, text, done) }
}

/**
 * Runs on a background thread, so the blocking request never stalls the UI; state changes go back
 * through onMain.
 */
fun powerRunTask(what: String, text: MutableState<String>, done: MutableState<Boolean>) {
    val msg = try {
        val data = Remote.ask("power", mapOf("what" to what))
        data.s("text")
    } catch (e: Exception) {
        // Any failure, including reading "text", becomes the shown message. The fallback starts
        // with "Не", so done stays false.
        e.message ?: "Не вышло."
    }
    val finalMsg = msg
    Lina.getInstance().onMain { powerRunDone(finalMsg, what, text, done) }
}

private fun powerRunDone(finalMsg: String, what: String, text: MutableState<String>, done: MutableState<Boolean>) {
    setPowerMessage(text, finalMsg)
    // Выкл/перезагрузка считаются выполненными, если ответ не начинается с «Не».
    setPowerFlag(done, listOf("off", "restart").contains(what) && !finalMsg.startsWith("Не"))
}

private fun powerScreenDone(text: MutableState<String>, done: MutableState<Boolean>, answer: String) {
    setPowerMessage(text, answer)
    // Unlike powerRunDone, this marks done whatever the answer says.
    setPowerFlag(done, true)
}

private fun setLinaTabState(s: MutableState<String>, v: String) {
    s.value = v
}

private fun setAskState(s: MutableState<String>, v: String) {
    s.value = v
}

private fun setVolumeState(s: MutableFloatState, v: Float) {
    s.floatValue = v
}

fun setProtocolsState(s: MutableState<String>, v: String) {
    s.value = v
}

private fun setPowerText(s: MutableState<String>, v: String) {
    s.value = v
}

private fun setPowerMessage(s: MutableState<String>, v: String) {
    s.value = v
}
