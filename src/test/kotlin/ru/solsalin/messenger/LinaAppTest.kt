/*
 * End-to-end Robolectric tests that launch MainActivity over the Lina application against a
 * RelayStub started for each test instance. account() saves and opens an account directly, and
 * launch() passes the stub's URL as the relay_url extra plus any extra string pairs given. Screen
 * checks wait up to 30 seconds for text, and connection checks poll messenger.connected, because
 * relay traffic runs off the test thread. After every test the account is logged out and the stub
 * stopped, so the next test does not inherit either.
 */
package ru.solsalin.messenger

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.solsalin.protocol.DeviceKey
import ru.solsalin.protocol.Friend
import ru.solsalin.protocol.FriendStatus
import ru.solsalin.protocol.Identity
import ru.solsalin.protocol.Relay
import ru.solsalin.stubs.relay.RelayStub

/** Lina и MainActivity целиком, как их запускает система, против посредника-заглушки на loopback. */
@RunWith(RobolectricTestRunner::class)
class LinaAppTest {
    /**
     * An empty rule, because each test launches its activity through ActivityScenario rather than
     * through the rule.
     */
    @get:Rule val ui = createEmptyComposeRule()
    /**
     * Started when the test instance is built; JUnit builds one instance per test, so each test
     * has its own stub.
     */
    private val relay = RelayStub().start()
    private val lina get() = ApplicationProvider.getApplicationContext<Lina>()

    @After fun stop() {
        lina.logout()
        relay.stop()
    }

    /** Аккаунт на заглушке, открытый так же, как его открывает Lina.onCreate. */
    private fun account() {
        // New random entropy of 16 bytes and device seed of 32 bytes on every call, so tests never
        // share an identity.
        val a = AccountStore.Account(lina.na.random(16), lina.na.random(32), "Аня", relay.url)
        lina.accounts.save(a)
        lina.open(a)
    }

    private fun launch(vararg extras: Pair<String, String>): ActivityScenario<MainActivity> {
        val intent = Intent(lina, MainActivity::class.java).putExtra("relay_url", relay.url)
        // Only string extras are passed; the tests below use peer and tab this way.
        extras.forEach { intent.putExtra(it.first, it.second) }
        return ActivityScenario.launch(intent)
    }

    /**
     * substring = true, so a label that sits inside a longer text also counts as seen.
     */
    private fun see(text: String) = ui.waitUntil(30_000) {
        ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The safe call treats a missing messenger as not connected and keeps waiting.
     */
    private fun connected() = ui.waitUntil(30_000) { lina.messenger?.connected == true }

    @Test
    fun startsOnWelcomeWithoutAccount() = launch().use {
        see("Создать аккаунт")
        assertNull(lina.account)
        // Новый аккаунт пойдёт на релей из extra relay_url.
        assertEquals(relay.url, lina.relayUrl)
    }

    @Test
    fun opensChatListAndDeviceIsOnline() {
        account()
        launch().use {
            see("Lina ID друга")
            connected()
            // online is read from the relay's own device list, and single() also asserts that
            // exactly one device is registered.
            val devices = lina.messenger!!.relay.request("GET", "/devices").body["devices"] as JsonArray
            assertTrue(devices.single().jsonObject["online"]!!.jsonPrimitive.boolean)
        }
    }

    @Test
    fun extrasOpenChatAndReminders() {
        account()
        val bob = Identity.generate(lina.na)
        // The friend is written straight into the database as accepted, with no friend-request
        // exchange.
        lina.db!!.saveFriend(Friend(bob.pub, boxPub = bob.boxPub, displayName = "Боря", status = FriendStatus.ACCEPTED))
        // The peer extra must open that chat, showing both the call button and the friend's name;
        // use closes each scenario before the next launch.
        launch("peer" to bob.pub).use { see("Звонок"); see("Боря") }
        launch("tab" to "reminders").use { see("Пока ничего не запланировано") }
    }

    @Test
    fun deviceRequestIsApproved() {
        account()
        launch().use {
            connected()
            // A second device of the same identity, built from the account's entropy with a new
            // random device seed.
            val tablet = Relay(relay.url, Identity(lina.account!!.entropy, lina.na), DeviceKey(lina.na.random(32), lina.na), "Планшет", "tablet")
            tablet.request("POST", "/devices/request", buildJsonObject { put("name", "Планшет"); put("kind", "tablet") })
            see("Впустить «Планшет»?")
            // Matched inside a dialog, since the same word can appear elsewhere on screen.
            ui.onNode(hasText("Впустить") and hasAnyAncestor(isDialog())).performClick()
            // Approval is confirmed from the tablet's side by polling its state at the relay until
            // it reads registered.
            ui.waitUntil(30_000) { tablet.request("GET", "/devices/state").body["state"]?.jsonPrimitive?.content == "registered" }
        }
    }

    @Test
    fun linkRetriesWhileRelayIsDown() {
        account()
        // Synchronized, because the collector appends from an IO thread while waitUntil reads on
        // the test thread.
        val topics = Collections.synchronizedList(mutableListOf<String>())
        val scope = CoroutineScope(Dispatchers.IO)
        // Collects the topic of every application event for the whole test; the scope is cancelled
        // at the end.
        scope.launch { lina.events.collect { topics += it.first } }
        launch().use {
            connected()
            relay.stop()
            // Пока релея нет, линк пробует снова и снова (2, 4, … с).
            ui.waitUntil(30_000) { topics.count { it == "relay.disconnected" } >= 2 }
            // The same stub object is started again; the link must reconnect without any action
            // from the test.
            relay.start()
            connected()
        }
        scope.cancel()
    }

    @Test
    fun logoutWhileMailIsHandledLeavesTheAppRunning() {
        val crashes = Collections.synchronizedList(mutableListOf<Throwable>())
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Every exception that escapes a thread is collected instead of ending the process, so the
        // test can assert afterwards that there were none.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            account()
            launch().use {
                connected()
                // Поток почты занят; ответ релея о присутствии ждёт за ним, когда нажимают «Выйти».
                lina.messenger!!.later(0) { Thread.sleep(1500) }
                // The short sleeps let the blocking task start first and put the presence request
                // behind it.
                Thread.sleep(200)
                lina.messenger!!.watchPeer(Identity.generate(lina.na).pub)
                Thread.sleep(200)
                ui.onNodeWithText("Профиль").performClick()
                ui.onNodeWithText("Выйти с этого устройства").performScrollTo().performClick()
                see("Создать аккаунт")
                // Gives the 1.5 s blocking task time to end and the queued relay reply time to be
                // handled after logout, while the collecting handler is still installed.
                Thread.sleep(2000)
            }
        } finally {
            // Перехватчик не остаётся следующим тестам, даже если этот упал.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // Comparing against an empty list puts any caught crashes into the failure message.
        assertEquals(emptyList<Throwable>(), crashes.toList())
    }

    @Test
    fun showsOverLockScreenOnlyWhileCallLasts() {
        account()
        launch().use { scenario ->
            fun locked(): Boolean {
                // Idling first lets the activity react to the new Calls.current before the flag is
                // read.
                ui.waitForIdle()
                var on = false
                // The flag is read from the Robolectric shadow inside onActivity, on the main
                // thread.
                scenario.onActivity { on = shadowOf(it).showWhenLocked }
                return on
            }
            // Ringing and active must both keep the activity over the lock screen, and clearing
            // the current call must turn it off.
            Calls.current = Calls.Info("x", "ringing"); assertTrue(locked())
            Calls.current = Calls.Info("x", "active"); assertTrue(locked())
            Calls.current = null; assertFalse(locked())
        }
    }
}
