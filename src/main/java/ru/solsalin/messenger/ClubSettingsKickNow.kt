/*
 * When invoked, removes the member by pubkey from club cid, with no further checks.
 */
package ru.solsalin.messenger

import ru.solsalin.protocol.Clubs

internal class ClubSettingsKickNow(
    private val clubs: Clubs,
    private val cid: String,
    private val member: Clubs.Member,
) : () -> Unit {
    override fun invoke() {
        clubs.kick(cid, member.pubkey)
    }
}
