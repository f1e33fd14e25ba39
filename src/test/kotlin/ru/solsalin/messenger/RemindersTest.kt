package ru.solsalin.messenger

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import java.net.ServerSocket
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.solsalin.protocol.Repeats

/** Issue 8: the screen, the alarm path end to end, and Готово / snooze moving the alarm. */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    @get:Rule val compose = createComposeRule()

    private val app get() = Lina.instance
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** A fresh account whose relay is a closed loopback port: nothing here needs the relay. */
    private fun signIn() {
        val port = ServerSocket(0).use { it.localPort }
        app.open(AccountStore.Account(app.na.random(16), app.na.random(32), "Тест", "http://127.0.0.1:$port"))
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
        compose.setContent { RemindersScreen() }
        compose.onNodeWithText("Новое").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Таблетки")
        compose.onNodeWithText("Сохранить").performClick()
        drain()
        val r = Reminders.book!!.all().single()
        assertEquals("Таблетки", r.name)
        assertEquals(ms(r.next!!), alarms.peekNextScheduledAlarm()!!.triggerAtMs)
        compose.onNodeWithText("Таблетки").assertExists()
    }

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
}
