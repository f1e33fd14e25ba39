/*
 * Robolectric tests of the application's base services: the stored account, the foreground
 * service, the choice of download folder and the own avatar. Each test first creates an account
 * through the account helper, which writes the relay URL into the "lina" shared preferences and
 * only then calls createAccount. The tests then act through the application object and check the
 * result on disk, in the service intents recorded by Robolectric, or at a RelayStub. A test that
 * leaves state behind, such as a file at the public downloads path, removes it before it returns.
 */
package ru.solsalin.messenger

import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.solsalin.protocol.DeviceKey
import ru.solsalin.protocol.Envelope
import ru.solsalin.protocol.Relay
import ru.solsalin.protocol.str
import ru.solsalin.stubs.relay.RelayStub

@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    /**
     * A getter, so each use asks ApplicationProvider for the current application instance.
     */
    private val app: Lina get() = ApplicationProvider.getApplicationContext()

    /** Аккаунт, как его заводит онбординг; по умолчанию релей — свободный порт на этой машине, где никто не слушает. */
    private fun account(
        relay: String = "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort },
    ): AccountStore.Account {
        // The default relay comes from binding a loopback ServerSocket on port 0 and closing it at
        // once: the port was free a moment ago and nothing listens on it. commit writes
        // synchronously, so the URL is stored before createAccount runs.
        app.getSharedPreferences("lina", Context.MODE_PRIVATE).edit().putString("relay_url", relay).commit()
        return app.createAccount("Аня")
    }

    @Test
    fun accountIsKeptUntilLogout() {
        val a = account()
        // load returns null when nothing is stored, so the !! is already the first check that
        // createAccount persisted the account.
        val back = AccountStore(app).load()!!
        assertArrayEquals(a.entropy, back.entropy)
        assertArrayEquals(a.deviceSeed, back.deviceSeed)
        // Comparing pairs checks the name and the relay in one assertion.
        assertEquals("Аня" to a.relay, back.displayName to back.relay)
        // A fresh AccountStore after logout must find nothing.
        app.logout()
        assertNull(AccountStore(app).load())
    }

    @Test
    fun serviceRunsWithTheAccountAndTakesTheMicOnlyDuringCalls() {
        account()
        // nextStartedService pops the oldest intent the Robolectric shadow recorded; creating the
        // account must have started LinaService.
        val started = shadowOf(app).nextStartedService
        assertEquals(LinaService::class.java.name, started.component?.className)
        // Robolectric does not run a started service by itself, so buildService with the captured
        // intent drives create and startCommand by hand.
        val service = Robolectric.buildService(LinaService::class.java, started).create().startCommand(0, 1)
        assertTrue(LinaService.running)
        // The service must have gone to the foreground with the ongoing notification's id.
        assertEquals(Notifications.ONGOING_ID, shadowOf(service.get()).lastForegroundNotificationId)

        val mic = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        // call_on must add the microphone bit to foregroundServiceType and call_off must clear it;
        // each check masks with FOREGROUND_SERVICE_TYPE_MICROPHONE so other type bits do not
        // matter.
        service.withIntent(Intent(app, LinaService::class.java).setAction("call_on")).startCommand(0, 2)
        assertNotEquals(0, service.get().foregroundServiceType and mic)
        service.withIntent(Intent(app, LinaService::class.java).setAction("call_off")).startCommand(0, 3)
        assertEquals(0, service.get().foregroundServiceType and mic)

        app.logout()
        // Logout must stop the service; destroy is then called by hand, because the stop is only
        // recorded by the shadow.
        assertEquals(LinaService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertFalse(LinaService.running)
    }

    @Test
    fun receivedFilesGoToPublicDownloadsOnlyWhenItIsWritable() {
        account()
        // downloads is a function, so each call below reads the current choice instead of a value
        // fixed at setup.
        val clubs = app.messenger!!.clubs!!
        val public = Attachments.publicDownloads()
        // reconsider is called after each change to the public folder, so the following
        // downloads() call reflects it.
        Attachments.reconsider()
        assertEquals(public, clubs.downloads!!())

        // Файл на месте папки «Загрузки/Lina»: туда не пишется, принятое уходит в папку приложения.
        public.deleteRecursively()
        // An empty plain file is put at the folder's path, so the path exists but cannot hold
        // files.
        public.parentFile!!.mkdirs()
        public.writeText("")
        Attachments.reconsider()
        assertEquals(Attachments.appDownloads(app), clubs.downloads!!())
        // The blocking file is removed so later tests find the public path free.
        public.delete()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ownAvatarIsStoredAtBothSizesAndSentToOwnDevices() {
        // A real stub is needed because the test reads the mailbox of a second device.
        val stub = RelayStub().start()
        try {
            val a = account(stub.url)
            val me = app.me!!
            // Телефон — первое устройство аккаунта; второе просится, телефон его одобряет.
            val phone = Relay(stub.url, me, DeviceKey(a.deviceSeed, app.na), "Телефон", "phone")
            // A random device seed makes the PC a new device of the same identity me.
            val pc = Relay(stub.url, me, DeviceKey(app.na.random(32), app.na), "ПК", "pc")
            // refreshDevices runs before and after the approval, so the messenger knows of the PC
            // by the time the avatar is set.
            app.messenger!!.refreshDevices()
            pc.request("POST", "/devices/request", buildJsonObject { put("name", "ПК"); put("kind", "pc") })
            assertTrue(phone.request("POST", "/devices/approve", buildJsonObject { put("dpub", pc.devicePub) }).ok)
            app.messenger!!.refreshDevices()

            val picture = File(app.cacheDir, "face.png")
            // A 400 by 300 PNG, larger than both stored sizes, so scaling down is visible in the
            // widths checked below.
            picture.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            Avatars.setOwnFromUri(Uri.fromFile(picture))

            val dir = File(app.filesDir, "avatars")
            fun width(name: String) = File(dir, name).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size).width }
            // The stored WebP files are decoded back, so actual pixel widths are compared: 256 for
            // the full avatar, 64 for the thumbnail.
            assertEquals(256 to 64, width("me.webp") to width("me_thumb.webp"))
            // Each envelope in the PC's mailbox is opened with the own identity and me.pub as
            // sender; at least one must be a profile op carrying a non-empty avatar.
            val letters = pc.mailbox().second.map { Envelope.open(me, String(it.data), me.pub, app.na) }
            assertTrue(letters.any { it.str("op") == "profile" && it.str("avatar").isNotEmpty() })
        } finally {
            // The stub stops even when an assertion fails, so its port and threads do not reach
            // later tests.
            stub.stop()
        }
    }
}
