/*
 * Content-type function that gives every item null, so all items share one type.
 */
package ru.solsalin.messenger

object ClubSettingsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
