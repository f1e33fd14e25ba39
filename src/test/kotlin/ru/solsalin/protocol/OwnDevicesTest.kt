/*
 * Tests one account on several devices against a RelayStub. A second device joins through the
 * relay's device request and approval, and then receives friend changes, self-chat notes and
 * files, and backups. The pairing test walks the code-based path by hand. The new device posts a
 * sealed hello through PublicRelay, and the online device reads it, approves the device and
 * uploads the sealed account bundle in chunks. The new device then rebuilds its identity from
 * those chunks. A last test expects a chunk list cut short to be refused.
 */
package ru.solsalin.protocol

import android.app.Application
import java.io.File
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.solsalin.protocol.Phone.Companion.befriend
import ru.solsalin.protocol.Phone.Companion.na
import ru.solsalin.protocol.Phone.Companion.phones
import ru.solsalin.stubs.relay.RelayStub

/** Two devices of one account: joining, sync, notes to self, backups, pairing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OwnDevicesTest {
    private val relay = RelayStub().start()

    @After fun down() = relay.stop()

    /** The second device asks in, the first lets it in; both then count two devices. */
    private fun secondDevice(first: Phone): Phone {
        // The same Identity as first gives the same account pub, but Phone makes a fresh device
        // seed by default, so the relay sees a new device.
        val second = Phone(relay, first.me, "Ноутбук")
        second.m.connect()
        // The new device waits for deviceState none before asking in on its own relay client.
        until { second.m.deviceState.takeIf { it == "none" } }
        second.m.relay.request("POST", "/devices/request", buildJsonObject { put("name", "Ноутбук"); put("kind", "pc") })
        // The first device learns of the request only through a devices.changed event with op
        // device_request, which carries the dpub it must approve.
        val ask = first.event("devices.changed") { it.str("op") == "device_request" }
        assertTrue(first.m.relay.request("POST", "/devices/approve", buildJsonObject { put("dpub", ask.str("dpub")) }).ok)
        // After approval the second device reconnects; connect waits until m.connected is true.
        second.connect()
        until { first.m.deviceCount.takeIf { it == 2 } }
        return second
    }

    @Test fun approvedDeviceSeesTheNewFriend() {
        val (a, c) = phones(relay, "Аня", "Вера")
        val a2 = secondDevice(a)
        befriend(a, c)
        // a2 took no part in befriend, so its database must receive the accepted friend through
        // sync between a's devices.
        until { a2.db.friend(c.pub)?.takeIf { it.status == "accepted" } }
    }

    @Test fun selfChatTextAndFileReachTheOtherDevice() {
        val a = phones(relay, "Аня").single()
        val a2 = secondDevice(a)
        val note = a.m.selfChat!!.sendText("купить хлеб")
        assertEquals("купить хлеб", until { a2.message(a.pub, note) }.body)
        // 150 000 bytes repeat every 251 values, so a piece joined at a wrong offset would fail
        // the byte comparison.
        val bytes = ByteArray(150_000) { (it % 251).toByte() }
        val file = a.m.selfChat!!.sendFile(bytes, "список.txt", "text/plain", "file", emptyMap(), null)
        until { a2.message(a.pub, file) }
        assertArrayEquals(bytes, File(a2.dir, "downloads/список.txt").readBytes())
    }

    @Test fun backupArrivesOnTheOtherDevice() {
        val a = phones(relay, "Аня").single()
        val a2 = secondDevice(a)
        // 700 000 bytes of 7 under a backup-style name; they must show up under backups/<given
        // name>/ on a2, where Phone's backups provider points.
        val backup = File(a.dir, "lina-backup-2026-01-02-0930.linabak").apply { writeBytes(ByteArray(700_000) { 7 }) }
        a.m.relayFiles!!.backupSend(backup, "Телефон")
        val got = until { File(a2.dir, "backups/Телефон/${backup.name}").takeIf { it.exists() } }
        assertArrayEquals(backup.readBytes(), got.readBytes())
    }

    /** PairingFlow's protocol side: the new device shows a code, the online one ships the bundle. */
    @Test fun newDevicePairsThroughPublicRelay() {
        val a = phones(relay, "Аня").single()
        val code = Pairing.newCode(na)
        // key and rendezvous id both come from the code alone, so the two devices derive the same
        // values from it.
        val key = Pairing.key(code, na)
        val rid = Pairing.rendezvous(code, na)
        val seed = na.random(32)
        val hello = buildJsonObject { put("v", 1); put("dpub", DeviceKey(seed, na).dpub); put("name", "Планшет"); put("kind", "phone") }
        val open = PublicRelay(relay.url)
        assertTrue(open.hello(rid, Pairing.seal(key, hello.toString().toByteArray(), na)))
        // After a hello but before any chunks, status gives -1.
        assertEquals(-1, open.status(rid))

        // The online device reads the hello through its own relay client; the hello arrives as
        // standard base64 of the sealed bytes.
        val asked = a.m.relay.request("GET", "/pair/$rid")
        val got = Envelope.json.parseToJsonElement(Pairing.open(key, B64.fromStd(asked.body.str("hello")), na).decodeToString()).jsonObject
        assertTrue(a.m.relay.request("POST", "/devices/approve", buildJsonObject { put("dpub", got.str("dpub")); put("name", got.str("name")) }).ok)
        val bundle = buildJsonObject { put("v", 1); put("entropy", B64.std(a.me.entropy)); put("relay", a.m.relay.url) }
        // A 300 000-byte database is packed with the bundle into sealed chunks, and each chunk
        // must be PUT under its index with status 200.
        val chunks = Pairing.pack(key, bundle, ByteArray(300_000) { 3 }, na)
        chunks.forEachIndexed { i, c -> assertEquals(200, a.m.relay.bytes("PUT", "/pair/$rid/$i", c).first) }
        // done tells the relay the chunk count, which status then returns to the new device.
        assertTrue(a.m.relay.request("POST", "/pair/$rid/done", buildJsonObject { put("chunks", chunks.size) }).ok)

        val count = open.status(rid)!!
        val (mine, dbBytes) = Pairing.unpack(key, (0 until count).map { open.chunk(rid, it)!! }, na)
        assertEquals(300_000, dbBytes.size)
        // The tablet keeps the seed whose dpub was approved and rebuilds the account from the
        // received entropy, so its pub equals a's.
        val tablet = Phone(relay, Identity(B64.fromStd(mine.str("entropy")), na), "Планшет", seed).connect()
        assertEquals(a.pub, tablet.pub)
        open.forget(rid)
        // After forget the rendezvous is unknown: status gives null, where it gave -1 before the
        // upload.
        assertEquals(null, open.status(rid))
    }

    /** A database of two boxes that arrives without its last box is refused, not taken in part. */
    @Test fun pairingTransferCutShortIsRefused() {
        val key = na.random(32)
        val chunks = Pairing.pack(key, buildJsonObject { put("v", 1) }, na.random(300_000), na)
        // With these 300 000 bytes, pack yields exactly two chunks, so dropping the last one
        // leaves a partial database.
        assertEquals(2, chunks.size)
        assertThrows(ProtocolException::class.java) { Pairing.unpack(key, chunks.dropLast(1), na) }
    }
}
