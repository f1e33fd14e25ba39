/*
 * Serializes Kotlin values and kotlinx JsonElement trees into text shaped like Python's json.dumps
 * with sorted keys, leaving non-ASCII characters unescaped. dumps creates a buffer and hands it to
 * the recursive write, which dispatches on the runtime type. Maps and lists recurse back into
 * write, text goes through string for escaping, and floating-point numbers go through float to get
 * Python's repr form. The compact flag only chooses the separators, and it is passed down to every
 * level of nesting.
 */
package ru.solsalin.protocol

import java.math.BigDecimal
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * JSON как у Python json.dumps(..., ensure_ascii=False) с сортировкой ключей:
 * compact — separators=(',',':'), иначе разделители ", " и ": ".
 * float остаётся float ("1.0"/"0.5"), int — без точки, bool — true/false, null — null.
 */
object PyJson {

    fun dumps(value: Any?, compact: Boolean = true): String {
        val sb = StringBuilder()
        write(sb, value, compact)
        return sb.toString()
    }

    private fun write(out: StringBuilder, v: Any?, compact: Boolean) {
        val sep = if (compact) "," else ", "
        val ksep = if (compact) ":" else ": "
        when (v) {
            // Kotlin null and JsonNull both print as null.
            null, JsonNull -> out.append("null")
            is Boolean -> out.append(if (v) "true" else "false")
            is Int -> out.append(v.toString())
            is Long -> out.append(v.toString())
            is Double -> out.append(float(v))
            is Float -> out.append(float(v.toDouble()))
            is String -> string(out, v)
            is JsonPrimitive -> {
                // The branch order matters: isString is tested first, so a quoted "true" or "5"
                // stays a string instead of being read as a boolean or a number.
                when {
                    v.isString -> string(out, v.content)
                    v.booleanOrNull != null -> out.append(v.content)
                    // Only literals written without a point or exponent print as integers, so 5.0
                    // keeps its ".0". Anything else goes through float, and content that does not
                    // parse as a number prints as 0.0.
                    v.longOrNull != null && !v.content.contains('.') && !v.content.contains('e', true) ->
                        out.append(v.longOrNull.toString())
                    else -> out.append(float(v.doubleOrNull ?: 0.0))
                }
            }
            is Map<*, *> -> {
                out.append('{')
                // Keys are sorted by their text, so the integer keys 10 and 9 come out as "10"
                // before "9". Every key is quoted, even when it is not a string.
                v.entries.sortedBy { it.key.toString() }.forEachIndexed { i, (k, vv) ->
                    if (i > 0) out.append(sep)
                    string(out, k.toString())
                    out.append(ksep)
                    write(out, vv, compact)
                }
                out.append('}')
            }
            is List<*> -> {
                out.append('[')
                v.forEachIndexed { i, item ->
                    if (i > 0) out.append(sep)
                    write(out, item, compact)
                }
                out.append(']')
            }
            is Pair<*, *> -> write(out, listOf(v.first, v.second), compact) // json.dumps((a,b)) как массив
            is JsonElement -> out.append(v.toString())
            else -> string(out, v.toString())
        }
    }

    /** repr/str(float) десятичный, как у Python: для 1.0 → "1.0". */
    fun float(d: Double): String {
        // NaN and infinities use the same tokens Python emits.
        if (d.isNaN()) return "NaN"
        if (d.isInfinite()) return if (d > 0) "Infinity" else "-Infinity"
        // An integral value below 1e16 is printed exactly through BigDecimal, with ".0" appended,
        // so -2.0 becomes "-2.0".
        if (d == floor(d) && abs(d) < 1e16) {
            // целочисленный float → "N.0"
            return BigDecimal(d).toBigInteger().toString() + ".0"
        }
        val abs = abs(d)
        // Python repr показывает десятичную запись для 1e16 > |d| >= 1e-4
        if (abs >= 1e-4 && abs < 1e16) {
            // Starting from Double.toString keeps the shortest decimal form, and toPlainString
            // removes Java's exponent. For example, 5.0E-4 becomes "0.0005" and 1.5E7 becomes
            // "15000000".
            return BigDecimal(d.toString()).stripTrailingZeros().toPlainString()
        }
        // Values outside the plain range keep exponent form. For example, 2.5E-7 becomes "2.5e-7"
        // here, and then "2.5e-07" after padding.
        var s = d.toString().lowercase(Locale.ROOT).replace(".0e", "e") // 1.0E-5 → 1e-5
        // Positive exponents get an explicit sign: 1.0E20 → "1e+20", while 1.0E-5 → "1e-5".
        s = s.replace("e", "e+").replace("e+-", "e-")
        // The exponent has two digits at least, as in Python: 1e-5 → "1e-05".
        s = s.replace(Regex("(?<=e[+-])(?=\\d$)"), "0")
        return s
    }

    private fun string(out: StringBuilder, s: String) {
        out.append('"')
        for (ch in s) {
            when (ch) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                else ->
                    if (ch.code < 0x20) out.append(String.format("\\u%04x", ch.code))
                    else out.append(ch)
            }
        }
        out.append('"')
    }
}
