package ru.solsalin.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.solsalin.protocol.Friend

/** Подписи времени для модерации: мут, бан, история. */
private val MUTE_TERMS = listOf("10 минут" to 600L, "1 час" to 3600L, "1 день" to 86400L, "1 неделя" to 604800L, "Пока не сниму" to 0L)
/**
 * Values are seconds, e.g. 86400 is one day and 2592000 is 30 days; 0 goes with the open-ended
 * label in each list.
 */
private val BAN_TERMS = listOf("1 день" to 86400L, "1 неделя" to 604800L, "1 месяц" to 2592000L, "Навсегда" to 0L)
private val HISTORY_TERMS = listOf("За день" to 86400L, "За неделю" to 604800L, "Всю переписку" to 0L)

/**
 * Falls back to the nickname, then to the first ten pubkey characters plus an ellipsis.
 */
private fun friendName(f: Friend): String = f.displayName.ifEmpty { f.nickname.ifEmpty { f.pubkey.take(10) + "…" } }

/** Выбор участников из списка друзей — с поиском, если друзей больше шести. */
@Composable
private fun FriendPicker(exclude: Set<String>, chosen: Set<String>, toggle: (String) -> Unit) {
    val db = Lina.getInstance().db ?: return
    val q = remember { mutableStateOf("") }
    // Remembered without keys, so later changes to exclude or the friend list are not picked up
    // here.
    val all = remember { db.friends().filter { it.status == "accepted" && it.pubkey !in exclude } }
    // The trimmed query is matched case-insensitively against display name and nickname only,
    // never the pubkey.
    val shown = if (q.value.isBlank()) all else all.filter { f ->
        listOf(f.displayName, f.nickname).any { it.contains(q.value.trim(), ignoreCase = true) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        if (all.size > 6)
            GlassField(q.value, { q.value = it }, "Найти друга", Modifier.fillMaxWidth())
        if (all.isEmpty()) Text("Позвать некого: все друзья уже здесь или друзей пока нет.", color = LinaColors.textDim)
        LazyColumn(Modifier.heightIn(max = 300.dp)) {
            // Keys are pubkeys, so a pubkey listed twice would break the lazy list.
            items(shown, key = { it.pubkey }) { f ->
                Row(
                    Modifier.fillMaxWidth().clickable { toggle(f.pubkey) }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Checkbox(checked = f.pubkey in chosen, onCheckedChange = { toggle(f.pubkey) })
                    Text(friendName(f), color = LinaColors.text)
                }
            }
        }
    }
}

/** Создание группы: название + публичность + участники. */
@Composable
fun CreateClubDialog(close: () -> Unit, opened: (String) -> Unit) {
    val lina = Lina.getInstance()
    val name = remember { mutableStateOf("") }
    val members = remember { mutableStateOf(setOf<String>()) }
    // Null until the link field is first edited.
    val publicGroup = remember { mutableStateOf<String?>(null) }
    // Пока группа создаётся, кнопки и закрытие диалога заблокированы.
    val busy = remember { mutableStateOf(false) }
    // On confirm, busy is set before createClub runs. A null result clears it so the dialog stays
    // open for another try; otherwise the dialog closes and the new id goes to opened.
    AlertDialog(
        onDismissRequest = { if (!busy.value) close() },
        title = { Text("Новая группа", color = LinaColors.text) },
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                val gid = createClub(lina, name, publicGroup, members)
                    ?: run { busy.value = false; return@TextButton }
                close(); opened(gid)
            }) { Text(if (busy.value) "…" else "Создать", color = LinaColors.accent) }
        },
        dismissButton = { TextButton(enabled = !busy.value, onClick = close) { Text("Отмена", color = LinaColors.textDim) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                GlassField(name.value, { name.value = it }, "Название", Modifier.fillMaxWidth())
                // Every keystroke is stored trimmed and lowercased, so spaces and capitals never
                // stay in the link.
                GlassField(publicGroup.value ?: "", { publicGroup.value = it.trim().lowercase() },
                    "Публичная ссылка (необязательно)", Modifier.fillMaxWidth())
                FriendPicker(exclude = emptySet(), chosen = members.value,
                    toggle = { members.value = if (it in members.value) members.value - it else members.value + it })
            }
        }
    )
}
