/*
 * Checks file sending between two friends through RelayFiles. A 200 000-byte file goes through
 * send and a 1 200 000-byte file goes through bigSend, and each must arrive as a message with the
 * given id. Each must also arrive as identical bytes in the receiver's downloads folder.
 */
package ru.solsalin.protocol

import android.app.Application
import java.io.File
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.solsalin.protocol.Phone.Companion.befriend
import ru.solsalin.protocol.Phone.Companion.phones
import ru.solsalin.stubs.relay.RelayStub

/** Files between two friends through RelayFiles: a small one in mail, a big one through /files. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RelayFilesTest {
    private val relay = RelayStub().start()

    @After fun down() = relay.stop()

    @Test fun smallAndBigFileArrive() {
        val (a, b) = phones(relay, "Аня", "Борис")
        befriend(a, b)
        // A letter from Boris tells Anya what his Lina can take.
        val hi = b.m.sendMessage(a.pub, "шли")
        // No file is sent until Anya has stored Boris's letter.
        until { a.message(b.pub, hi) }

        // Patterns with periods 13 and 17 make misplaced or repeated pieces show up in the byte
        // comparison.
        val small = ByteArray(200_000) { (it % 13).toByte() }
        a.m.relayFiles!!.send(b.pub, "f1", small, "фото.jpg", "image/jpeg", "image", JsonObject(emptyMap()), null)
        until { b.message(a.pub, "f1") }
        assertArrayEquals(small, File(b.dir, "downloads/фото.jpg").readBytes())

        val big = File(a.dir, "фильм.mp4").apply { writeBytes(ByteArray(1_200_000) { (it % 17).toByte() }) }
        // bigSend reads from a File rather than from bytes in memory.
        a.m.relayFiles!!.bigSend(b.pub, "f2", big, big.name, "video/mp4", "video", JsonObject(emptyMap()), null)
        until { b.message(a.pub, "f2") }
        assertArrayEquals(big.readBytes(), File(b.dir, "downloads/фильм.mp4").readBytes())
    }
}
