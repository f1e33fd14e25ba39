package ru.solsalin.messenger

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A missing key or a non-primitive value yields "".
 */
private fun str(o: JsonObject, k: String): String = (o[k] as? JsonPrimitive)?.content ?: ""
