/*
 * Maps a list index to the key computed from the item at that index.
 */
package ru.solsalin.messenger

class ClubSettingsItemKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
