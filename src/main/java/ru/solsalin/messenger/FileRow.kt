/*
 * An immutable file-transfer record. The received byte count defaults to zero.
 */
package ru.solsalin.messenger

import java.io.File

data class FileRow(
    val path: File?,
    val state: String,
    val direction: String,
    val remoteId: String,
    val received: Long = 0   // сколько уже принято
)
