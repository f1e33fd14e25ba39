package ru.solsalin.messenger

import kotlin.comparisons.compareValues

// Stored items by size, largest first.
private class StorageBySizeDesc : Comparator<Stored> {
    /**
     * The arguments are swapped, so larger sizes sort first.
     */
    override fun compare(a: Stored, b: Stored) = compareValues(b.size, a.size)
}
