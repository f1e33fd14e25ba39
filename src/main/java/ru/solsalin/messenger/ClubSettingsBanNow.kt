/*
 * When invoked, sends the ban for the member's pubkey in club cid, lasting sec seconds.
 */
package ru.solsalin.messenger

import ru.solsalin.protocol.Clubs

internal class ClubSettingsBanNow(
    private val clubs: Clubs,
    private val cid: String,
    private val member: Clubs.Member,
    private val sec: Long,
) : () -> Unit {
    override fun invoke() {
        clubs.ban(cid, member.pubkey, sec)
    }
}
