package ru.solsalin.messenger

import ru.solsalin.protocol.Friend

internal class FriendPickerSwitchChange(
    private val toggle: (String) -> Unit,
    private val friend: Friend,
) : Function1<Boolean, Unit> {
    /**
     * The checked value is ignored; it runs the same toggle as a row tap.
     */
    override fun invoke(checked: Boolean) {
        this.toggle.invoke(this@FriendPickerSwitchChange.friend.pubkey)
    }
}
