package ru.solsalin.messenger

/**
 * Тип содержимого элемента списка каналов по его индексу.
 */
class ChannelItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * The index must be within items; contentType gets the raw item.
     */
    override fun invoke(
        index: Int
    ): Any? = contentType(items[index])
}
