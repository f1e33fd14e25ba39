/*
 * Drives the app's Lina tab in Robolectric against a PcStandIn computer on the same account, with
 * both talking through a RelayStub. Each test begins with start(): it opens a fresh account, lets
 * the computer join through an approve request from the phone, and waits until the relay lists the
 * computer online. tab() then shows the screen and waits for Remote to select this computer. Tests
 * click through the UI and check both the texts shown and the requests the computer records in
 * pc.seen. stop() shuts down the computer, then the account, then the relay.
 */
package ru.solsalin.messenger

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.solsalin.protocol.Mnemonic
import ru.solsalin.stubs.pc.PcStandIn
import ru.solsalin.stubs.relay.RelayStub

/** The Lina tab against the computer stand-in, both on the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    /**
     * The rule launches MainActivity before start() runs; tab() later replaces its content with
     * LinaTabScreen.
     */
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()
    /**
     * Each test instance starts its own relay with its own url, and stop() ends it.
     */
    private val relay = RelayStub().start()
    private val lina get() = Lina.instance
    private lateinit var pc: PcStandIn

    /**
     * Polls ok every 20 ms and runs pending main-looper work between polls, so posted callbacks
     * can change the state being checked. After 30 seconds it fails the test, naming what.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            if (System.currentTimeMillis() > end) fail("не дождались: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Matches by substring. It asserts nothing itself: waitUntil throws if no such node appears
     * within 30 seconds.
     */
    private fun see(text: String) = ui.waitUntil(30_000) {
        ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * True only when the account's device list has an entry with this computer's dpub and online
     * equal to "true". It is false when there is no messenger, no devices array or no such entry.
     */
    private fun pcOnline(): Boolean = (lina.messenger?.refreshDevices()?.get("devices") as? JsonArray)
        ?.any { (it as JsonObject).let { d -> d.s("dpub") == pc.relay.devicePub && d.s("online") == "true" } } == true

    /** The phone's account, the computer let in by the phone (as the Root dialog does), the Lina tab shown. */
    @Before fun start() {
        // The 16 random bytes become the phrase handed to the computer below, so the computer
        // joins this same account.
        val a = AccountStore.Account(lina.na.random(16), lina.na.random(32), "Аня", relay.url)
        lina.accounts.save(a)
        lina.open(a)
        until("телефон на связи") { lina.messenger?.connected == true }
        pc = PcStandIn(relay.url, Mnemonic.toPhrase(a.entropy), lina.na, "Домашний")
        var joined = false
        // join blocks, so it runs on its own thread while this one waits for the pending state and
        // approves it. joined is read only after asking.join() has returned.
        val asking = thread { joined = pc.join(15) }
        until("просьба войти") { pc.state() == "pending" }
        // The phone approves the computer by its device key, the step the waiting join above needs
        // in order to succeed.
        lina.messenger!!.relay.request("POST", "/devices/approve", buildJsonObject { put("dpub", pc.relay.devicePub) })
        asking.join()
        if (!joined) fail("компьютер не вошёл")
        pc.start()
        until("компьютер в сети") { pcOnline() }
    }

    /**
     * Tears down in reverse order of start(): the computer first, then the account, and the relay
     * last.
     */
    @After fun stop() {
        pc.stop()
        lina.logout()
        relay.stop()
    }

    /** The tab shown, and Remote (one object for all tests) on this test's computer, not the last one's. */
    private fun tab() {
        ui.activity.setContent { LinaTabScreen() }
        ui.waitForIdle()
        // Remote is one object for all tests, so without this wait it could still point at the
        // previous test's computer.
        until("выбран этот компьютер") { Remote.pc?.dpub == pc.relay.devicePub }
    }

    /**
     * Passes once the computer has recorded a request with this op and, when what is given, the
     * same what field.
     */
    private fun asked(op: String, what: String? = null) = until("компьютер получил $op $what") {
        pc.seen.any { it.s("op") == op && (what == null || it.s("what") == what) }
    }

    @Test
    fun findsComputerWithItsTilesAndAsksIt() {
        tab()
        see("Компьютер «Домашний» в сети")
        see("2 протокола с компьютера")
        see("смотреть и управлять, телефон лёжа")
        ui.onNode(hasSetTextAction()).performTextInput("Который час?")
        ui.onNodeWithContentDescription("Отправить").performClick()
        see("«Который час?» — 2 сл.")
    }

    @Test
    fun powerOffIsConfirmedAndCancelled() {
        tab()
        see("Компьютер «Домашний» в сети")
        ui.onNodeWithText("Питание").performClick()
        ui.onNodeWithText("Выключить").performClick()
        see("Выключить компьютер?")
        // Once the dialog is open, two nodes read «Выключить». Matching the one under a dialog
        // clicks the confirm button, not the menu item.
        ui.onNode(hasText("Выключить") and hasAnyAncestor(isDialog())).performClick()
        asked("power", "off")
        see("выключится через 30 секунд")
        // The cancel button may appear only after the power reply arrives, so the test waits for
        // it before clicking.
        ui.waitUntil(30_000) { ui.onAllNodesWithText("Отменить").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("Отменить").performClick()
        asked("power", "cancel")
        see("Отменено.")
    }

    @Test
    fun protocolRunsAndShowsItsResult() {
        tab()
        see("Компьютер «Домашний» в сети")
        ui.onNodeWithText("Автоматизация").performClick()
        ui.waitUntil(30_000) { ui.onAllNodesWithContentDescription("Запустить Рабочее утро").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("Запустить Рабочее утро").performClick()
        asked("run")
        see("«Рабочее утро» выполнен")
    }

    @Test
    fun goneComputerIsSilent() {
        // The computer is stopped before the tab is shown, so the tab's first look finds it
        // offline.
        pc.stop()
        until("компьютер не в сети") { !pcOnline() }
        tab()
        see("Лина на компьютере выключена или не в сети.")
        see("«Домашний» не отвечает")
    }

    @Test
    fun screenViewConnectsAndSendsATap() {
        tab()
        // The tile opens only once the computer's ping answer lists pc.screen.
        see("смотреть и управлять, телефон лёжа")
        ui.onNodeWithText("Экран компьютера").performClick()
        ui.waitForIdle()   // the screen's LaunchedEffect asks the computer
        until("показ экрана") { PcScreen.state == "идёт" }
        ui.onNodeWithContentDescription("Экран компьютера").performClick()
        // A tap on the shown screen must reach the computer as both an abs event and a click
        // event.
        until("касание на компьютере") { pc.screen.events.map { it.s("t") }.containsAll(listOf("abs", "click")) }
    }
}
