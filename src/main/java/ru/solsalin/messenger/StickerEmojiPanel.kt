/*
 * Builds the panel under the message field, with an emoji tab and a sticker tab; the chosen tab is
 * stored in PanelPrefs and restored on the next opening. EmojiTab lays out recent emoji and
 * EmojiData groups, or search results, as grid sections, and the group icons scroll to each
 * section's header index. StickerTab lists own packs and then author packs. A tapped sticker goes
 * through sendSticker, and a long press on an own pack opens a delete dialog. sendSticker picks
 * the route from peer: club, self chat or a direct message. SaveStickerDialog offers to save a
 * sticker from the history into own packs.
 */
package ru.solsalin.messenger

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import ru.solsalin.protocol.Clubs
import ru.solsalin.protocol.Message
import ru.solsalin.protocol.toJson

/** Панель под полем ввода: эмодзи (поиск по словам, недавние) и стикеры (свои и авторские паки). */
@Composable
fun StickerEmojiPanel(peer: String, onEmoji: (String) -> Unit) {
    val ctx = LocalContext.current
    val view = remember { mutableStateOf(PanelPrefs.view(ctx)) }
    Column(Modifier.fillMaxWidth().height(300.dp).padding(horizontal = 8.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            // Tapping a tab changes it now and persists it for the next opening.
            for ((v, title) in listOf("emoji" to "Эмодзи", "stickers" to "Стикеры")) Text(
                title,
                Modifier.clip(RoundedCornerShape(50)).clickable { view.value = v; PanelPrefs.setView(ctx, v) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (view.value == v) LinaColors.peach else LinaColors.textDim, fontSize = 14.sp,
            )
        }
        // Any stored value other than "stickers" falls back to the emoji tab.
        if (view.value == "stickers") StickerTab(peer) else EmojiTab(onEmoji)
    }
}

@Composable
private fun EmojiTab(onEmoji: (String) -> Unit) {
    val ctx = LocalContext.current
    // Only the group list from the loaded pair is used, loaded once while the tab stays composed.
    val groups = remember { EmojiData.load(ctx).first }
    val query = remember { mutableStateOf("") }
    val recent = remember { mutableStateOf(PanelPrefs.recent(ctx)) }
    val grid = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // The search reruns only when the query text changes.
    val found = remember(query.value) { EmojiData.search(ctx, query.value) }
    val searching = query.value.isNotBlank()
    // Разделы сетки: недавние (если есть), затем группы; в starts — индекс заголовка каждой группы.
    val sections = if (searching) listOf("Найдено" to found)
        else listOfNotNull(recent.value.takeIf { it.isNotEmpty() }?.let { "Недавние" to it }) + groups.map { it.name to it.emoji }
    // Each section takes one header plus its items. For sections of 3, 5 and 4 emoji, runningFold
    // gives 0, 4, 10 and 15; dropping the last leaves the header indexes 0, 4 and 10.
    val starts = remember(sections) { sections.runningFold(0) { at, s -> at + 1 + s.second.size }.dropLast(1) }
    // A new query scrolls the grid back to its top.
    LaunchedEffect(query.value) { scrollGridToStart(grid) }

    GlassField(query.value, { query.value = it }, "Найти эмодзи", Modifier.fillMaxWidth())
    if (!searching) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp)) {
        for ((gi, g) in groups.withIndex()) Text(
            g.icon,
            Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                // Adding sections.size minus groups.size skips the recent section when it is
                // present, so group 0 maps to section 1.
                scope.launch { scrollGridToItem(grid, starts, gi + sections.size - groups.size) }
            }.padding(6.dp),
            fontSize = 18.sp,
        )
    }
    LazyVerticalGrid(GridCells.Adaptive(40.dp), state = grid, modifier = Modifier.fillMaxWidth()) {
        for ((title, list) in sections) {
            // Each header spans the full row, so emoji always start on a new line.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(if (searching && list.isEmpty()) "Ничего не нашлось" else title,
                    Modifier.padding(4.dp), color = LinaColors.textFaint, fontSize = 12.sp)
            }
            items(list) { e ->
                Text(
                    e,
                    Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                        // The recent list is read back after the add so its section updates, then
                        // the emoji goes to the caller.
                        PanelPrefs.addRecent(ctx, e)
                        recent.value = PanelPrefs.recent(ctx)
                        onEmoji(e)
                    }.padding(4.dp),
                    fontSize = 24.sp, textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** Пак в панели: свой (из filesDir) или авторский (из assets). */
private class PanelPack(val own: Boolean, val id: String, val name: String, val numbers: List<Int>)

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun StickerTab(peer: String) {
    val ctx = LocalContext.current
    /**
     * Bumping this counter is the only thing that rebuilds the pack list.
     */
    val changed = remember { mutableIntStateOf(0) }
    /**
     * Own packs come first, so after a delete index 0 is an own pack whenever one is left.
     */
    val packs = remember(changed.intValue) {
        OwnStickers.list(ctx).map { PanelPack(true, it.id, it.name, it.numbers) } +
            AuthorPacks.list(ctx).map { PanelPack(false, it.id, it.name, it.numbers) }
    }
    val chosen = remember { mutableStateOf(0) }
    val deleting = remember { mutableStateOf<PanelPack?>(null) }
    if (packs.isEmpty()) {
        Text("Стикеров пока нет", Modifier.padding(12.dp), color = LinaColors.textFaint, fontSize = 13.sp)
        // With no packs the tab shows only this text and stops here.
        return
    }
    /**
     * The index is clamped to the list, so a stale choice of 5 with 3 packs shows pack 2.
     */
    val pack = packs[chosen.value.coerceIn(0, packs.size - 1)]
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        for ((i, p) in packs.withIndex()) Text(
            p.name,
            Modifier.clip(RoundedCornerShape(50))
                .background(if (p === pack) LinaColors.peach.copy(alpha = 0.14f) else LinaColors.surface)
                // Долгое нажатие на имя своего пака — удалить его.
                .combinedClickable(onLongClick = { if (p.own) deleting.value = p }) { chosen.value = i }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = LinaColors.text, fontSize = 13.sp, maxLines = 1,
        )
    }
    LazyVerticalGrid(GridCells.Adaptive(72.dp), modifier = Modifier.fillMaxWidth()) {
        items(pack.numbers) { n ->
            val meta = remember(pack.own, pack.id, n) {
                // Metadata is read once per pack and number and turned into a JsonObject for the
                // image.
                JsonObject(AuthorPacks.meta(ctx, pack.id, n, pack.own).mapValues { toJson(it.value) })
            }
            Box(Modifier.clip(RoundedCornerShape(8.dp)).clickable { sendSticker(peer, pack, n) }.padding(4.dp),
                contentAlignment = Alignment.Center) {
                // The image key starts with "own" or "author", then the pack id and the number.
                StickerImage("${if (pack.own) "own" else "author"}/${pack.id}/$n", meta, sizeDp = 64)
            }
        }
    }
    /**
     * A confirmed delete resets the choice to the first pack and bumps the counter so the list is
     * read again; dismissing clears the pending pack.
     */
    deleting.value?.let { p ->
        DangerDialog(
            "Удалить пак?", "Пак «${p.name}» пропадёт с этого телефона.", "Удалить",
            action = { OwnStickers.delete(ctx, p.id) },
            dismiss = { deleting.value = null },
            done = { chosen.value = 0; changed.intValue++ },
        )
    }
}

