package ru.solsalin.messenger

import android.content.Context
import android.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Авторские паки из assets/author_stickers/: в каждой папке pak.json и кадры N.webp. */
object AuthorPacks {
    data class Pack(val id: String, val name: String, val numbers: List<Int>)

    // Кэш списка паков; заполняется первым вызовом list().
    @Volatile private var cache: List<Pack>? = null

    /** Список паков в assets, отсортированный по папкам, с именем и номерами из pak.json. */
    fun list(ctx: Context): List<Pack> = cache ?: buildList {
        // Folders are sorted so the pack order is the same on every call; a missing
        // author_stickers folder gives an empty list.
        // A listing that names the files inside the folders ("id/N.webp", as Robolectric's
        // assets give) is cut back to the folder names.
        for (id in ctx.assets.list("author_stickers")?.map { it.substringBefore('/') }?.distinct()?.sorted().orEmpty()) {
            try {
                val text = ctx.assets.open("author_stickers/$id/pak.json").reader().use { it.readText() }
                val obj = Json.parseToJsonElement(text).jsonObject
                // A missing or non-integer "номер" in any entry throws, and the catch drops the
                // whole pack, not just that frame.
                add(Pack(
                    id = id,
                    name = obj["имя"]?.jsonPrimitive?.content ?: id,
                    numbers = (obj["стикеры"] as? JsonArray).orEmpty()
                        .map { it.jsonObject["номер"]!!.jsonPrimitive.content.toInt() },
                ))
            } catch (e: Exception) {
                // Битый pak.json — пак пропускаем.
            }
        }
    }.also { cache = it }

    fun bytes(ctx: Context, pack: String, n: Int): ByteArray =
        ctx.assets.open("author_stickers/$pack/$n.webp").use { it.readBytes() }

    /** Метаданные и байты кадра в base64. */
    fun meta(ctx: Context, pack: String, n: Int, own: Boolean = false): Map<String, Any> {
        val bytes = if (own) OwnStickers.bytes(ctx, pack, n) else bytes(ctx, pack, n)
        // "вес" is the raw byte count, not the length of the base64 string.
        return mapOf(
            "пак" to pack,
            "номер" to n,
            "кадр" to Base64.encodeToString(bytes, Base64.NO_WRAP),
            "вес" to bytes.size,
        )
    }
}
