/*
 * Renders one entry of a chat's lazy message list with Compose. ChatMessageItem reads the message
 * group at idx, and the group's first message decides the layout. System messages become centred
 * faint text. Stickers are drawn without a bubble. Every other message gets a bubble holding an
 * album, an attachment, a notice or selectable text, followed by a time and status line. For
 * incoming club messages, the author's name appears only when the id is in runStarts, and
 * AuthorFace draws the face only when runs maps the id to a run ending at it, so the caller must
 * fill both before composing.
 */
package ru.solsalin.messenger

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlinx.serialization.json.JsonPrimitive

import ru.solsalin.protocol.Clubs
import ru.solsalin.protocol.Message

/** Серия сообщений одного автора в клубе (по id каждого её сообщения): лицо автора — у последнего. */
class AuthorRun(val author: String, var last: String)

/** Лицо автора входящего сообщения клуба; у сообщений внутри серии — пустое место того же размера. */
@Composable
internal fun AuthorFace(runs: HashMap<String, AuthorRun>, msg: Message, author: String, clubs: Clubs?, club: Clubs.Club) {
    /**
     * A missing runs entry yields null, which never equals the id, so the message gets the 28 dp
     * spacer. The avatar and the spacer share one size so that bubbles inside a run stay aligned
     * with the one that carries the face.
     */
    if (runs[msg.id]?.last == msg.id) Avatar(clubs?.displayName(club, author) ?: author.take(8), false, 28, author)
    else Spacer(Modifier.size(28.dp))
}

/** Цвет имени автора: свой у каждого, из его ключа. */
internal fun authorColor(author: String): Color =
    listOf(LinaColors.peach, LinaColors.accent, LinaColors.ok, LinaColors.warn, LinaColors.navyNeon)[Math.floorMod(author.hashCode(), 5)]

/**
 * The format uses 24-hour hours and minutes, with the default locale read once when this property
 * is initialised.
 */
internal val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

/** Слово статуса доставки. */
internal fun stateWord(state: String): String = when (state) {
    "queued" -> "в очереди"
    "sent" -> "отправлено"
    "delivered" -> "доставлено"
    "read" -> "прочитано"
    "failed" -> "не доставлено"
    else -> state
}

/**
 * The body is plain text at 15 sp. ChatMessageItem wraps it in SelectionContainer so that it can
 * be selected.
 */
@Composable
internal fun messageBodyText(msg: Message) {
    Text(msg.body, color = LinaColors.text, fontSize = 15.sp)
}

