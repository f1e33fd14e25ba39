/*
 * Runs end-to-end tests of personal messages between two fresh accounts, each with one connected
 * Phone on a RelayStub made per test and stopped after it. Each test befriends the pair, sends
 * with Messenger.sendMessage and polls both local databases with until for the state the sender
 * records: sent, read, queued or failed. Narrowing limits through relay.config forces the failure
 * paths.
 */
package ru.solsalin.protocol

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.solsalin.protocol.Phone.Companion.befriend
import ru.solsalin.protocol.Phone.Companion.phones
import ru.solsalin.stubs.relay.RelayStub

/** Personal mail between two accounts through Messenger and the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessengerRelayTest {
    /**
     * JUnit makes one instance per test method, so each test gets its own started stub.
     */
    private val relay = RelayStub().start()

    @After fun down() = relay.stop()

    @Test fun contactThenMessageWithReceiptAndReadMark() {
        val (a, b) = phones(relay, "Аня", "Борис")
        befriend(a, b)
        val id = a.m.sendMessage(b.pub, "Привет")
        assertEquals("Привет", until { b.message(a.pub, id) }.body)
        until { a.message(b.pub, id)?.takeIf { it.state == "sent" } }
        b.m.markRead(a.pub)
        until { a.message(b.pub, id)?.takeIf { it.state == "read" } }
    }

    @Test fun outboxSendsOnceTheRelayIsBack() {
        val (a, b) = phones(relay, "Аня", "Борис")
        befriend(a, b)
        relay.stop()
        val id = a.m.sendMessage(b.pub, "Ты тут?")
        // With the relay down, the send returns at once and the message waits as queued.
        assertEquals("queued", a.message(b.pub, id)!!.state)
        relay.start()
        // Both phones are reconnected by hand; the queued letter is then expected to go out
        // without a new send.
        a.connect(); b.connect()
        assertEquals("Ты тут?", until { b.message(a.pub, id) }.body)
    }

    @Test fun mailNobodyFetchedComesBackAsFailed() {
        val (a, b) = phones(relay, "Аня", "Борис")
        befriend(a, b)
        b.m.disconnect()
        // With a one-second mail lifetime and b offline, nobody fetches the letter; a is expected
        // to mark it failed and emit message.failed.
        relay.config.mailTtlSeconds = 1
        val id = a.m.sendMessage(b.pub, "Куда пропал?")
        until { a.message(b.pub, id)?.takeIf { it.state == "failed" } }
        a.event("message.failed") { it.str("id") == id }
    }

    @Test fun letterOverTheRelayLimitFailsAtOnce() {
        val (a, b) = phones(relay, "Аня", "Борис")
        befriend(a, b)
        relay.config.mailMaxBytes = 4000
        // 3000 Cyrillic letters take 6000 bytes in UTF-8, over the 4000-byte limit before any
        // sealing, so the state is already failed when sendMessage returns, with no polling.
        val id = a.m.sendMessage(b.pub, "о".repeat(3000))
        assertEquals("failed", a.message(b.pub, id)!!.state)
        assertTrue(a.event("message.failed") { it.str("id") == id }.str("reason").startsWith("too_big"))
    }
}
