package ru.solsalin.messenger

// Default content type of a lazy list item: none.
object ClubSettingsNullContentType : Function1<String?, Void?> {
    /**
     * Returns null for every key, so all items share one content type.
     */
    override fun invoke(it: String?): Void? {
        return null
    }
}
