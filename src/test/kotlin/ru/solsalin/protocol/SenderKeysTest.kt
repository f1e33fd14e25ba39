/*
 * Checks club sender keys between two identities, each keeping key state in its own SqliteStorage
 * database. a seals three letters for club-1, and only the first result carries the key to give to
 * b. b cannot open anything until it accepts that key. After that the letters open out of order, a
 * skipped one opens only once, and a letter does not open under another sender's pub.
 */
package ru.solsalin.protocol

import java.io.File
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.solsalin.messenger.AndroidSodium
import ru.solsalin.messenger.SqliteStorage

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SenderKeysTest {
    private val na = AndroidSodium()

    private fun keys(name: String, me: Identity): SenderKeys {
        val ctx = RuntimeEnvironment.getApplication()
        // Each name gets its own database file under the app's files dir, so a and b keep separate
        // keys.
        return SenderKeys(SqliteStorage(ctx, File(ctx.filesDir, "$name/messenger.db")).sql, me, na)
    }

    @Test
    fun skippedMessageOpensOnceAfterTheNext() {
        val a = Identity.generate(na); val b = Identity.generate(na)
        val ka = keys("a", a); val kb = keys("b", b)
        // Members are a and b, and the third list names b. Only the first sealed result's giveTo
        // holds b; the later ones are empty.
        fun seal(text: String) = ka.seal("club-1", listOf(a.pub, b.pub), listOf(b.pub), buildJsonObject {
            put("club_id", "club-1"); put("text", text); put("ts", System.currentTimeMillis() / 1000.0)
        })
        fun envelope(s: SenderKeys.Sealed) = Envelope.json.parseToJsonElement(s.envelope.decodeToString()).jsonObject

        val first = seal("один"); val second = seal("два"); val third = seal("три")
        assertEquals(listOf(b.pub), first.giveTo)
        assertTrue(second.giveTo.isEmpty())
        assertThrows(SenderKeys.NoKey::class.java) { kb.open(a.pub, envelope(first)) }

        assertTrue(kb.acceptKey("club-1", a.pub, first.key))
        assertEquals("один", kb.open(a.pub, envelope(first)).str("text"))
        // Opening the third letter before the second makes b step past the second and keep its key
        // for later.
        assertEquals("три", kb.open(a.pub, envelope(third)).str("text"))
        assertEquals("два", kb.open(a.pub, envelope(second)).str("text"))
        // Ключ пропущенного письма годится один раз; чужой отправитель не проходит.
        assertThrows(ProtocolException::class.java) { kb.open(a.pub, envelope(second)) }
        assertThrows(ProtocolException::class.java) { kb.open(b.pub, envelope(third)) }
    }
}
