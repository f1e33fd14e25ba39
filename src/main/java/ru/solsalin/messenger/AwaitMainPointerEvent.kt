/*
 * Shorthand extension that suspends until the next pointer event arrives in the Main pass.
 */
package ru.solsalin.messenger

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.awaitMainPointerEvent() = awaitPointerEvent(PointerEventPass.Main)
