/*
 * Lets the field edit the raw code while showing Pairing.display of it. Cursor positions are
 * mapped as if one extra character follows each group of four source characters.
 */
package ru.solsalin.messenger

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import ru.solsalin.protocol.Pairing

/** Тире-трансформер кода связки с маппингом курсора. */
object CodeDashes : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val src = text.text
        val shown = Pairing.display(src)
        val map = object : OffsetMapping {
            // курсор сидит ПОСЛЕ своего символа
            override fun originalToTransformed(offset: Int) =
                (if (offset == 0) 0 else offset + (offset - 1) / 4).coerceAtMost(shown.length)
            // Worked example: original offset 5 gives 5 + 4/4 = 6, and transformed offset 6 gives
            // 6 - 6/5 = 5. Both results are clamped to their string lengths.
            override fun transformedToOriginal(offset: Int) =
                (offset - offset / 5).coerceIn(0, src.length)
        }
        return TransformedText(AnnotatedString(shown), map)
    }
}
