/*
 * Builds one channel row of the club settings list from the JSON object at the given index,
 * turning its fields into a title and admin callbacks. The callbacks only write shared states that
 * the enclosing screen reads: rename stores an id/name pair, delete stores a confirmation
 * question, and the read-only toggle calls setReadonly through clubSettingsAct.
 */
package ru.solsalin.messenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.solsalin.protocol.Clubs

/**
 * Строка канала в настройках клуба: название с пометкой типа и действия администратора.
 */
class ChannelItemContent(
    private val items: List<*>,
    private val admin: Boolean,
    private val clubs: Clubs,
    private val cid: String,
    private val app: Lina,
    private val renameState: MutableState<Pair<String, String>?>,
    private val confirmState: MutableState<ClubSettingsScreenAsk?>,
    private val errorState: MutableState<String?>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The cast throws if the item is not a JsonObject. A missing or non-primitive id or name
        // becomes an empty string.
        val ch = items[index] as JsonObject
        val id = (ch["id"] as? JsonPrimitive)?.content ?: ""
        val name = (ch["name"] as? JsonPrimitive)?.content ?: ""
        val voice = (ch["kind"] as? JsonPrimitive)?.content == "voice"
        // Only the exact content "true" marks the channel read-only, and only "voice" makes it a
        // voice channel.
        val readonly = (ch["readonly"] as? JsonPrimitive)?.content == "true"
        val title = (if (voice) "🔊 " else "# ") + name + (if (readonly) "  · пишут только админы" else "")
        // Переключатель «только админы» есть лишь у текстовых каналов
        val readonlyState: Boolean? = if (!voice) readonly else null

        // Keying remember on id and name rebuilds the lambda when the row shows another channel,
        // so it never writes a stale pair.
        val onRename = remember(id, name) {
            { renameState.value = id to name }
        }
        val onDelete = remember(name, clubs, cid, id) {
            {
                // Nothing is deleted here: deleteChannel runs only if the stored question's action
                // is later invoked.
                confirmState.value = ClubSettingsScreenAsk("Удалить канал «$name»?",
                    "Канал исчезнет у всех участников вместе с историей.", "Удалить") { clubs.deleteChannel(cid, id) }
            }
        }
        val onReadonly = remember(app, clubs, cid, id) {
            { value: Boolean ->
                // Failures become an error message through clubSettingsAct.
                app.clubSettingsAct(errorState) { clubs.setReadonly(cid, id, value) }
            }
        }
        ChannelRow(title, admin, onRename, onDelete, readonlyState, onReadonly)
    }
}
