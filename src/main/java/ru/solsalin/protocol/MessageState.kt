/*
 * String values of message delivery state, as held in Message.state.
 */
package ru.solsalin.protocol

/** Состояния доставки сообщения. */
object MessageState {
    const val QUEUED = "queued"
    const val SENT = "sent"
    const val DELIVERED = "delivered"
    const val READ = "read"
    const val FAILED = "failed"
}
