package ru.solsalin.messenger

// Default content type for lazy list items: always null.
object ProtocolsItemNullContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item under one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
