/*
 * Tests Clubs between two accounts with real SQLite storage but no relay: each Relay points at a
 * closed local port, so letters stay in the outbox. deliver() moves them by hand, handing each due
 * outbox entry to the receiver as fetchMail would and then marking it done. Tests cover document
 * validation and roles, channel edits, bans and time text, and slow mode, key resending and
 * deletion.
 */
package ru.solsalin.protocol

import java.io.File
import java.net.ServerSocket
import java.util.Calendar
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.solsalin.messenger.AndroidSodium
import ru.solsalin.messenger.SqliteStorage

/** Клубы двух аккаунтов на настоящей базе; письма переносятся из очереди одного к другому без сервера. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ClubsTest {
    private val na = AndroidSodium()
    // Свободный порт на этой машине: посредника нет, письма остаются в очереди.
    private val nowhere = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    /**
     * Each account gets a new identity, a database under its name in the app's files directory,
     * and a display name.
     */
    private fun account(name: String): Messenger {
        val ctx = RuntimeEnvironment.getApplication()
        val me = Identity.generate(na)
        val store = SqliteStorage(ctx, File(ctx.filesDir, "$name/messenger.db"))
        store.setSetting("display_name", name)
        return Messenger(me, store, Relay(nowhere, me, DeviceKey(na.random(32), na), name, "phone"), na, store.sql)
    }

    /** Разбирает письма [from] к [to] так, как их разобрал бы fetchMail. */
    private fun deliver(from: Messenger, to: Messenger) {
        // Double.MAX_VALUE as the time makes every queued entry due, up to 1000 entries.
        for (o in from.db.dueOutbox(Double.MAX_VALUE, 1000)) {
            val text = o.payload.decodeToString()
            // club_g entries go to any account in their recipients. Other entries go only when
            // their peer is this account; they are opened as envelopes and passed to letter by
            // type.
            if (o.kind == "club_g" && o.recipients?.contains(to.me.pub) == true)
                to.clubs!!.group(o.id, from.me.pub, Envelope.json.parseToJsonElement(text).jsonObject)
            else if (o.peer == to.me.pub) Envelope.open(to.me, text, from.me.pub, na).let {
                to.clubs!!.letter(from.me.pub, it.str("type"), it)
            }
            // Entries addressed to neither are also marked done, so one deliver empties the
            // sender's queue.
            from.db.outboxDone(o.id)
        }
    }

    @Test
    fun documentRulesRolesAndRoundTrip() {
        val a = account("Аня"); val b = account("Боря")
        val other = Identity.generate(na).pub
        val club = a.clubs!!.create("Шахматы", listOf(b.me.pub, other))
        val doc = a.clubs!!.document(club)

        // validDocument чистит необязательное и отвергает сломанное.
        val clean = a.clubs!!.validDocument(JsonObject(doc + ("name" to JsonPrimitive("")) + ("secret" to JsonPrimitive("x"))))!!
        // An empty name comes back as «Клуб» and a secret comes back empty.
        assertEquals("Клуб", clean.str("name"))
        assertEquals("", clean.str("secret"))
        // Changing id or owner makes the document invalid, so null is returned.
        assertNull(a.clubs!!.validDocument(JsonObject(doc + ("id" to JsonPrimitive("chess")))))
        assertNull(a.clubs!!.validDocument(JsonObject(doc + ("owner" to JsonPrimitive(b.me.pub)))))

        // Приглашение от другого доходит (фильтр писем касается только моих собственных).
        deliver(a, b)
        assertEquals("invited", b.clubs!!.club(club.id)!!.state)
        b.clubs!!.accept(club.id)
        deliver(b, a)

        a.clubs!!.setRole(club.id, b.me.pub, "admin")
        deliver(a, b)
        val mine = a.clubs!!.club(club.id)!!
        val theirs = b.clubs!!.club(club.id)!!
        assertEquals(a.clubs!!.document(mine), b.clubs!!.document(theirs))
        assertEquals("admin", theirs.roleOf(b.me.pub))

        // The owner may act on an admin; the admin may act on a plain member, but not on the owner
        // or on itself.
        assertTrue(a.clubs!!.canTouch(mine, b.me.pub))
        assertTrue(b.clubs!!.canTouch(theirs, other))
        assertFalse(b.clubs!!.canTouch(theirs, a.me.pub))
        assertFalse(b.clubs!!.canTouch(theirs, b.me.pub))
    }

    @Test
    fun channelsBansAndTimesReachTheOtherMember() {
        val a = account("Аня"); val b = account("Боря")
        val other = Identity.generate(na).pub
        val cid = a.clubs!!.create("Шахматы", listOf(b.me.pub, other)).id

        val ch = a.clubs!!.addChannel(cid, "Новости", "text").channels.last()
        // Channel ids are 1 to 12 lowercase Latin letters or digits.
        assertTrue(Regex("[a-z0-9]{1,12}").matches(ch.str("id")))
        assertTrue(a.db.history(cid).any { it.body == "Новый канал: «Новости»" })
        val id = ch.str("id")
        a.clubs!!.renameChannel(cid, id, "Важное")
        a.clubs!!.setReadonly(cid, id, true)
        a.clubs!!.ban(cid, other, 3600)
        deliver(a, b)

        val got = b.clubs!!.club(cid)!!
        val seen = got.channels.first { it.str("id") == id }
        assertEquals("Важное", seen.str("name"))
        assertEquals(JsonPrimitive(true), seen["readonly"])
        assertEquals("ban", (got.modlog.last() as JsonObject).str("act"))
        assertNotNull(got.bans[other])

        // The local calendar time is passed as seconds in a Double. The expected text carries that
        // day, month and time, while 0.0 gives the text for a ban with no end.
        val cal = Calendar.getInstance().apply { set(2026, Calendar.MARCH, 5, 14, 7, 0) }
        assertEquals(" — до 5 марта, 14:07", a.clubs!!.whenText(cal.timeInMillis / 1000.0))
        assertEquals(" — пока не снимут", a.clubs!!.whenText(0.0))
    }

    @Test
    fun slowModeResendAndDelete() {
        val a = account("Аня"); val b = account("Боря")
        val cid = a.clubs!!.create("Шахматы", listOf(b.me.pub)).id
        deliver(a, b)
        b.clubs!!.accept(cid)
        a.clubs!!.slowMode(cid, 300)
        deliver(a, b)

        // The slow-mode value reaches the member through deliver.
        assertEquals(300L, b.clubs!!.club(cid)!!.slow)
        b.clubs!!.send(cid, "первое")
        // Within slow mode the member's second message throws, while the owner's two sends below
        // go through.
        assertThrows(ProtocolException::class.java) { b.clubs!!.send(cid, "второе") }
        a.clubs!!.send(cid, "хозяину можно")
        a.clubs!!.send(cid, "и ещё раз")

        deliver(a, b)
        // resend reports how many members got the key again; here that is the one member, whose
        // club_skey entry is queued.
        assertEquals("Ключ дослан участникам: 1.", a.clubs!!.resend(cid))
        assertTrue(a.db.dueOutbox(Double.MAX_VALUE).any { it.kind == "club_skey" && it.peer == b.me.pub })

        // Deleting removes the club from the owner's store entirely; the member instead keeps it
        // with state removed.
        a.clubs!!.delete(cid)
        assertNull(a.clubs!!.club(cid))
        deliver(a, b)
        assertEquals("removed", b.clubs!!.club(cid)!!.state)
        // Only incoming texts are counted, so the member's own sent message is left out.
        assertEquals(setOf("хозяину можно", "и ещё раз"),
            b.db.history(cid).filter { it.direction == "in" && it.kind == "text" }.map { it.body }.toSet())
    }
}
