package ru.solsalin.messenger

/**
 * Private, so only code in Step.kt can use these values.
 */
private enum class Step { Start, Create, Words, Pair }
