/*
 * Small helpers: one reads a JSON string field, and one formats byte counts for display.
 */
package ru.solsalin.messenger

import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// строковое поле объекта данных, пустая строка — если поля нет
fun JsonObject.str(k: String) =
    (this[k] as? JsonPrimitive)?.content ?: ""

// человекочитаемый размер: до гигабайта — в мегабайтах без дробей,
// от гигабайта — с одной цифрой после запятой
fun gb(n: Long): String {
    // 1_073_741_824 is 2^30. For example, 1_610_612_736 formats as "1.5" and becomes "1,5 ГБ".
    if (n >= 1_073_741_824L) {
        return String.format(Locale.ROOT, "%.1f ГБ", n.toDouble() / 1_073_741_824.0)
            .replace('.', ',')
    }
    // shr 20 divides by 2^20 and truncates. Anything under 1 MB, including 0, shows as "1 МБ".
    val mb = maxOf(1L, n shr 20)
    return "$mb МБ"
}
