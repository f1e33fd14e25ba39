package ru.solsalin.messenger

class ClubListContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
	
	/**
	 * Out-of-range i throws from items[i], so contentType is never called with a missing item.
	 */
	override fun invoke(i: Int) = contentType(items[i])
}
