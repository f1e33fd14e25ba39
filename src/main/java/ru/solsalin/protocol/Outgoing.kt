/*
 * Immutable holder for an outgoing payload to a peer, with attempt count, next-try time and
 * optional recipients.
 */
package ru.solsalin.protocol

data class Outgoing(
    val id: String,
    val peer: String,
    val kind: String,
    val payload: ByteArray,
    val attempts: Int = 0,
    val nextTryAt: Double = 0.0,
    val recipients: List<String>? = null,
)
