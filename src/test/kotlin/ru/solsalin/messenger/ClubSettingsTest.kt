/*
 * Tests club settings end to end: the app account Аня changes a club through Compose screens, and
 * the bare Messenger b sees the result after fetching mail from the same RelayStub. friends opens
 * both accounts and makes them friends through a real invite and accept. show launches
 * MainActivity once, then only swaps the composable held in screen. atB makes Bob fetch mail and
 * checks his copy of the club. until idles the main looper inside rule.waitUntil. tick is passed
 * to ClubSettingsScreen and is increased to make it recompose.
 */
package ru.solsalin.messenger

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.solsalin.protocol.Clubs
import ru.solsalin.protocol.DeviceKey
import ru.solsalin.protocol.Identity
import ru.solsalin.protocol.Messenger
import ru.solsalin.protocol.ProtocolException
import ru.solsalin.protocol.Relay
import ru.solsalin.stubs.relay.RelayStub

/** Настройки клуба: Аня (приложение) правит клуб, Боря (второй Messenger на той же заглушке) видит итог. */
@RunWith(AndroidJUnit4::class)
class ClubSettingsTest {
    /**
     * An empty rule, because show launches the activity itself.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val relay = RelayStub().start()
    private val lina get() = Lina.instance
    /**
     * Valid only after friends has opened the account.
     */
    private val clubs get() = lina.messenger!!.clubs!!
    private lateinit var b: Messenger
    /**
     * Compose state, so changing tick recomposes a screen that takes it as a parameter.
     */
    private var tick by mutableIntStateOf(0)
    /**
     * Also Compose state: assigning a new composable replaces what the launched activity shows.
     */
    private var screen by mutableStateOf<@Composable () -> Unit>({})
    private var launched = false

    @After fun stop() {
        // b is disconnected only if friends created it.
        lina.messenger?.disconnect(); if (::b.isInitialized) b.disconnect(); relay.stop()
    }

    // Аня — аккаунт приложения, Боря — голый Messenger; они друзья.
    private fun friends(): String {
        lina.open(AccountStore.Account(lina.na.random(16), lina.na.random(32), "Аня", relay.url))
        // Bob gets a fresh identity and a database under filesDir/b.
        val id = Identity(lina.na.random(16), lina.na)
        val store = SqliteStorage(lina, File(lina.filesDir, "b/messenger.db"))
        store.setSetting("display_name", "Боря")
        b = Messenger(id, store, Relay(relay.url, id, DeviceKey(lina.na.random(32), lina.na), "B", "phone"), lina.na, store.sql)
        lina.messenger!!.inviteFriend(id.pub)
        // Bob does not stay connected, so each round fetches mail until the invite appears in his
        // database.
        until { b.fetchMail(); b.db.friend(lina.me!!.pub) != null }
        b.acceptFriend(lina.me!!.pub)
        // Waits until Bob's acceptance has reached the app's database.
        until { lina.db!!.friend(id.pub)?.status == "accepted" }
        return id.pub
    }

    // Одно окно MainActivity, в нём по очереди нужный экран.
    private fun show(content: @Composable () -> Unit) {
        // Launches once and sets content that calls whatever screen holds, so later calls only
        // replace screen.
        if (!launched) ActivityScenario.launch(MainActivity::class.java).onActivity { it.setContent { screen() } }
        launched = true
        screen = content
    }

    // Ждём, пока письмо дойдёт до Бори и его копия клуба станет такой, как надо.
    private fun atB(cid: String, ok: (Clubs.Club?) -> Boolean) =
        until { b.fetchMail(); ok(b.clubs!!.club(cid)) }

    // Ответы фона приходят через главный поток (Lina.onMain): крутим его, пока ждём.
    private fun until(ok: () -> Boolean) = rule.waitUntil(T) { shadowOf(Looper.getMainLooper()).idle(); ok() }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    // Строка списка настроек: сначала прокрутить к ней (LazyColumn рисует только видимое).
    private fun shown(text: String) = runCatching {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    }.isSuccess

    private fun item(text: String) { shown(text); tap(text) }

