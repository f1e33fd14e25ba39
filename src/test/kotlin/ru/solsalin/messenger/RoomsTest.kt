/*
 * Tests club voice rooms between the app's account and two club members. Each member is its own
 * Messenger with its own database and device key on the same RelayStub. start() creates the club
 * from the app's account; each member then fetches the invite, accepts it and connects both mail
 * and signals. Members queue every club signal they receive. Tests call Rooms on the UI thread,
 * send signals from members, and wait for members' replies or for Rooms state. LiveKit.rooms shows
 * which media rooms exist. stop() leaves and declines, disconnects the members, logs out and stops
 * the relay.
 */
package ru.solsalin.messenger

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import io.livekit.android.LiveKit
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.solsalin.protocol.DeviceKey
import ru.solsalin.protocol.Identity
import ru.solsalin.protocol.Messenger
import ru.solsalin.protocol.PyJson
import ru.solsalin.protocol.Relay
import ru.solsalin.stubs.relay.RelayStub

/** Club voice rooms: Аня is the app; Боря and Вера are club members played by their own Messenger. */
@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()
    private val relay = RelayStub().start()
    private val lina get() = Lina.instance
    private val members = mutableListOf<Member>()
    private lateinit var cid: String
    /**
     * The channel used as the room in every test; roomSettings changes only this channel.
     */
    private val ch = "golos"

    /**
     * Each member has its own identity, a database file under a directory named after it, and a
     * Relay device of kind phone. Creating a member appends it to members, so members keeps
     * creation order.
     */
    private inner class Member(name: String) {
        val id = Identity(lina.na.random(16), lina.na)
        val db = SqliteStorage(lina, File(lina.filesDir, "$name/messenger.db"))
        val m = Messenger(id, db, Relay(relay.url, id, DeviceKey(lina.na.random(32), lina.na), name, "phone"), lina.na, db.sql)
        /**
         * Filled by onClubSignal, which may run off the test thread; hence a blocking queue.
         */
        private val got = LinkedBlockingQueue<JsonObject>()

        init {
            m.onClubSignal = { _, data -> got.add(data) }
            members += this
        }

        /** The next signal of this kind; Аня's main thread runs meanwhile. */
        fun next(op: String): JsonObject {
            var d: JsonObject? = null
            until("получен $op") { got.poll()?.let { if (it.s("op") == op) d = it }; d != null }
            return d!!
        }

        /**
         * Sends one signal to the app's account, naming this room's channel and club and the given
         * op.
         */
        fun send(op: String) = m.signals.send(lina.me!!.pub, buildJsonObject { put("gc", ch); put("club", cid); put("op", op) })
    }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            if (System.currentTimeMillis() > end) fail("не дождались: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Аня's club with Боря and Вера in it, everyone on the relay. */
    @Before fun start() {
        lina.open(AccountStore.Account(lina.na.random(16), lina.na.random(32), "Аня", relay.url))
        // Both connections are awaited: club letters travel through the messenger, room signals
        // through signals.
        until("Аня на связи") { lina.messenger?.connected == true && lina.messenger?.signals?.connected == true }
        val b = Member("bor"); val v = Member("vera")
        cid = lina.messenger!!.clubs!!.create("Кружок", listOf(b.id.pub, v.id.pub)).id
        for (x in members) {
            // Each member fetches mail until the invite shows as invited; only then can it accept
            // and connect.
            until("приглашение") { x.m.fetchMail(); x.m.clubs!!.club(cid)?.state == "invited" }
            x.m.clubs!!.accept(cid)
            x.m.connect()
            until("на связи") { x.m.connected && x.m.signals.connected }
        }
    }

    @After fun stop() {
        // Runs on the UI thread, where Rooms is driven, so the next test starts with no room and
        // no pending invite.
        ui.runOnUiThread { Rooms.leave(); Rooms.decline() }
        members.forEach { it.m.disconnect() }
        lina.logout()
        relay.stop()
    }

    /** The room's settings in Аня's copy of the club (as an admin's computer would set them). */
    private fun roomSettings(vararg s: Pair<String, Any>) {
        val club = lina.messenger!!.clubs!!.club(cid)!!
        val channels = club.channels.map { c ->
            if (c.s("id") != ch) c else JsonObject(c + ("settings" to buildJsonObject {
                // Only Int and Boolean values are handled; any other type fails the cast.
                s.forEach { (k, v) -> if (v is Int) put(k, v) else put(k, v as Boolean) }
            }))
        }
        // Writes the changed channel list straight into the clubs table, bypassing the club's own
        // update path.
        lina.db!!.sql.exec("UPDATE clubs SET channels=? WHERE id=?", PyJson.dumps(kotlinx.serialization.json.JsonArray(channels), false), cid)
    }

    private fun joinRoom() {
        ui.runOnUiThread { Rooms.join(cid, ch) }
        until("в комнате") { Rooms.stage == "in" }
    }

    @Test
    fun inviteRingsThenTimesOutAndRingAllReachesMembers() {
        // Members in creation order: the first is "bor", the second is "vera".
        val (b, v) = members
        b.send("ring")
        until("приглашение у Ани") { Rooms.invite != null }
        assertEquals(b.id.pub, Rooms.invite!!.who)
        // Advances the main looper's clock by 46 seconds; by then the unanswered invite must have
        // been cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        assertNull(Rooms.invite)

        // Боря rang from the room, so he counts as in it: only Вера is called.
        joinRoom()
        ui.runOnUiThread { Rooms.ringAll() }
        v.next("ring")
    }

    @Test
    fun joiningExchangesInAndHereAndBothAreListed() {
        val (b, _) = members
        joinRoom()
        // Joining sends join to the members; the member's here reply must then put both accounts
        // in who().
        b.next("join")
        b.send("here")
        until("Боря в комнате") { Rooms.who(cid, ch).toSet() == setOf(lina.me!!.pub, b.id.pub) }
        // The other direction: a join from the member is answered with here.
        b.send("join")
        b.next("here")
    }

    @Test
    fun fullRoomAnswersFull() {
        val (b, v) = members
        // With a limit of 2, the app's account and the first member fill the room, so the second
        // member's join gets full.
        roomSettings("limit" to 2)
        joinRoom()
        b.send("in")
        until("Боря в комнате") { b.id.pub in Rooms.who(cid, ch) }
        v.send("join")
        v.next("full")
    }

    @Test
    fun leavingTellsTheOthers() {
        val (b, v) = members
        joinRoom()
        ui.runOnUiThread { Rooms.leave() }
        b.next("leave"); v.next("leave")
        assertNull(Rooms.current)
        // Leaving must also close the LiveKit room, not just clear Rooms.current.
        assertTrue(LiveKit.rooms.isEmpty())
    }

    @Test
    fun muteAndPushToTalkChangeWhatTheStripShows() {
        joinRoom()
        ui.activity.setContent { RoomStrip { it() } }
        // The last LiveKit room is the one just joined.
        val mic = LiveKit.rooms.last().localParticipant
        until("микрофон открыт") { mic.isMicrophoneEnabled }
        ui.onNodeWithContentDescription("Микрофон").performClick()
        until("микрофон закрыт") { Rooms.muted && !mic.isMicrophoneEnabled }

        ui.runOnUiThread { Rooms.leave() }
        // The room is left before the settings change, so the next join reads ptt.
        roomSettings("ptt" to true)
        joinRoom()
        ui.waitUntil(10_000) { ui.onAllNodesWithText("держите микрофон, чтобы говорить", substring = true).fetchSemanticsNodes().isNotEmpty() }
        ui.runOnUiThread { Rooms.talk(true) }
        ui.waitUntil(10_000) { ui.onAllNodesWithText("· говорите", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // In push-to-talk mode the microphone opens only while talk(true) holds.
        until("микрофон на время речи") { LiveKit.rooms.last().localParticipant.isMicrophoneEnabled }
    }
}