/** Элемент списка сообщений: системное сообщение, стикер или пузырь (одиночный или альбом). */
@Composable
internal fun LazyItemScope.ChatMessageItem(
    items: List<List<Message>>, idx: Int,
    cls: Clubs.Club?,
    runs: HashMap<String, AuthorRun>,
    clubs: Clubs?, runStarts: Set<String>,
    pendingSticker: MutableState<String?>, peer: String,
) {
    // idx must be a valid index into items. Each group must be non-empty, because first() throws
    // on an empty list.
    val group = items[idx]
    val msg = group.first()
    // The author is taken only if meta["author"] is a JSON primitive. If it is missing or of any
    // other JSON type, it becomes null, which turns off both the face and the name below.
    val author = (msg.meta["author"] as? JsonPrimitive)?.content
    // The lambda exists only for an incoming message in a club with a known author. When it is
    // null, neither the face nor its 6 dp gap is drawn.
    val avatar: (@Composable () -> Unit)? = if (cls != null && msg.direction != "out" && author != null)
        { { AuthorFace(runs, msg, author, clubs, cls) } } else null
    // системные сообщения — по центру, приглушённо
    if (msg.kind == "система") {
        Text(msg.body, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
             color = LinaColors.textFaint, fontSize = 12.sp, textAlign = TextAlign.Center)
        // A system message ends here, without an avatar, time or status.
        return
    }
    // Any direction other than "out", including an unknown one, is laid out as incoming.
    val isOut = msg.direction == "out"

    // sticker: no bubble
    if (msg.kind == "стикер") {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (isOut) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            avatar?.let { it(); Spacer(Modifier.size(6.dp)) }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = if (isOut) Alignment.End else Alignment.Start,
            ) {
                // The name goes on the first message of a run, while AuthorFace puts the face on
                // the last one.
                if (cls != null && !isOut && author != null && msg.id in runStarts) {
                    Text(clubs?.displayName(cls, author) ?: author.take(8), color = authorColor(author), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                // A long press stores this sticker's id in pendingSticker. The image bytes passed
                // to the callback are ignored.
                StickerImage(msg.id, msg.meta, onLongPress = remember { { _: ByteArray -> pendingSticker.value = msg.id } })
                // ts is in seconds and is scaled to milliseconds for Date, so ts = 12.5 becomes
                // 12500. Outgoing stickers add the uppercased status word, e.g. "delivered"
                // becomes " · ДОСТАВЛЕНО".
                Text(
                    timeFormat.format(Date((msg.ts * 1000).toLong())) +
                        if (isOut) " \u00b7 " + stateWord(msg.state).uppercase(Locale.ROOT) else "",
                    color = LinaColors.textFaint, fontSize = 10.sp, letterSpacing = 0.5.sp,
                )
            }
        }
        // Returning here keeps the bubble row below from also being drawn for a sticker.
        return
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isOut) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // AuthorFace: avatar before the bubble
        avatar?.let { it(); Spacer(Modifier.size(6.dp)) }
        // One shape serves both clip and border, so the 1 dp border follows the clipped outline.
        val bubbleShape = bubbleShape(isOut)
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(bubbleShape)
                .background(
                    if (isOut) Brush.linearGradient(listOf(LinaColors.bubbleOut, LinaColors.ember.copy(alpha = 0.16f)))
                    else Brush.linearGradient(listOf(LinaColors.bubbleIn, LinaColors.navy0.copy(alpha = 0.6f)))
                )
                .border(
                    1.dp,
                    if (isOut) LinaColors.bubbleOutBorder else LinaColors.navyNeon.copy(alpha = 0.20f),
                    bubbleShape,
                )
                .padding(horizontal = 13.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (cls != null && !isOut && author != null && msg.id in runStarts) {
                // the author's name in the club; otherwise the first 8 characters of the author id
                val nm = clubs?.displayName(cls, author) ?: author.take(8)
                Text(nm, modifier = Modifier.padding(bottom = 2.dp),
                     color = authorColor(author), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // album
            if (group.size > 1) {
                // The checks run in order. Any group of more than one message is an album whatever
                // its kind. A single message shows its attachment only if both the kind and
                // meta["file"] qualify, then the other-device notice, then non-empty text, and
                // otherwise the placeholder.
                AlbumView(group, peer)
                    } else if (msg.kind in Clubs.FILE_KINDS && msg.meta["file"] != null) {
                        // message with an attachment
                        AttachmentView(msg, peer)
                    } else if (msg.meta["na_drugom"] != null) {
                        // sent from another of our devices — the file isn't here
                        Text("Отправлено с другого вашего устройства — файл остался там")
                    } else if (msg.body.isNotEmpty()) {
                        SelectionContainer { messageBodyText(msg) }
                    } else {
                        // an attachment that cannot be shown on this device
                        Text("вложение (пока открывается только на компьютере)",
                             color = LinaColors.textDim)
                    }
            val t = timeFormat.format(Date((msg.ts * 1000).toLong()))
            // Incoming messages get an empty status word, and the text below then shows the time
            // alone.
            val statusWord = if (isOut) stateWord(msg.state).uppercase(Locale.ROOT) else ""
            // For outgoing messages, "read", "queued" and "failed" each get their own colour.
            // Every other state, such as "sent" or "delivered", stays faint like incoming times.
            val statusColor = when {
                !isOut -> LinaColors.textFaint
                msg.state == "read" -> LinaColors.accent
                msg.state == "queued" -> LinaColors.warn
                msg.state == "failed" -> LinaColors.danger
                else -> LinaColors.textFaint
            }
            // align(End) puts the time at the bubble's right edge even though the column aligns
            // its children to the start.
            Text(
                text = if (isOut) "$t · $statusWord" else t,
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 2.dp),
                color = statusColor, fontSize = 10.sp, letterSpacing = 0.5.sp,
            )
        }
    }
}
