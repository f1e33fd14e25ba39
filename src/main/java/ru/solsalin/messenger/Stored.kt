package ru.solsalin.messenger

import java.io.File

/**
 * Private to this file. equals and hashCode use all four fields.
 */
private data class Stored(val file: File, val size: Long, val part: Boolean, val oldPlace: Boolean)
