package ru.solsalin.messenger

import java.io.File
import kotlin.comparisons.compareValues

// Backups sorted by file name, descending.
private class BackupsByNameDesc : Comparator<File> {
    /**
     * The arguments are swapped to give descending order, and equal names compare as 0.
     */
    override fun compare(a: File, b: File) = compareValues(b.name, a.name)
}
