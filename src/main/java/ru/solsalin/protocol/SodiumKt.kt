@file:JvmName("SodiumKt")

package ru.solsalin.protocol

/**
 * Lowercase, two digits per byte: 0x0f → "0f", -1 → "ff".
 */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/** UTF-8 текст, дополненный нулями или обрезанный до 16 байт */
fun personal(text: String): ByteArray =
    text.toByteArray(Charsets.UTF_8).copyOf(16)
