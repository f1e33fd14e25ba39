/*
 * Contact record: keys, names, friendship status, safety number, verification time, presence and
 * profile version.
 */
package ru.solsalin.protocol

data class Friend(
    val pubkey: String,
    val boxPub: String = "",
    val nickname: String = "",
    val displayName: String = "",
    val status: String,
    val safetyNumber: String = "",
    val verifiedAt: Double? = null,
    val online: Boolean = false,
    val profileVersion: Int = 0,
)
