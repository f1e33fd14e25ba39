package ru.solsalin.messenger

import kotlinx.serialization.json.JsonObject

// Maps a lazy list index to the key of the item at that index.
class ProtocolsItemKeyFunction(
    private val key: (Any?) -> Any, private val items: List<JsonObject>,
) : (Int) -> Any {
    /**
     * Throws if i is outside items; keys must stay unique across the list.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
