/*
 * Parses the bundled emodzi.json asset into emoji groups and a lowercase word index. The pair is
 * cached in a volatile field. search always goes through load, so only the first call reads the
 * asset and later calls reuse the cached result.
 */
package ru.solsalin.messenger

import android.content.Context
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object EmojiData {
    data class Group(val name: String, val icon: String, val emoji: List<String>)

    @Volatile private var cache: Pair<List<Group>, Map<String, String>>? = null

    // читает ассет один раз и кеширует разобранное
    fun load(ctx: Context): Pair<List<Group>, Map<String, String>> {
        cache?.let { return it }
        val root = Json.parseToJsonElement(
            ctx.assets.open("emodzi.json").bufferedReader().use { it.readText() }
        ).jsonObject
        // Each !! throws when a required key is missing. A malformed asset therefore makes load,
        // and with it every search, fail.
        val names = root["значки"]!!.jsonObject
        val groups = root["группы"]!!.jsonArray.map {
            val o = it.jsonObject
            val name = o["имя"]!!.jsonPrimitive.content
            Group(
                name = name,
                icon = names[name]?.jsonPrimitive?.content ?: "•",
                emoji = o["эмодзи"]!!.jsonArray.map { e -> e.jsonPrimitive.content }
            )
        }
        val index = root["слова"]!!.jsonObject
            .mapValues { (_, v) -> v.jsonPrimitive.content.lowercase(Locale.ROOT) }
        val value = groups to index
        cache = value
        return value
    }

    // эмодзи, у которых все слова запроса есть в ключе
    fun search(ctx: Context, query: String): List<String> {
        val (groups, index) = load(ctx)
        // Repeated spaces give empty pieces, which the filter drops. A blank query therefore
        // returns an empty list.
        val words = query.lowercase(Locale.ROOT).split(' ').filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        val out = mutableListOf<String>()
        // Results follow group order. An emoji listed in two groups appears twice.
        for (e in groups.flatMap { it.emoji }) {
            // если ключа нет, пробуем тот же символ без селектора VS16
            val key = index[e] ?: index[e.replace("\ufe0f", "")] ?: continue
            // Substring match in any order: the query "cat" also matches the key "catalog".
            if (words.all { key.contains(it) }) out += e
        }
        return out
    }
}