    private fun dialogField() = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    /**
     * Creates a club with Bob invited, waits for his invited copy, accepts it for him and returns
     * the club id.
     */
    private fun joined(name: String, bob: String): String {
        val cid = clubs.create(name, listOf(bob)).id
        atB(cid) { it?.state == "invited" }
        b.clubs!!.accept(cid)
        return cid
    }

    @Test
    fun createdClubAndEverySettingReachTheFriend() {
        val bob = friends()
        var opened: String? = null
        // The first callback empties screen, and the second records the club id it is given.
        show { CreateClubDialog({ screen = {} }, { opened = it }) }
        dialogField().performTextInput("Кружок")
        tap("Боря"); tap("Создать")
        until { opened != null }
        val cid = opened!!
        atB(cid) { it?.state == "invited" && it.name == "Кружок" }
        b.clubs!!.accept(cid)

        show { ClubSettingsScreen(cid, tick) {} }
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("Клуб 2")
        tap("Сохранить")
        atB(cid) { it?.name == "Клуб 2" }

        item("+ Голосовой")
        dialogField().performTextInput("Болталка")
        tap("Создать")
        // Channels are checked by their text form, which must contain both the name and voice.
        atB(cid) { c -> c!!.channels.any { it.toString().contains("Болталка") && it.toString().contains("voice") } }

        tap("Боря"); tap("Сделать админом")
        atB(cid) { it?.roleOf(bob) == "admin" }
        // Increasing tick after each change recomposes the screen, so Bob's row shows the new
        // state before the next tap.
        tick++
        tap("Боря"); tap("Молчание…"); tap("1 час")
        atB(cid) { it?.mutes?.containsKey(bob) == true }
        tick++
        tap("Боря"); tap("Забанить…"); tap("1 день"); tap("Забанить")
        // After the ban, Bob's copy no longer lists him as a member.
        atB(cid) { c -> c!!.members.none { it.pubkey == bob } }
        // Increases tick on each round until the unban row appears.
        until { tick++; shown("разбанить") }
        tap("разбанить")
        until { !clubs.club(cid)!!.bans.containsKey(bob) }
        tick++
        for (line in listOf("Вы: молчание — Боря", "Вы: бан — Боря", "Вы: снят бан — Боря"))
            until { shown(line) }
    }

    @Test
    fun slowModeResendDeleteAndLeaveWorkOnTheOtherSide() {
        val bob = friends()
        val cid = joined("Кружок", bob)
        clubs.setRole(cid, bob, "admin")
        clubs.send(cid, "привет")
        atB(cid) { it?.roleOf(bob) == "admin" }
        show { ClubSettingsScreen(cid, tick) {} }

        // Пустое имя код не принимает, и кнопки сохранить для него нет.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithText("Сохранить").assertDoesNotExist()
        // renameClub rejects a name of spaces with this exact message.
        assertEquals("Название не может быть пустым.",
            assertThrows(ProtocolException::class.java) { clubs.renameClub(cid, "  ") }.message)

        item("Медленный режим"); tap("30 секунд")
        // The 30 second choice reaches Bob's copy as slow = 30.
        atB(cid) { it?.slow == 30L }

        item("Дослать ключи")
        // The dialog reports one member reached, and Bob's fetchMail returning more than zero
        // confirms that mail arrived.
        until { rule.onAllNodesWithText("Ключ дослан участникам: 1.").fetchSemanticsNodes().isNotEmpty() }
        until { b.fetchMail() > 0 }
        tap("OK")

        item("Выйти из клуба")
        // The leave confirmation names Bob as the next owner.
        rule.onNodeWithText("новым хозяином станет: Боря", substring = true).assertExists()
        tap("Выйти")
        // After Аня leaves, Bob's copy shows him as owner in both owner and role.
        atB(cid) { it?.owner == bob && it.roleOf(bob) == "owner" }

        val second = joined("Второй", bob)
        show { ClubSettingsScreen(second, tick) {} }
        item("Удалить клуб"); tap("Удалить")
        // Deleting removes Bob from the members of his copy and removes the club from the app's
        // list.
        atB(second) { c -> c!!.members.none { it.pubkey == bob } }
        until { clubs.club(second) == null }
    }

    /**
     * T is the wait limit in milliseconds for until.
     */
    private companion object { const val T = 30_000L }
}
