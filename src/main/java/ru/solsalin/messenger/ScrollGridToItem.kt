/*
 * Jumps the grid without animation to the item index stored at starts[gi].
 */
package ru.solsalin.messenger

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollGridToItem(
    grid: LazyGridState,
    starts: List<Int>,
    gi: Int,
) = grid.scrollToItem(starts[gi])
