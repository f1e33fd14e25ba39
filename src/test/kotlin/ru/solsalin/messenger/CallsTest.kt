/*
 * Runs call and file scenarios under Robolectric between the app (Lina) and extra Messenger
 * accounts on a local RelayStub. start opens a fresh account in the app and waits until both its
 * messenger and its signal channel are connected. Each Phone then creates a second identity,
 * writes an accepted friendship into both databases and queues every signal it receives along with
 * the sending device. Tests drive the app through Direct and Calls and check the other side with
 * Phone.next, while until polls a condition and idles the main looper. stop ends any open call,
 * clears Calls.lastEnd and disconnects every phone before stopping the relay.
 */
package ru.solsalin.messenger

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.solsalin.protocol.DeviceKey
import ru.solsalin.protocol.Friend
import ru.solsalin.protocol.Identity
import ru.solsalin.protocol.Messenger
import ru.solsalin.protocol.Relay
import ru.solsalin.protocol.row
import ru.solsalin.stubs.relay.RelayStub

/** Звонки и файлы между телефоном (Lina) и другим телефоном, которого играет второй аккаунт. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * Shared AndroidSodium instance that supplies random values and is passed into every Identity,
     * DeviceKey and Messenger built here.
     */
    private val na = AndroidSodium()
    private lateinit var relay: RelayStub
    private lateinit var app: Lina
    /**
     * Each Phone adds itself in its init block, so stop can disconnect all of them.
     */
    private val phones = mutableListOf<Phone>()

    /** Другой телефон: чужой аккаунт на том же посреднике, шлёт те же сигналы, что и Lina. */
    private inner class Phone(val name: String) {
        val id = Identity.generate(na)
        // Each phone keeps its database and downloads in a folder under the app's filesDir named
        // after the phone, so two phones in one test use separate files.
        val dir = File(app.filesDir, name).apply { mkdirs() }
        val db = SqliteStorage(app, File(dir, "messenger.db"))
        // A complete Messenger for this identity on the same relay as the app, with its own random
        // device key and the phone's SQLite connection.
        val m = Messenger(id, db, Relay(relay.url, id, DeviceKey(na.random(32), na), name, "phone"), na, db.sql)
        // Holds each received signal paired with the sender's device id until next takes it.
        private val got = LinkedBlockingQueue<Pair<JsonObject, String>>()
        // next sets this to the device that sent the last matched signal, and send addresses its
        // replies there.
        private var dev = ""

        init {
            // The first argument is ignored, so signals from any peer land in the same queue.
            m.onSignal = { _, data, fromDev -> got.add(data to fromDev) }
            m.clubs?.downloads = { dir }
            // Writing the friendship as accepted on both sides skips the invite exchange.
            db.saveFriend(Friend(app.me!!.pub, boxPub = app.me!!.boxPub, status = "accepted"))
            app.db!!.saveFriend(Friend(id.pub, boxPub = id.boxPub, status = "accepted"))
            phones += this
        }

        fun connect() {
            m.connect()
            // Returns only once both the messenger and its signal channel report connected, and
            // fails after 30 seconds.
            until("$name на связи") { m.connected && m.signals.connected }
        }

        /** Следующий сигнал этого вида от Lina; прочие (sdp, ice, need-channel) пропускаются. */
        fun next(type: String): JsonObject {
            // Discards queued signals of other types. Each poll waits up to 30 s, so a missing
            // signal fails with an AssertionError that names the phone and the type instead of
            // hanging. Example: with sdp, ice and hangup queued, next("hangup") drops the first
            // two.
            while (true) {
                val (data, from) = got.poll(30, TimeUnit.SECONDS) ?: throw AssertionError("$name не получил $type")
                if (data.str("type") == type) { dev = from; return data }
            }
        }

        // Builds the JSON from the type plus string fields and sends it to the app's account. For
        // example, send("call-accepted") sends {"type":"call-accepted"} to the device stored in
        // dev.
        fun send(type: String, vararg fields: Pair<String, String>) =
            m.signals.send(app.me!!.pub, buildJsonObject { put("type", type); fields.forEach { put(it.first, it.second) } }, dev)
    }

    /**
     * Checks ok until it returns true and fails after 30 s. Each round idles the main looper so
     * work posted to it runs, then sleeps 20 ms so background threads can progress.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            if (System.currentTimeMillis() > end) fail("не дождались: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Before
    fun start() {
        relay = RelayStub().start()
        app = RuntimeEnvironment.getApplication() as Lina
        // The decline test looks for a CATEGORY_CALL notification, so the notification permission
        // is granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Each test opens a new account with random values in the shared application instance.
        app.open(AccountStore.Account(na.random(16), na.random(32), "Аня", relay.url))
        until("Lina на связи") { app.messenger?.connected == true && app.messenger?.signals?.connected == true }
    }

    @After
    fun stop() {
        // Calls is shared state that does not belong to this test object, so a call left open is
        // ended and the wait confirms it is cleared before the next test.
        if (Calls.current != null) Direct.endCall("ended")
        until("звонок закрыт") { Calls.current == null }
        // Reset so an end reason from one test cannot leak into another test's assertNull.
        Calls.lastEnd = null
        phones.forEach { it.m.disconnect() }
        app.messenger?.disconnect()
        relay.stop()
    }

    @Test
    fun outgoingCallRingsIsAcceptedAndHangsUpOnBoth() {
        val bob = Phone("bob").apply { connect() }
        Direct.startCall(bob.id.pub)
        // video arrives as a string, and "false" marks a voice call.
        assertEquals("false", bob.next("call").str("video"))
        until("вызов") { Calls.current?.stage == "calling" }
        bob.send("call-accepted")
        until("разговор") { Calls.current?.stage == "active" }
        Direct.endCall("ended")
        bob.next("hangup")
        until("отбой") { Calls.current == null }
        // A hangup by the user leaves no end reason, unlike the timer case.
        assertNull(Calls.lastEnd)
    }

    @Test
    fun incomingCallWhileBusyIsAnsweredBusy() {
        val bob = Phone("bob").apply { connect() }
        val cleo = Phone("cleo").apply { connect() }
        Direct.startCall(cleo.id.pub)
        cleo.next("call")
        // Cleo's call is still current, so Bob's incoming call must be refused with reason busy
        // while the current peer stays Cleo.
        bob.send("call")
        assertEquals("busy", bob.next("hangup").str("reason"))
        assertEquals(cleo.id.pub, Calls.current?.peer)
    }

    @Test
    fun declineFromTheNotificationEndsTheRinging() {
        val bob = Phone("bob").apply { connect() }
        bob.send("call")
        until("звонит") { Calls.current?.stage == "ringing" }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        until("уведомление") { nm.allNotifications.any { it.category == Notification.CATEGORY_CALL } }
        // Delivers the decline action straight to the receiver, as tapping the notification would.
        CallActionReceiver().onReceive(app, Intent(app, CallActionReceiver::class.java).setAction("decline"))
        bob.next("hangup")
        until("отклонён") { Calls.current == null }
        until("уведомление снято") { nm.allNotifications.none { it.category == Notification.CATEGORY_CALL } }
    }

    @Test
    fun unansweredCallEndsWhenTheTimerFires() {
        val bob = Phone("bob").apply { connect() }
        Direct.startCall(bob.id.pub)
        bob.next("call")
        until("вызов") { Calls.current?.stage == "calling" }
        // Calling run directly does what the timer would do, so the test does not wait for the
        // timeout.
        DirectStartCallTask().run()
        bob.next("hangup")
        until("отбой") { Calls.current == null }
        // The timer path records this end text, while a plain hangup leaves none.
        assertEquals("Не ответили.", Calls.lastEnd)
    }

    @Test
    fun fileToOfflineFriendGoesThroughTheRelayAndArrives() {
        // Bob stays offline until later, so the file cannot be handed over directly.
        val bob = Phone("bob")
        // Bob's Lina takes files through the relay (learned from his letters).
        app.db!!.setSetting("fc:${bob.id.pub}", "1")
        val file = File(app.cacheDir, "заметка.txt").apply { writeText("привет через сервер") }
        // The error callback fails the test on any reported error.
        Direct.sendFile(bob.id.pub, file, file.name, "text/plain", "file") { fail(it) }
        // The outgoing row reaches done while Bob is still offline, which means the upload to the
        // relay finished on its own.
        until("ушёл через сервер") {
            app.db!!.sql.row("SELECT state FROM files WHERE peer=? AND direction='out'", bob.id.pub)?.get("state") == "done"
        }
        bob.connect()
        until("принят") { bob.db.sql.row("SELECT state FROM files WHERE direction='in'")?.get("state") == "done" }
        val path = bob.db.sql.row("SELECT path FROM files WHERE direction='in'")!!["path"].toString()
        // After Bob connects, his incoming row reaches done and the saved file holds the original
        // text.
        assertEquals("привет через сервер", File(path).readText())
    }
}
