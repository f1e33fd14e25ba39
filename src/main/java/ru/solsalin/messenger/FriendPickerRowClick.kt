package ru.solsalin.messenger

import ru.solsalin.protocol.Friend

internal class FriendPickerRowClick(
    private val toggle: (String) -> Unit,
    private val friend: Friend,
) : Function0<Unit> {
    /**
     * Tapping the row toggles this friend by pubkey, same as the switch.
     */
    override fun invoke() {
        this.toggle.invoke(this@FriendPickerRowClick.friend.pubkey)
    }
}
