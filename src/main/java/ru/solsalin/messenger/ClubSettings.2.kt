package ru.solsalin.messenger

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import ru.solsalin.protocol.Clubs

@Composable
private fun clubFormContent(
    name: MutableState<String>, sel: MutableState<Set<String>>, err: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Names are cut to 48 characters as they are typed.
        GlassField(name.value, { name.value = it.take(48) }, "Название клуба", Modifier.fillMaxWidth())
        Text("Кого позвать — можно и потом", color = LinaColors.textDim, fontSize = 13.sp)
        FriendPicker(emptySet(), sel.value) {
            // Tapping a friend toggles them in or out of the selection.
            id -> sel.value = if (id in sel.value) sel.value - id else sel.value + id
        }
        err.value?.let { e: String -> Text(e, color = LinaColors.danger, fontSize = 13.sp) }
    }
}

@Composable
private fun createButton(
    lina: Lina, onDismiss: () -> Unit, onOpen: (String) -> Unit,
    busy: MutableState<Boolean>, err: MutableState<String?>,
    name: MutableState<String>, sel: MutableState<Set<String>>,
) {
    LinaButton(
        text = if (busy.value) "Создаю…" else "Создать",
        onClick = {
            busy.value = true; err.value = null
            lina.background {
                val club: Clubs.Club? = try {
                    lina.messenger?.clubs?.create(name.value, sel.value.toList())
                } catch (e: Exception) {
                    // On failure the error is shown and busy is reset. Returning null skips the
                    // success branch.
                    lina.onMain { err.value = e.message; busy.value = false }
                    null
                }
                if (club != null) {
                    lina.onMain {
                        // Close the dialog first, then open the new club.
                        onDismiss()
                        onOpen(club.id)
                    }
                }
            }
        },
        enabled = name.value.isNotBlank() && !busy.value,
    )
}

@Composable
private fun cancelButton(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    TextButton(onClick = { onDismiss() }, enabled = !busy.value) { Text("Отмена") }
}

/** Сжать фото под аватар: квадрат, 128×128, WebP ~82. */
private fun clubAvatar(uri: Uri): String {
    val contentResolver = Lina.instance.contentResolver
    // Decoding consumes and closes this stream, so the orientation lambda opens the URI a second
    // time.
    val src = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?.let { Attachments.upright(it, Attachments.orientation { contentResolver.openInputStream(uri) }) }
        ?: error("Картинка не открылась")
    val side = minOf(src.width, src.height)
    // Centre crop to a square. For a 400×300 image, side is 300 and the offsets are (50, 0).
    val sq = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
    val scaled = Bitmap.createScaledBitmap(sq, 128, 128, true)
    val out = ByteArrayOutputStream()
    @Suppress("DEPRECATION")
    scaled.compress(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY
        else Bitmap.CompressFormat.WEBP,
        82, out,
    )
    // NO_WRAP keeps the Base64 text on a single line.
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
