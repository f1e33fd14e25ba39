package ru.solsalin.messenger

import android.widget.ImageView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.serialization.json.JsonObject

/** Стикер из meta; по долгому нажатию отдаёт его байты. */
@Composable
fun StickerImage(id: String, meta: JsonObject, sizeDp: Int = 150, onLongPress: ((ByteArray) -> Unit)? = null) {
    // Keyed on id alone, so new meta with the same id reuses the old bytes.
    val bytes = remember(id) { Stickers.bytes(id, meta) }
    if (bytes == null) {
        // Null bytes mean "кадр" was missing or was not valid Base64.
        Text("стикер не разобрать", color = LinaColors.textFaint, fontSize = 13.sp)
        return
    }
    AndroidView(
        factory = { ctx ->
            ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
        },
        // The picture and the long press are set on every update, so a reused slot shows its new
        // sticker and hands on its bytes.
        update = { view ->
            val ctx = view.context
            view.apply {
                // A null drawable leaves the view empty instead of failing.
                setImageDrawable(Stickers.drawable(bytes, ctx.resources))
                // Returning true consumes the long press.
                if (onLongPress != null) setOnLongClickListener { onLongPress(bytes); true }
            }
        },
        modifier = Modifier.size(sizeDp.dp),
    )
}
