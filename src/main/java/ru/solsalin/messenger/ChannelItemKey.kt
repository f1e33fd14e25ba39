package ru.solsalin.messenger

/**
 * Ключ элемента списка каналов по его индексу.
 */
class ChannelItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * The index must be within items; the key function gets the raw item.
     */
    override fun invoke(
        index: Int
    ): Any? = key(items[index])
}
