/*
 * Drives the onboarding screens of MainActivity with Compose test actions against a RelayStub:
 * creating an account, restoring from the 12-word phrase, the gate that waits for another device,
 * and pairing by code. Before each test the relay_url preference is pointed at the stub, so
 * accounts made from the screen use it; after each test the account is logged out and the stub
 * stopped. Other devices of the same account are played by Phone objects or by direct relay calls.
 * Checks wait up to 30 seconds for screen text, or use until to poll a lambda until it returns a
 * non-null value.
 */
package ru.solsalin.messenger

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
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
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.solsalin.protocol.Friend
import ru.solsalin.protocol.Identity
import ru.solsalin.protocol.Mnemonic
import ru.solsalin.protocol.Phone
import ru.solsalin.protocol.until
import ru.solsalin.stubs.relay.RelayStub

/** Вход в приложение: новый аккаунт, 12 слов, подключение по коду — с экрана, на стенде посредника. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()
    private val relay = RelayStub().start()
    private val lina get() = Lina.instance

    @Before fun point() {
        // Mode 0 is MODE_PRIVATE; commit stores the URL synchronously before any screen action.
        lina.getSharedPreferences("lina", 0).edit().putString("relay_url", relay.url).commit()
    }

    @After fun stop() {
        lina.logout()
        relay.stop()
    }

    private fun see(text: String) = ui.waitUntil(30_000) {
        ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls first, since the button may lie below the visible part of the screen.
     */
    private fun click(text: String) = ui.onNodeWithText(text).performScrollTo().performClick()

    /** Телефон входит по 12 словам аккаунта, чей «Ноутбук» в сети, и ждёт у ворот; возвращает ноутбук. */
    private fun restoredAtTheGate(): Phone {
        // 16 random bytes of entropy, which Mnemonic.toPhrase below turns into the phrase.
        val entropy = lina.na.random(16)
        // A separate Phone on the same identity stays connected as the laptop, so the restored app
        // has another online device to wait for.
        val first = Phone(relay, Identity(entropy, lina.na), "Ноутбук").connect()
        click("Войти по 12 словам")
        ui.onNode(hasSetTextAction()).performTextInput(Mnemonic.toPhrase(entropy))
        click("Войти")
        see("Ждём: подтвердите вход")
        return first
    }

    @Test
    fun newAccountIsRegisteredAtTheRelay() {
        click("Создать аккаунт")
        ui.onNode(hasSetTextAction()).performTextInput("Аня")
        click("Создать")
        see("12 слов — запасной ключ")
        click("Я записал — продолжить")
        see("Lina ID друга")
        // until yields the relay only once the messenger reports connected.
        val r = until { lina.messenger?.takeIf { it.connected }?.relay }
        // The relay must list the app's own device key.
        assertTrue(r.request("GET", "/devices").body.toString().contains(r.devicePub))
        assertEquals(relay.url, lina.account!!.relay)
    }

    @Test
    fun restoredPhoneWaitsAtTheGateUntilLetIn() {
        val first = restoredAtTheGate()
        // Ноутбук впускает телефон тем же вызовом, что и «Впустить» в приложении.
        val dpub = lina.messenger!!.relay.devicePub
        // The restored app's device key is approved from the laptop's connection.
        assertTrue(first.m.relay.request("POST", "/devices/approve", buildJsonObject { put("dpub", dpub) }).ok)
        see("Lina ID друга")
    }

    @Test
    fun entryByWordsAloneWaitsWhileAnotherDeviceIsOnline() {
        val first = restoredAtTheGate()
        ui.onNodeWithText("Других устройств нет — войти по 12 словам").performClick()
        // Confirming inside the dialog, where the label repeats the button behind it.
        ui.onNode(hasText("Войти") and hasAnyAncestor(isDialog())).performClick()
        see("Вход по 12 словам ждёт")
        // The laptop's own state stays registered while the words-only entry waits.
        val state = first.m.relay.request("GET", "/devices/state").body["state"]!!.jsonPrimitive.content
        assertEquals("registered", state)
    }

    @Test
    fun mistypedWordIsRefused() {
        val words = Mnemonic.toPhrase(lina.na.random(16)).split(" ").toMutableList()
        // A valid phrase from random entropy with its fifth word replaced by a string not in the
        // dictionary.
        words[4] = "qqqq"
        click("Войти по 12 словам")
        ui.onNode(hasSetTextAction()).performTextInput(words.joinToString(" "))
        click("Войти")
        // The error names the unknown word, and no account is created.
        see("нет в словаре: qqqq")
        assertEquals(null, lina.account)
    }

    @Test
    fun newPhoneIsPairedByCodeAndGetsTheFriends() {
        // Компьютер с аккаунтом и другом — здесь тот же Lina, на время подключения.
        val a = AccountStore.Account(lina.na.random(16), lina.na.random(32), "Аня", relay.url)
        lina.accounts.save(a)
        lina.open(a)
        val bob = Identity.generate(lina.na)
        // The friend is stored directly so it can be checked on the new device afterwards.
        lina.db!!.saveFriend(Friend(bob.pub, boxPub = bob.boxPub, displayName = "Боря", status = "accepted"))
        // takeIf turns false into null, so until waits for connected to become true.
        until { lina.messenger?.connected?.takeIf { it } }
        // The content is replaced by the welcome screen, so the same Lina also acts as the new
        // phone.
        ui.activity.setContent { WelcomeScreen(ui.activity) }
        click("Подключиться к своему компьютеру")
        see("Ждём подтверждения на компьютере")
        // The code is the single text node matching three hyphen-separated groups of four word
        // characters; single() fails if none or several match.
        val code = ui.onAllNodes(SemanticsMatcher("код") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\w{4}-\\w{4}-\\w{4}").matches(it.text) } == true
        }).fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
        // check resolves the code and confirm approves it, the computer's side of pairing, called
        // directly.
        PairingFlow.confirm(lina, PairingFlow.check(lina, code))
        // Pairing is done once the account carries a device seed different from the old one.
        until { lina.account?.takeIf { !it.deviceSeed.contentEquals(a.deviceSeed) } }
        // friend may throw while the new account is set up, so runCatching turns errors into null
        // and until keeps polling; the friend must have carried over.
        assertEquals("Боря", until { runCatching { lina.db?.friend(bob.pub) }.getOrNull() }.displayName)
        val r = until { lina.messenger?.takeIf { it.connected }?.relay }
        assertTrue(r.request("GET", "/devices").ok)
    }
}
