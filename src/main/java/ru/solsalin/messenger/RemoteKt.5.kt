package ru.solsalin.messenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// Список протоколов компьютера из последнего info: шапка, пояснение и
// строка на каждый протокол (ключ строки — его id).
@Composable
private fun ProtocolsScreen(back: () -> Unit) {
    // Missing info, a missing or non-array "protocols" field, and entries that are not objects all
    // leave fewer rows or an empty list instead of failing.
    val protocols = (Remote.info?.get("protocols") as? JsonArray)
        ?.mapNotNull { it as? JsonObject }
        ?: emptyList()
    val running by remember { mutableStateOf<String?>(null) }
    val result by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        RemoteHeader("Автоматизация", "протоколы с «${Remote.pc?.name ?: ""}»", back)
        Text(
            "Протоколы — действия на компьютере под одним именем. Нажали ▶ — компьютер выполнит, итог придёт сюда.",
            modifier = Modifier
                .padding(16.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.04f))
                .padding(12.dp),
            color = LinaColors.textDim,
            fontSize = 13.sp
        )
        // The list below is still composed when this hint shows, just with no rows.
        if (protocols.isEmpty()) {
            Text(
                "Протоколов на компьютере пока нет — их заводят в окне «Автоматизация» на компьютере.",
                Modifier.padding(horizontal = 20.dp),
                color = LinaColors.textDim
            )
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // LazyColumn keys must be unique, so two protocols with the same id would make the
            // list fail. The id also keeps each row attached to its protocol when the list
            // changes.
            items(protocols, key = { it.s("id") }) { protocol ->
                Text(protocol.s("name"), color = Color.White)
                // The result appears only under the row whose id matches running, and only once it
                // is non-empty.
                if (running == protocol.s("id") && result.isNotEmpty()) {
                    Text(result, color = LinaColors.textDim, fontSize = 13.sp)
                }
            }
        }
    }
}
