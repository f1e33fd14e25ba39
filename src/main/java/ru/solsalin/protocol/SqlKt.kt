/*
 * Row getters return an empty or zero value, never throwing, when a column is missing or
 * unconvertible.
 */
@file:JvmName("SqlKt")

package ru.solsalin.protocol

/** первая строка результата либо null */
fun Sql.row(sql: String, vararg args: Any?): Map<String, Any?>? = rows(sql, *args).firstOrNull()

fun Map<String, Any?>.s(k: String): String = this[k]?.toString() ?: ""
/**
 * Numbers convert directly, and text such as "42" parses to 42.
 */
fun Map<String, Any?>.l(k: String): Long = (this[k] as? Number)?.toLong() ?: this[k]?.toString()?.toLongOrNull() ?: 0
fun Map<String, Any?>.d(k: String): Double = (this[k] as? Number)?.toDouble() ?: this[k]?.toString()?.toDoubleOrNull() ?: 0.0
fun Map<String, Any?>.b(k: String): ByteArray = this[k] as? ByteArray ?: ByteArray(0)
