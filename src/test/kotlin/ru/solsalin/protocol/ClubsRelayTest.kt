/*
 * Runs a three-account club through a RelayStub. The club is created with one member, a third is
 * invited later, and both members accept once their invite shows. A text message and a 130000-byte
 * file from the owner must then reach both members. until returns the first non-null value of its
 * block, so it both waits and yields the message.
 */
package ru.solsalin.protocol

import android.app.Application
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.solsalin.protocol.Phone.Companion.phones
import ru.solsalin.stubs.relay.RelayStub

/** A club of three accounts through Messenger, sender keys and the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClubsRelayTest {
    /**
     * Each test instance gets its own relay, and down() stops it.
     */
    private val relay = RelayStub().start()

    @After fun down() = relay.stop()

    @Test fun clubCreatedJoinedAndItsMessageAndFileDelivered() {
        val (a, b, c) = phones(relay, "Аня", "Борис", "Вера")
        val cid = a.m.clubs!!.create("Книжный", listOf(b.pub)).id
        until { b.m.clubs!!.club(cid)?.takeIf { it.state == "invited" } }
        b.m.clubs!!.accept(cid)
        a.m.clubs!!.invite(cid, listOf(c.pub))
        until { c.m.clubs!!.club(cid)?.takeIf { it.state == "invited" } }
        c.m.clubs!!.accept(cid)

        val conv = a.m.clubs!!.conversation(cid, "")
        val mid = a.m.clubs!!.send(cid, "Читаем «Мастера»")
        for (p in listOf(b, c)) assertEquals("Читаем «Мастера»", until { p.message(conv, mid) }.body)
        // A file of 130000 bytes, in a repeating pattern that a byte-for-byte compare can check.
        val bytes = ByteArray(130_000) { (it % 7).toByte() }
        val fid = a.m.clubs!!.sendFile(cid, bytes, "глава1.txt", "text/plain")
        for (p in listOf(b, c)) {
            until { p.message(conv, fid) }
            // Each member's received file is written under its own downloads directory by name.
            assertArrayEquals(bytes, File(p.dir, "downloads/глава1.txt").readBytes())
        }
    }
}
