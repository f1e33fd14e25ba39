/*
 * Exercises ProfileScreen inside the rule's MainActivity with an account on a RelayStub. profile()
 * saves and opens a new account, runs an optional preparation step, and only then sets the screen
 * as the activity's content, so files and relay state prepared there are what the screen first
 * shows. The tests press buttons, often confirming inside dialogs, and check the result both on
 * screen and at the relay, through PublicRelay or the messenger's relay. After each test the
 * account is logged out and the stub stopped.
 */
package ru.solsalin.messenger

import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.solsalin.protocol.DeviceKey
import ru.solsalin.protocol.PublicRelay
import ru.solsalin.stubs.relay.RelayStub

/** The profile screen against the relay stand-in on a loopback port. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()
    private val relay = RelayStub().start()
    private val lina get() = Lina.instance

    @After fun stop() {
        lina.logout()
        relay.stop()
    }

    /** An account on the stand-in; files (backups, received files) put in place before the screen shows. */
    private fun profile(prepare: () -> Unit = {}) {
        val a = AccountStore.Account(lina.na.random(16), lina.na.random(32), "Аня", relay.url)
        lina.accounts.save(a)
        lina.open(a)
        prepare()
        ui.activity.setContent { ProfileScreen(ui.activity, 0) {} }
    }

    /**
     * Waits 10 s by default.
     */
    private fun see(text: String, timeout: Long = 10_000) = ui.waitUntil(timeout) {
        ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Limits the match to nodes inside a dialog, where the confirm button repeats the label of the
     * button that opened it.
     */
    private fun inDialog(text: String): SemanticsNodeInteraction =
        ui.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun nicknameIsPublishedThenHidden() {
        profile()
        see("Вас находят только по Lina ID")
        // Publishing @anna must make the public directory return the own pub for the nick without
        // the @.
        ui.onNode(hasSetTextAction()).performScrollTo().performTextInput("@anna")
        ui.onNodeWithText("Открыть для поиска").performScrollTo().performClick()
        see("Готово: вас найдут по @anna")
        assertEquals(lina.me!!.pub, PublicRelay(relay.url).byNick("anna")!!["pub"]!!.jsonPrimitive.content)

        ui.onNodeWithText("Скрыть").performScrollTo().performClick()
        see("Вас больше нет в справочнике")
        // After hiding, the directory returns null for the nick.
        assertNull(PublicRelay(relay.url).byNick("anna"))
    }

    @Test
    fun secondDeviceIsDisconnected() {
        // Only the laptop's public device key is needed; its random seed is not kept.
        val laptop = DeviceKey(lina.na.random(32), lina.na).dpub
        profile {
            // The phone registers itself on its first call; then it lets the laptop in.
            val r = lina.messenger!!.relay
            // A 200 here shows the phone is registered before it approves anyone.
            assertEquals(200, r.request("GET", "/devices/state").code)
            // The name and kind sent with the approval are what the screen lists.
            assertTrue(r.request("POST", "/devices/approve", buildJsonObject {
                put("dpub", laptop); put("name", "Ноутбук"); put("kind", "pc")
            }).ok)
        }
        see("Ноутбук")
        // Index 1 presses the second "Отключить" button in list order.
        ui.onAllNodesWithText("Отключить")[1].performScrollTo().performClick()
        inDialog("Отключить").performClick()
        // The laptop's name must vanish from the screen, and then the relay's list must no longer
        // contain its key.
        ui.waitUntil(10_000) { ui.onAllNodesWithText("Ноутбук", substring = true).fetchSemanticsNodes().isEmpty() }
        val left = lina.messenger!!.relay.request("GET", "/devices").body["devices"] as JsonArray
        assertFalse(left.toString().contains(laptop))
    }

    @Test
    fun newDeviceIsPairedByCode() {
        profile()
        // The new device (here on the same stand-in) shows its code and waits.
        val waiting = PairingFlow.begin(lina, relay.url)
        ui.onNodeWithText("Подключить новое: ввести код").performScrollTo().performClick()
        ui.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(waiting.code)
        inDialog("Дальше").performClick()
        see("Подключить «")
        inDialog("Подключить").performClick()
        see("подключено")
        // The bundle lies at the rendezvous for the new device, and the relay lists it.
        assertTrue((PublicRelay(relay.url).status(waiting.rid) ?: -1) > 0)
        val listed = lina.messenger!!.relay.request("GET", "/devices").body.toString()
        // The key derived from the new device's seed must be in the relay's list.
        assertTrue(listed.contains(DeviceKey(waiting.deviceSeed, lina.na).dpub))
    }

    @Test
    fun wrongPairingCodeIsRefused() {
        profile()
        ui.onNodeWithText("Подключить новое: ввести код").performScrollTo().performClick()
        // A well-formed code that no device has issued.
        ui.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("2345-6789-ABCD")
        inDialog("Дальше").performClick()
        see("код устарел или не найден")
        // No confirmation for an unknown code may appear.
        assertTrue(ui.onAllNodesWithText("Подключить «", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun backupShowsTheDayInItsName() {
        profile {
            // The screen must turn the timestamp in the backup's file name into a readable day and
            // time.
            File(lina.filesDir, "backups/Ноутбук").apply { mkdirs() }
                .resolve("lina-backup-2026-03-14-0905.linabak").writeBytes(ByteArray(10))
        }
        see("14 марта 2026, 09:05")
    }

    @Test
    fun receivedFileIsDeletedFromStorage() {
        lateinit var file: File
        profile {
            // A 2048-byte file in the app's own download folder, created before the screen lists
            // received files.
            file = File(Attachments.appDownloads(lina).apply { mkdirs() }, "отчёт.pdf").apply { writeBytes(ByteArray(2048)) }
        }
        see("отчёт.pdf")
        ui.onNodeWithText("Удалить").performScrollTo().performClick()
        inDialog("Удалить").performClick()
        ui.waitUntil(10_000) { ui.onAllNodesWithText("отчёт.pdf").fetchSemanticsNodes().isEmpty() }
        // The file is gone from disk and the empty-list text is shown.
        assertFalse(file.exists())
        assertNotNull(ui.onAllNodesWithText("Принятых файлов нет").fetchSemanticsNodes().firstOrNull())
    }
}
