package ru.solsalin.messenger

import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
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

@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    private val app: Lina get() = ApplicationProvider.getApplicationContext()

    /** Аккаунт, как его заводит онбординг; релей — свободный порт на этой машине, где никто не слушает. */
    private fun account(): AccountStore.Account {
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        app.getSharedPreferences("lina", Context.MODE_PRIVATE).edit()
            .putString("relay_url", "http://127.0.0.1:$port").commit()
        return app.createAccount("Аня")
    }

    @Test
    fun accountIsKeptUntilLogout() {
        val a = account()
        val back = AccountStore(app).load()!!
        assertArrayEquals(a.entropy, back.entropy)
        assertArrayEquals(a.deviceSeed, back.deviceSeed)
        assertEquals("Аня" to a.relay, back.displayName to back.relay)
        app.logout()
        assertNull(AccountStore(app).load())
    }

    @Test
    fun serviceRunsWithTheAccountAndTakesTheMicOnlyDuringCalls() {
        account()
        val started = shadowOf(app).nextStartedService
        assertEquals(LinaService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(LinaService::class.java, started).create().startCommand(0, 1)
        assertTrue(LinaService.running)
        assertEquals(Notifications.ONGOING_ID, shadowOf(service.get()).lastForegroundNotificationId)

        val mic = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        service.withIntent(Intent(app, LinaService::class.java).setAction("call_on")).startCommand(0, 2)
        assertNotEquals(0, service.get().foregroundServiceType and mic)
        service.withIntent(Intent(app, LinaService::class.java).setAction("call_off")).startCommand(0, 3)
        assertEquals(0, service.get().foregroundServiceType and mic)

        app.logout()
        assertEquals(LinaService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertFalse(LinaService.running)
    }

    @Test
    fun receivedFilesGoToPublicDownloadsOnlyWhenItIsWritable() {
        account()
        val clubs = app.messenger!!.clubs!!
        val public = Attachments.publicDownloads()
        Attachments.reconsider()
        assertEquals(public, clubs.downloads!!())

        // Файл на месте папки «Загрузки/Lina»: туда не пишется, принятое уходит в папку приложения.
        public.deleteRecursively()
        public.parentFile!!.mkdirs()
        public.writeText("")
        Attachments.reconsider()
        assertEquals(Attachments.appDownloads(app), clubs.downloads!!())
        public.delete()
    }
}
