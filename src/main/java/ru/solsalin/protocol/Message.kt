/*
 * One chat message with its peer, direction, kind, text, timestamp, delivery state, reply target
 * and JSON metadata.
 */
package ru.solsalin.protocol

import kotlinx.serialization.json.JsonObject

data class Message(
    val id: String,
    val peer: String,
    val direction: String,
    val kind: String = "text",
    val body: String = "",
    val ts: Double,
    val state: String,
    val replyTo: String? = null,
    val meta: JsonObject = JsonObject(emptyMap()),
)
