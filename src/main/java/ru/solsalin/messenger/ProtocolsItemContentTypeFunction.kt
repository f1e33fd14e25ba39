package ru.solsalin.messenger

import kotlinx.serialization.json.JsonObject

// Maps a lazy list index to the content type of the item at that index.
class ProtocolsItemContentTypeFunction(
    private val contentType: (Any?) -> Any?, private val items: List<JsonObject>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, otherwise the lookup throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
