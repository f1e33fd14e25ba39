package ru.solsalin.messenger

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable fun ClubSettingsScreen(cid: String, tick: Int, back: () -> Unit) {
    val lina = Lina.instance
    val clubs = lina.messenger?.clubs ?: return
    // Клуб перечитывается при каждой смене tick.
    val club = remember(tick, cid) { clubs.club(cid) } ?: run { back(); return }
    val pub = lina.me?.pub ?: return
    // Admin controls need both active membership ("member" state) and an owner or admin role. A
    // former admin who is no longer a member sees only the leave button.
    val isAdmin = club.state == "member" && club.roleOf(pub) in listOf("owner", "admin")
    val activity = LocalContext.current as MainActivity

    // Необратимое подтверждаем диалогом с описанием.
    class Ask(val title: String, val text: String, val button: String, val job: () -> Unit)
    // Выбор из списка вариантов.
    class Pick(val title: String, val options: List<Pair<String, Long>>, val onPick: (String, Long) -> Unit)

    var status by remember { mutableStateOf<String?>(null) }
    // Keyed on club.name, so a rename arriving through tick resets the field to the new name.
    var club_name by remember(club.name) { mutableStateOf(club.name) }
    var remove_members by remember { mutableStateOf(false) }
    var add_chat by remember { mutableStateOf<String?>(null) }
    var edit_chat by remember { mutableStateOf<Pair<String, String>?>(null) }
    var danger by remember { mutableStateOf<Ask?>(null) }
    var confirm_leave by remember { mutableStateOf(false) }
    var pick by remember { mutableStateOf<Pick?>(null) }
    var resend by remember { mutableStateOf<String?>(null) }

    // Every club operation runs through launch. Whatever it reports lands in status, which is
    // shown near the top of the list.
    fun act(job: () -> Unit) = launch(lina, { status = it }) { job() }

    Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = back) { Text("Назад") }
            Text("Настройки клуба", style = MaterialTheme.typography.titleMedium)
        }

        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Text(club.name,
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 8.dp))
            }
            item {
                TextButton(onClick = {
                    activity.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("cid", cid))
                }) { Text("Скопировать ID клуба") }
            }
            status?.let { s -> item { Text(s, style = MaterialTheme.typography.bodySmall) } }
            if (isAdmin) {
                item { Text("Название", style = MaterialTheme.typography.labelMedium) }
                // Club and channel names are capped at 32 characters as they are typed.
                item { GlassField(club_name, { club_name = it.take(32) }, "Название", Modifier.fillMaxWidth()) }
                item {
                    LinaButton("Переименовать", {
                        // The current privacy is passed back so that renaming leaves it unchanged.
                        act { clubs.edit(cid, club_name, privacy = club.privacy) }
                    }, enabled = club_name.isNotBlank())
                }
                item {
                    LinaButton("Медленный режим", {
                        pick = Pick("Медленный режим",
                            listOf("Выключен" to 0L, "30 секунд" to 30L, "5 минут" to 300L)) { _, v ->
                            act { clubs.slowMode(cid, v) }
                        }
                    })
                }

                item { Text("Участники", style = MaterialTheme.typography.labelMedium) }
                item { LinaButton("Исключить участников", { remove_members = true }) }
                // The result of resend is kept and shown in an info dialog until it is dismissed.
                item { LinaButton("Дослать ключи", { act { resend = clubs.resend(cid) } }) }

                item { Text("Каналы", style = MaterialTheme.typography.labelMedium) }
                items(club.chats) { chat ->
                    Text(chat.name, Modifier.fillMaxWidth()
                        .clickable { edit_chat = chat.id to chat.name }.padding(vertical = 8.dp))
                }
                item { LinaButton("Добавить обычный канал", { add_chat = "plain" }) }
                item { LinaButton("Добавить голосовой канал", { add_chat = "voice" }) }

                item {
                    LinaButton("Удалить клуб", {
                        danger = Ask("Удалить клуб?",
                            "Клуб исчезнет во всех клиентах. Необратимо.",
                            "Удалить") {
                            act { clubs.delete(cid) }
                        }
                    })
                }
            }
            item {
                TextButton(onClick = { confirm_leave = true }) { Text("Выйти из клуба") }
            }
        }
    }

    if (remove_members) {
        // This is remembered inside the dialog's branch, so the selection starts empty each time
        // the dialog opens.
        var selected by remember { mutableStateOf(emptySet<String>()) }
        AlertDialog(onDismissRequest = { remove_members = false },
            confirmButton = {
                LinaButton("Исключить", {
                    // The dialog closes at once, and the kick result is reported through status.
                    remove_members = false
                    act { clubs.kick(cid, selected) }
                }, enabled = selected.isNotEmpty())
            },
            dismissButton = { TextButton(onClick = { remove_members = false }) { Text("Отмена") } },
            title = { Text("Исключить из «${club.name}»") },
            text = {
                Column {
                    // The owner is never offered for removal. Members are listed by public key.
                    club.members.filter { it.role != "owner" }.forEach { m ->
                        Text((if (m.pubkey in selected) "✓ " else "") + m.pubkey,
                            Modifier.fillMaxWidth().clickable {
                                // A tap toggles the key in or out of the selection.
                                selected = if (m.pubkey in selected) selected - m.pubkey else selected + m.pubkey
                            }.padding(vertical = 8.dp))
                    }
                }
            })
    }

    add_chat?.let { kind ->
        var title by remember { mutableStateOf("") }
        AlertDialog(onDismissRequest = { add_chat = null },
            confirmButton = {
                LinaButton("Создать", {
                    add_chat = null
                    // Only the kind "voice" creates a voice channel. Any other value creates a
                    // text channel.
                    act { clubs.chat(cid, title, voice = kind == "voice") }
                }, enabled = title.isNotBlank())
            },
            dismissButton = { TextButton(onClick = { add_chat = null }) { Text("Отмена") } },
            title = { Text(if (kind == "voice") "Новый голосовой канал" else "Новый текстовый канал") },
            text = { GlassField(title, { title = it.take(32) }, "Название", Modifier.fillMaxWidth()) })
    }

    edit_chat?.let { (id, label) ->
        var title by remember(id) { mutableStateOf(label) }
        AlertDialog(onDismissRequest = { edit_chat = null },
            confirmButton = {
                LinaButton("Сохранить", {
                    edit_chat = null
                    act { clubs.renameChat(cid, id, title) }
                }, enabled = title.isNotBlank())
            },
            dismissButton = { TextButton(onClick = { edit_chat = null }) { Text("Отмена") } },
            title = { Text("Переименовать канал") },
            text = { GlassField(title, { title = it.take(32) }, "Название", Modifier.fillMaxWidth()) })
    }
    danger?.let { a -> DangerDialog(a.title, a.text, a.button, { a.job() }, onDismiss = { danger = null }) }
    // There is no confirm button here. Tapping an option closes the list and applies the choice
    // directly.
    pick?.let { p -> AlertDialog(onDismissRequest = { pick = null },
        confirmButton = {},
        dismissButton = { TextButton({ pick = null }) { Text("Отмена") } },
        title = { Text(p.title) },
        text = { Column {
            p.options.forEach { (label, value) ->
                Text(label, Modifier.fillMaxWidth()
                    .clickable { pick = null; p.onPick(label, value) }.padding(vertical = 12.dp))
            } } }) }
    resend?.let { InfoDialog("Досылка", it) { resend = null } }

    // Если уходит владелец, владение переходит первому админу, иначе — любому другому участнику.
    val heir = if (club.owner == pub)
        (club.members.firstOrNull { it.pubkey != pub && it.role == "admin" }
            ?: club.members.firstOrNull { it.pubkey != pub })
            ?.let { clubs.displayName(club, it.pubkey) }
    else null

    // Leaving goes straight to clubs.leave rather than act, so it sets no status. afterwards then
    // returns to the previous screen.
    if (confirm_leave) DangerDialog(
        "Выйти из «${club.name}»?",
        "Новых сообщений клуба вы больше не увидите. Вернуть может только админ."
            + (heir?.let { "\n\nВы хозяин, и новым хозяином станет: $it." } ?: ""),
        "Выйти",
        { clubs.leave(cid) },
        onDismiss = { confirm_leave = false },
        afterwards = { back() })
}
