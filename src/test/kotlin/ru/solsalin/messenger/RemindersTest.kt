package ru.solsalin.messenger

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.net.ServerSocket
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.solsalin.protocol.DeviceKey
import ru.solsalin.protocol.Identity
import ru.solsalin.protocol.Messenger
import ru.solsalin.protocol.Relay
import ru.solsalin.protocol.ReminderBook
import ru.solsalin.protocol.Repeats
import ru.solsalin.stubs.relay.RelayStub

/** Issue 8: the screen, the alarm path end to end, and Готово / snooze moving the alarm. */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = Lina.instance
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Signed out, so this test's app stops reconnecting once it is over. */
    @After fun signOut() = app.logout()

    /** A closed loopback port: an address that answers nothing. */
    private val nowhere = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

    /** A fresh account whose relay is nowhere: nothing here needs the relay. */
    private fun signIn() {
        app.open(AccountStore.Account(app.na.random(16), app.na.random(32), "Тест", nowhere))
    }

    /** Waits for the app's background queue, then runs what it posted to the main thread. */
    private fun drain() {
        val done = CountDownLatch(1)
        app.background { done.countDown() }
        done.await(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun ms(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private fun minute() = LocalDateTime.now().withSecond(0).withNano(0)

    /** Fires the next alarm the way the system would and rings what is due. */
    private fun fire(): Notification {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
        drain()
        return notes.allNotifications.single()
    }

    @Test fun newReminderFromScreenSetsAlarmAtItsTime() {
        signIn()
        // The notification's tap opens the app on the reminders tab.
        val intent = Intent(app, MainActivity::class.java).putExtra("tab", "reminders").putExtra("updates_url", nowhere)
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.onNodeWithText("Новое").performClick()
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("Таблетки")
            compose.onNodeWithText("Сохранить").performClick()
            drain()
            val r = Reminders.book!!.all().single()
            assertEquals("Таблетки", r.name)
            assertEquals(ms(r.next!!), alarms.peekNextScheduledAlarm()!!.triggerAtMs)
            compose.onNodeWithText("Таблетки").assertExists()
        }
    }

    /** A phone-sized screen, so the alarm screen's buttons are on it. */
    @Config(qualifiers = "w400dp-h800dp")
    @Test fun firedAlarmRingsAndSnoozeFromAlarmScreenMovesIt() {
        signIn()
        Reminders.save(null, "Вода", "", minute().minusMinutes(1), "once")
        val n = fire()
        assertEquals("reminders", n.channelId)
        assertEquals(listOf("Готово", "На 5 мин"), n.actions.map { it.title.toString() })
        assertTrue(n.flags and Notification.FLAG_INSISTENT != 0)
        ActivityScenario.launch<AlarmActivity>(shadowOf(n.fullScreenIntent).savedIntent).use {
            compose.onNodeWithText("Вода").assertExists()
            compose.onNodeWithText("На 5 мин").performClick()
            drain()
        }
        val next = Reminders.book!!.all().single().next!!
        assertTrue(next.isAfter(minute().plusMinutes(3)))
        assertEquals(ms(next), alarms.peekNextScheduledAlarm()!!.triggerAtMs)
        assertTrue(notes.allNotifications.isEmpty())
    }

    @Test fun dailyCopyFromOtherDeviceMovesToNextDayAfterDone() {
        signIn()
        val at = Repeats.format(minute().minusMinutes(1))
        val rec = mapOf("id" to "d1", "имя" to "Зарядка", "когда" to at, "повтор" to "daily",
            "следующее" to at, "изменено" to System.currentTimeMillis() / 1000.0)
        Reminders.applyCopy(JsonObject(mapOf("op" to JsonPrimitive("reminder"),
            "rec" to JsonObject(rec.mapValues { (_, v) -> if (v is Double) JsonPrimitive(v) else JsonPrimitive(v as String) }))))
        fire().actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        drain()
        val next = Repeats.parse(at)!!.plusDays(1)
        assertEquals(next, Reminders.book!!.get("d1")!!.next)
        assertEquals(ms(next), alarms.peekNextScheduledAlarm()!!.triggerAtMs)
    }

    /** The phone is the app; the tablet is the same account's second device, driven by the protocol. */
    @Test fun reminderSavedOnOneDeviceAppearsOnTheOther() {
        val relay = RelayStub().start()
        try {
            val entropy = app.na.random(16)
            app.open(AccountStore.Account(entropy, app.na.random(32), "Телефон", relay.url))
            val phone = app.messenger!!
            // The first device of the account registers itself on its first call.
            assertEquals("registered", phone.stateAtRelay().replace("free", "registered"))
            // GET /devices/state registers nobody: this call makes the phone the account's first device
            // before the tablet asks (else the tablet's request could take that place).
            phone.refreshDevices()
            val id = Identity(entropy, app.na)
            val tablet = Relay(relay.url, id, DeviceKey(app.na.random(32), app.na), "Планшет", "tablet")
            tablet.request("POST", "/devices/request", buildJsonObject {
                put("name", JsonPrimitive("Планшет")); put("kind", JsonPrimitive("tablet")) })
            assertTrue(phone.relay.request("POST", "/devices/approve",
                buildJsonObject { put("dpub", JsonPrimitive(tablet.devicePub)) }).ok)
            val events = LinkedBlockingQueue<JsonObject>()
            val store = SqliteStorage(app, File(app.filesDir, "tablet/messenger.db"))
            val m2 = Messenger(id, store, tablet, app.na, store.sql) { t, p -> if (t == "own.reminders") events.add(p) }
            phone.refreshDevices(); m2.refreshDevices()

            Reminders.save(null, "Позвонить маме", "", minute().plusHours(2), "once")
            drain()
            m2.fetchMail()
            val book2 = ReminderBook(File(app.filesDir, "tablet/reminders.json"))
            events.forEach { book2.apply(it) }
            assertEquals("Позвонить маме", book2.all().single().name)

            val r = book2.save(null, "Купить хлеб", "", minute().plusHours(3), "daily")
            m2.sync("reminder", mapOf("rec" to book2.wire(r)))
            val end = System.currentTimeMillis() + 10_000
            while (Reminders.book!!.get(r.id) == null && System.currentTimeMillis() < end) { phone.fetchMail(); drain() }
            assertEquals("Купить хлеб", Reminders.book!!.get(r.id)?.name)
        } finally { relay.stop() }
    }
}
