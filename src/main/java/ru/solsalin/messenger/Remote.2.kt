package ru.solsalin.messenger

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun JsonObject.s(k: String): String =
    (this[k] as? JsonPrimitive)?.content ?: ""

internal fun plural(n: Int, one: String, few: String, many: String): String {
    val m10 = n % 10; val m100 = n % 100
    return when {
        // 1, 21 and 101 take one; 11 falls through to many.
        m10 == 1 && m100 != 11 -> one
        // 2–4, 22 and 34 take few; 12–14 take many.
        m10 in 2..4 && (m100 !in 12..14) -> few
        else -> many
    }
}

/** Lina-tab entry point: main remote screen or one of its sub-screens. */
@Composable
fun LinaTabScreen() {
    val app = Lina.instance
    LaunchedEffect(Unit) { app.background { Remote.refresh() } }
    var subState by remember { mutableStateOf("") }
    // Only a sub-screen intercepts Back.
    BackHandler(enabled = subState.isNotEmpty()) { subState = "" }
    when (subState) {
        "power"     -> PowerScreen { subState = "" }
        "screen"    -> {
            // Keyed on Unit, so it asks once each time this branch is entered, and not at all
            // while Remote.pc is null.
            LaunchedEffect(Unit) { Remote.pc?.let { PcScreen.ask(it.dpub) } }
            ScreenView { subState = "" }
        }
        "protocols" -> ProtocolsScreen { subState = "" }
        else        -> RemoteMain { subState = it }
    }
}
