/*
 * Tests Updates against an UpdateServer that serves a release with a given version code. serve()
 * starts a server and points Updates at it; stop() undoes both after each test. Check and install
 * work in the background, and the test polls the main looper until Updates.busy is empty or a
 * given condition holds. It then reads Updates.available, Updates.error and the server's record of
 * requests.
 */
package ru.solsalin.messenger

import android.os.Looper
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.solsalin.stubs.updates.UpdateServer

/** Issue 9: check, signature, resumed download and the installer session, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app get() = Lina.instance
    /**
     * A second serve() in one test overwrites this, so that test stops the earlier server itself.
     */
    private var srv: UpdateServer? = null

    @After fun stop() { srv?.stop(); Updates.overrideUrl(null) }

    private fun serve(code: Long) = UpdateServer(code = code).start().also {
        srv = it; Updates.overrideUrl(it.url)
    }

    /** Runs the main looper until the update job is over (or the given state is reached). */
    private fun waitFor(cond: () -> Boolean = { Updates.busy.isEmpty() }) {
        val end = System.currentTimeMillis() + 10_000
        do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        while (!cond() && System.currentTimeMillis() < end)
    }

    private fun check() { Updates.check(); waitFor() }

    @Test fun newerSignedReleaseIsOfferedOlderIsNot() {
        serve(15); check()
        assertEquals("", Updates.error)
        assertEquals(15L, Updates.available?.code)
        // A release with version 13, older than the 15 just offered, leaves nothing available.
        srv!!.stop(); serve(13); check()
        assertNull(Updates.available)
    }

    @Test fun editedDescriptorIsRefused() {
        val s = serve(16)
        // Adding a changed notes field to the served descriptor must fail the authenticity check.
        s.descriptor = JsonObject(s.descriptor + ("notes" to JsonPrimitive("Другие заметки")))
        check()
        assertEquals("обновление не прошло проверку подлинности — ставить его нельзя", Updates.error)
    }

    @Test fun downloadResumesAndSessionGetsTheFile() {
        val s = serve(17); check()
        val half = s.apk.size / 2
        // Half the apk is already in the cache file. install must then fetch only the rest with
        // one Range request from half onward, and the finished file must equal the whole apk.
        File(app.cacheDir, "update-17.apk").writeBytes(s.apk.copyOf(half))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Updates.install(app)
        // The installer here takes the session and answers without a status: the receiver reports it.
        waitFor { Updates.error.startsWith("Не установилось") }
        assertEquals("Не установилось (1): система не сказала почему", Updates.error)
        assertEquals(listOf("bytes=$half-"), s.ranges.toList())
        assertArrayEquals(s.apk, File(app.cacheDir, "update-17.apk").readBytes())
        // One installer session exists, owned by this app's package.
        assertEquals(app.packageName, app.packageManager.packageInstaller.allSessions.single().appPackageName)
    }
}
