/*
 * Value record for one device, holding presence flags and a last-seen time.
 */
package ru.solsalin.messenger

internal data class Device(
    val dpub: String,
    val name: String,
    val kind: String,
    val online: Boolean,
    val lastSeen: Double,
    val me: Boolean,
)
