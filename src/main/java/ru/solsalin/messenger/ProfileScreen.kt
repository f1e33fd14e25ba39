package ru.solsalin.messenger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonPrimitive
import ru.solsalin.protocol.PublicRelay

// Nickname section of the profile: shows whether the user can be found by nickname
// and lets them publish or hide it.
@Composable
internal fun DirectorySection() {
    val lina = Lina.getInstance()
    val me = lina.me ?: return
    val relay = lina.messenger?.relay ?: return

    val nickState = remember { mutableStateOf(lina.db?.setting("nickname") ?: "") }
    var nick by nickState
    // Null until the relay answers, then "" or the published nickname. Both null and "" give the
    // no-nickname hint and button text.
    val publishedState = remember { mutableStateOf<String?>(null) }
    var published by publishedState
    val hiddenState = remember { mutableStateOf(false) }
    val hidden by hiddenState
    val noteState = remember { mutableStateOf<String?>(null) }
    var note by noteState

    // Load the nickname currently published on the relay card
    LaunchedEffect(Unit) {
        lina.background {
            // A failed relay request counts as no card, so `current` becomes "" and the screen
            // shows the no-nickname state.
            val card = runCatching { PublicRelay(relay.url).card(me.pub) }.getOrNull()
            val current = (card?.get("nickname") as? JsonPrimitive)?.content ?: ""
            lina.onMain {
                published = current
                // An empty relay nickname keeps the locally saved one in the field.
                if (current.isNotEmpty()) {
                    nick = current
                }
            }
        }
    }

    SectionLabel("Поиск по нику", Modifier.padding(top = 14.dp))
    val foundNick = published
    val hint = if (!foundNick.isNullOrEmpty()) {
        "Вас находят по нику @$published и по имени."
    } else {
        "Вас находят только по Lina ID и QR. Заведите ник — и друзья найдут вас поиском."
    }
    Text(hint, fontSize = 13.sp, color = LinaColors.textFaint)

    // Input is trimmed and one leading "@" is dropped, so "@ann" is stored as "ann". Any edit
    // clears the note.
    GlassField(
        value = nick,
        onValueChange = {
            nick = it.trim().removePrefix("@")
            note = null
        },
        placeholder = "ник латиницей",
        modifier = Modifier.fillMaxWidth()
    )

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Enabled only when the nickname has at least 2 characters, differs from the published one
        // and `hiddenState` is false. Both actions receive the same state holders.
        LinaButton(
            text = if (!foundNick.isNullOrEmpty()) "Сохранить ник" else "Открыть для поиска",
            onClick = {
                saveNickAction(lina, hiddenState, this, relay, nickState, publishedState, noteState)
            },
            enabled = !(nick.length < 2 || hidden || nick == published),
            modifier = Modifier.weight(1f)
        )
        // Hiding is offered only while a nickname is published.
        if (!foundNick.isNullOrEmpty()) {
            GhostButton(
                text = "Скрыть",
                onClick = { hideFoundAction(lina, hiddenState, this, relay, publishedState, noteState) },
                modifier = Modifier.weight(1f)
            )
        }
    }

    val noteText = note
    if (noteText != null) {
        Text(noteText, fontSize = 13.sp, color = LinaColors.textDim)
    }
}
