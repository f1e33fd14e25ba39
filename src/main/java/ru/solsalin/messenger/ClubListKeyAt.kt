package ru.solsalin.messenger

class ClubListKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
	
	/**
	 * i must be a valid index into items, or items[i] throws before key runs.
	 */
	override fun invoke(i: Int) = key(items[i])
}
