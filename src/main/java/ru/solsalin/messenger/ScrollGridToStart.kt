/*
 * Jumps the grid without animation back to its first item.
 */
package ru.solsalin.messenger

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollGridToStart(grid: LazyGridState) = grid.scrollToItem(0)
