package ru.solsalin.messenger

import ru.solsalin.protocol.Friend

object FriendPickerNoKey : Function1<Friend, Void?> {
    /**
     * Gives nothing for any friend; the result is always null.
     */
    override fun invoke(it: Friend): Void? {
        return null
    }
}
