package ru.solsalin.messenger

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Renders one protocol row. The running and result states are shared by every row, so at most one
 * protocol shows as running and only one row shows a result.
 */
private class ProtocolsItemContent(
    private val items: List<JsonObject>,
    private val result: MutableState<Pair<String, String>?>,
    // id of the protocol being run, empty when idle
    private val running: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]; val id = p.s("id")
        Row(Modifier.fillMaxWidth().neu().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(p.s("name"), fontWeight = FontWeight.SemiBold)
                Text(
                    when {
                        // The running label takes precedence over any stored result for the same
                        // id.
                        running.value == id -> "выполняется…"
                        // A result is shown only on the row whose id matches the first element of
                        // the pair.
                        result.value?.let { if (it.first == id) it.second else null } != null -> result.value!!.second
                        else -> (p["phrases"] as? JsonArray)?.joinToString(", ") { it.jsonPrimitive.content }?.takeIf { it.isNotEmpty() }
                            ?: "${((p["steps"] as? JsonPrimitive)?.intOrNull ?: 0)} ${plural(((p["steps"] as? JsonPrimitive)?.intOrNull ?: 0), "шаг","шага","шагов")}"
                    },
                    fontSize = 12.sp, color = LinaColors.textFaint, maxLines = 2,
                )
            }
            // Keyed on id so a reused row gets a lambda for its current protocol.
            val click = remember(id) {
                {
                    // Clearing the result hides the previous run's text on whichever row showed
                    // it.
                    running.value = id; result.value = null
                }
            }
            // Every row's button is disabled while any protocol is running, because they all read
            // the same running state.
            Box(
                Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(LinaColors.peach.copy(alpha = 0.14f))
                    .border(1.dp, LinaColors.peach.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
                    .clickable(enabled = running.value.isEmpty(), onClick = click),
                contentAlignment = Alignment.Center,
            ) { Icon(LinaIcons.play, contentDescription = "Запустить ${p.s("name")}", modifier = Modifier.size(18.dp), tint = LinaColors.peach) }
        }
    }
}
