package ru.solsalin.messenger

import ru.solsalin.protocol.Friend

// Maps a list index to the content type of the friend at that index.
class FriendPickerItemContentType(
    private val contentType: Function1<Friend, Any?>,
    private val items: List<Friend>,
) : Function1<Int, Any?> {
    /**
     * index must lie within items; a null content type is returned unchanged.
     */
    override fun invoke(index: Int): Any? {
        return this@FriendPickerItemContentType.contentType.invoke(this@FriendPickerItemContentType.items.get(index))
    }
}
