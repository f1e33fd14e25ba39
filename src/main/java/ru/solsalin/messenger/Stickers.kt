/*
 * Reads a sticker's base64 "кадр" field from message meta, caches the decoded bytes by sticker id,
 * and turns those bytes into a Drawable. The bytes function runs first and its result is passed to
 * drawable. The cache is shared by all callers.
 */
package ru.solsalin.messenger

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Base64
import android.util.LruCache
import java.nio.ByteBuffer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Достаёт байты стикера из meta (с кэшем) и превращает их в Drawable. */
object Stickers {
    /**
     * The limit counts bytes, not entries, because sizeOf returns each array's length, so about 2
     * MiB of sticker data is kept.
     */
    private val bytesCache = object : LruCache<String, ByteArray>(2 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ByteArray) = value.size
    }

    fun bytes(id: String, meta: JsonObject): ByteArray? {
        bytesCache.get(id)?.let { return it }
        // A missing or non-primitive field gives null, and so does bad base64; in both cases
        // nothing is cached.
        val kadr = (meta["кадр"] as? JsonPrimitive)?.content ?: return null
        val data = try {
            Base64.decode(kadr, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            return null
        }
        bytesCache.put(id, data)
        return data
    }

    fun drawable(bytes: ByteArray, res: Resources): Drawable? {
        return try {
            // From API 28, ImageDecoder can decode animated images; older versions get a still
            // bitmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val src = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                ImageDecoder.decodeDrawable(src).also {
                    if (it is AnimatedImageDrawable) {
                        it.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE // повтор без конца
                        it.start()
                    }
                }
            } else {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { BitmapDrawable(res, it) }
            }
        } catch (_: Exception) {
            null
        }
    }
}