/** Стикер уходит сообщением вида «стикер»: кадр и номер — в meta. */
private fun sendSticker(peer: String, pack: PanelPack, n: Int) {
    val app = Lina.instance
    // Nothing is sent while the messenger is null.
    val m = app.messenger ?: return
    app.background {
        val meta = AuthorPacks.meta(app, pack.id, n, pack.own)
        when {
            // Only the part before the first dot is checked as a club id, so "abc.def" tests
            // "abc". Club and self chat get the meta map as it is; a direct message gets it
            // wrapped in a JsonObject. All three send empty text with kind "стикер".
            Clubs.isClub(peer.substringBefore(".")) -> m.clubs?.send(peer, "", "стикер", meta)
            peer == m.me.pub -> m.selfChat?.sendText("", "стикер", meta)
            else -> m.sendMessage(peer, "", "стикер", meta = JsonObject(meta.mapValues { toJson(it.value) }))
        }
    }
}

/** Долгое нажатие на стикер в переписке ([pending] — id его сообщения): сохранить себе в «Сохранённые». */
@Composable
fun SaveStickerDialog(pending: MutableState<String?>, history: List<Message>) {
    // Nothing is shown when no message in the history has the pending id.
    val msg = history.find { it.id == pending.value } ?: return
    // Nothing is shown when the sticker bytes cannot be got from the message.
    val bytes = Stickers.bytes(msg.id, msg.meta) ?: return
    val ctx = LocalContext.current
    // Confirming adds the bytes as one own sticker; dismissing clears pending so the dialog
    // closes.
    DangerDialog(
        "Сохранить стикер?", "Он встанет в «Сохранённые» в панели стикеров.", "Сохранить",
        action = { OwnStickers.addOne(ctx, bytes) },
        dismiss = { pending.value = null },
    )
}
