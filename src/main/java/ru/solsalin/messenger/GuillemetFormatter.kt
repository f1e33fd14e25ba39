package ru.solsalin.messenger

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

// Wraps a JSON primitive's content in guillemets.
internal object GuillemetFormatter : (JsonElement) -> CharSequence {
    /**
     * Throws if the element is not a JSON primitive; JsonNull shows as «null».
     */
    override fun invoke(it: JsonElement): CharSequence =
        "«" + it.jsonPrimitive.content + "»"
}
