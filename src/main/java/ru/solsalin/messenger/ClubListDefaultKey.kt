package ru.solsalin.messenger

object ClubListDefaultKey : (Any?) -> Any? {
	/**
	 * Returns null for every item, including null, so no item gets a distinct key.
	 */
	override fun invoke(item: Any?) = null
}
