/*
 * String values of a contact's friendship state, as held in Friend.status.
 */
package ru.solsalin.protocol

/** Состояния дружбы. */
object FriendStatus {
    const val ACCEPTED = "accepted"
    const val PENDING_IN = "pending_in"
    const val PENDING_OUT = "pending_out"
    const val BLOCKED = "blocked"
}
