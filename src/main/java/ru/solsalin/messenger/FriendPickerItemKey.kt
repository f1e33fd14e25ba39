package ru.solsalin.messenger

import ru.solsalin.protocol.Friend

// Maps a list index to the key of the friend at that index.
class FriendPickerItemKey(
    private val key: Function1<Friend, Any>,
    private val items: List<Friend>,
) : Function1<Int, Any> {
    /**
     * index must lie within items, else get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return this@FriendPickerItemKey.key.invoke(this@FriendPickerItemKey.items.get(index))
    }
}
