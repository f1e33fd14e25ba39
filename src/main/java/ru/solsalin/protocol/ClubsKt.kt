package ru.solsalin.protocol

import kotlinx.serialization.json.JsonArray

// пустой массив вместо null
internal fun JsonArray?.orEmpty(): JsonArray = this ?: JsonArray(emptyList())
