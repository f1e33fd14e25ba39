/*
 * Tests the chat list and conversations through the Compose UI of MainActivity, with the app as
 * Аня and Bob as a second account on the same RelayStub. open creates, saves and opens a fresh
 * account, waits for it to connect, then takes Bob from Phone.phones. stop disconnects Bob, logs
 * the app out and stops the relay. Tests act on visible text through see, click and type, and
 * check Bob's side through his database and Messenger, waiting with the protocol package's until.
 * Permission windows are answered by hand through answerPermissions, and ToneMic writes bytes into
 * the recorder's output file.
 */
package ru.solsalin.messenger

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSystemClock
import ru.solsalin.protocol.B64
import ru.solsalin.protocol.Friend
import ru.solsalin.protocol.FriendStatus
import ru.solsalin.protocol.Message
import ru.solsalin.protocol.Phone
import ru.solsalin.protocol.ProtocolException
import ru.solsalin.protocol.row
import ru.solsalin.protocol.str
import ru.solsalin.protocol.until
import ru.solsalin.stubs.relay.RelayStub

/** Список чатов и переписка на экране: Аня в приложении, Боря — второй аккаунт на том же посреднике. */
@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    /**
     * Each test runs against a launched MainActivity.
     */
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()
    /**
     * The relay stub starts when the test object is built, before open runs.
     */
    private val relay = RelayStub().start()
    /**
     * A getter, so every use reads the current Lina.instance instead of a cached one.
     */
    private val lina get() = Lina.instance
    private val me get() = lina.me!!.pub
    private lateinit var bob: Phone

    @Before fun open() {
        val a = AccountStore.Account(lina.na.random(16), lina.na.random(32), "Аня", relay.url)
        lina.accounts.save(a)
        lina.open(a)
        // takeIf turns false into null, so the wait goes on until connected is true.
        until { lina.messenger?.connected?.takeIf { it } }
        // single fails the setup unless Phone.phones returns exactly one phone for this name.
        bob = Phone.phones(relay, "Боря").single()
    }

    @After fun stop() {
        bob.m.disconnect()
        lina.logout()
        relay.stop()
    }

    /**
     * Waits up to 30 s for any node containing text as a substring, so a label that is part of
     * longer text still matches.
     */
    private fun see(text: String) = ui.waitUntil(30_000) {
        ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = ui.onNodeWithText(text).performClick()
    /**
     * onNode requires exactly one node with a set-text action, so this fails on screens that show
     * two input fields.
     */
    private fun type(text: String) = ui.onNode(hasSetTextAction()).performTextInput(text)

    /**
     * Limits the match to text inside a dialog, which separates a dialog title from the same words
     * on the screen behind it, for example Звонок.
     */
    private fun inDialog(text: String) = ui.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** Ответ на системное окно разрешений, как его дал бы человек; возвращает, о чём просили. */
    private fun answerPermissions(granted: Boolean): List<String> {
        // Takes the next activity started for result, which must be the permission request, and
        // reads the permission names it asked for. It then returns a result with one GRANTED or
        // DENIED entry per name. Example: one RECORD_AUDIO name with granted=false returns
        // [PERMISSION_DENIED].
        val shadow = shadowOf(ui.activity)
        val asked = shadow.nextStartedActivityForResult.intent
        val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Granting in the shadow app as well means later permission checks see the grant, not only
        // the result callback.
        if (granted) shadowOf(lina).grantPermissions(*names)
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadow.receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        return names.toList()
    }

    /** Аня и Боря уже друзья. */
    private fun friends() {
        // Both friendships are written as accepted straight into each database. friend.changed
        // then refreshes the list, and the wait ends when Bob's name is shown.
        lina.db!!.saveFriend(Friend(bob.pub, boxPub = bob.me.boxPub, displayName = "Боря", status = FriendStatus.ACCEPTED))
        bob.db.saveFriend(Friend(me, boxPub = lina.me!!.boxPub, displayName = "Аня", status = FriendStatus.ACCEPTED))
        lina.post("friend.changed", emptyMap())
        see("Боря")
    }

    /** Открыта переписка с другом Борей. */
    private fun chatWithBob() {
        friends()
        click("Боря")
    }

    @Test
    fun friendAddedByIdAcceptsOnTheOtherSide() {
        // Typing Bob's key into the single field and pressing Добавить adds him, and the row stays
        // pending until Bob accepts.
        type(bob.pub)
        click("Добавить")
        see("Ждёт ответа")
        // Accepting only after Bob's database holds the request as incoming pending means
        // acceptFriend has something to act on.
        until { bob.db.friend(me)?.takeIf { it.status == FriendStatus.PENDING_IN } }
        bob.m.acceptFriend(me)
        ui.waitUntil(30_000) { ui.onAllNodesWithText("Ждёт ответа").fetchSemanticsNodes().isEmpty() }
        assertEquals(FriendStatus.ACCEPTED, lina.db!!.friend(bob.pub)!!.status)
    }

    @Test
    fun incomingRequestIsAccepted() {
        bob.m.inviteFriend(me)
        see("Хочет дружить")
        click("Принять")
        until { bob.db.friend(me)?.takeIf { it.status == FriendStatus.ACCEPTED } }
    }

    @Test
    fun textIsDeliveredThenRead() {
        chatWithBob()
        type("Привет, Боря")
        click("Отпр.")
        // Sent is shown first, and it changes to read only after Bob calls markRead.
        see("ОТПРАВЛЕНО")
        val got = until { bob.db.history(me).firstOrNull { it.body == "Привет, Боря" } }
        bob.m.markRead(me)
        see("ПРОЧИТАНО")
        // Bob's copy of the message is stored as incoming.
        assertEquals("in", got.direction)
    }

    @Test
    fun fileIsSentFromTheChat() {
        // Боря берёт файлы через посредника.
        lina.db!!.setSetting("fc:${bob.pub}", "1")
        chatWithBob()
        val file = File(lina.cacheDir, "список.txt").apply { writeText("хлеб, молоко") }
        // The + button starts a picker for result, and the test answers it with a file Uri.
        click("+")
        val shadow = shadowOf(ui.activity)
        val asked = shadow.nextStartedActivityForResult
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Waits until Bob's incoming file row is done, then takes its path.
        val path = until { bob.db.sql.row("SELECT path, state FROM files WHERE direction='in'")?.takeIf { it["state"] == "done" } }["path"]
        assertEquals("хлеб, молоко", File(path.toString()).readText())
    }

    @Test
    @Config(shadows = [ToneMic::class])
    fun voiceMessageWaitsForTheMicAndGoesOutWithItsLength() {
        lina.db!!.setSetting("fc:${bob.pub}", "1")
        chatWithBob()
        answerPermissions(granted = false)   // уведомления, о которых Lina просит при запуске
        click("Голос")
        // Без разрешения запись не начинается: сначала просьба о микрофоне.
        assertTrue(ui.onAllNodesWithText("Стоп").fetchSemanticsNodes().isEmpty())
        // The second permission request must ask for the microphone alone.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answerPermissions(granted = true))
        see("Стоп")
        // Moving the clock forward 3 s gives the recording a length of at least 3, which is
        // checked in the sent meta.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        click("Стоп")
        val got = until { bob.db.history(me).firstOrNull { it.kind == "voice" } }
        val own = lina.db!!.history(bob.pub).single { it.kind == "voice" }
        // The duration in the message meta is the same on both sides.
        assertEquals(own.meta["duration"], got.meta["duration"])
        assertTrue((own.meta["duration"] as JsonPrimitive).content.toInt() >= 3)
    }

    @Test
    fun eachMicRefusalSpeaksOfWhatWasRefused() {
        chatWithBob()
        answerPermissions(granted = false)   // уведомления, о которых Lina просит при запуске
        /** Отказ в микрофоне после [what]: окно с заголовком [title] и текстом [text]. */
        fun refused(what: String, title: String, text: String) {
            click(what)
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answerPermissions(granted = false))
            see(text)
            inDialog(title).assertExists()
            click("OK")
        }
        refused("Звонок", "Звонок", "Без доступа к микрофону звонок не начать")
        // A refused microphone leaves no call open.
        assertEquals(null, Calls.current)
        refused("Голос", "Не вышло", "Без доступа к микрофону голосовое не записать")
        assertTrue(ui.onAllNodesWithText("Стоп").fetchSemanticsNodes().isEmpty())
        click("Назад")
        val clubs = lina.messenger!!.clubs!!
        // create returns the club whose id gets a voice channel, and club.changed makes the list
        // show it.
        clubs.addChannel(clubs.create("Кружок", emptyList()).id, "эфир", "voice")
        lina.post("club.changed", emptyMap())
        see("Кружок")
        click("Кружок")
        // Комната-чип подписана после значка: « эфир».
        refused(" эфир", "Голосовая комната", "Без доступа к микрофону в комнату не войти")
        // A refused microphone leaves no room entered.
        assertEquals(null, Rooms.current)
    }

    @Test
    fun ownOrBrokenIdAddsNoSecondRow() {
        // Свой ID другом: список не падает, «Мои устройства» — одна строка.
        type("lina:$me")
        click("Добавить")
        // Adding your own key still stores a friend row under that key.
        until { lina.db!!.friend(me) }
        lina.post("friend.changed", emptyMap())
        ui.waitForIdle()
        // Your own key appears only once, as Мои устройства, not as a second row.
        assertEquals(1, ui.onAllNodesWithText("Мои устройства").fetchSemanticsNodes().size)
        // Ключ не в 32 байта отвергается, а не читается libsodium по первым 32 или за концом.
        // (Вызов кнопки «Добавить»; ui.error из фона тестовый диспетчер Compose отдал бы не на главный поток.)
        val long = B64.url(B64.fromUrl(bob.pub) + 0)
        val refused = assertThrows(ProtocolException::class.java) { lina.messenger!!.inviteFriend(long) }
        assertTrue(refused.message!!.startsWith("негодный открытый ключ"))
        // The rejection leaves no friend row for the malformed key.
        assertEquals(null, lina.db!!.friend(long))
    }

    @Test
    fun pausedTransferShowsInTheOpenChat() {
        chatWithBob()
        // Файл в пути, как его записывает Direct.sendFile; затем Direct ставит передачу на паузу.
        val file = File(lina.cacheDir, "смета.pdf").apply { writeText("итого") }
        val meta = JsonObject(mapOf("file" to JsonPrimitive(file.name), "size" to JsonPrimitive(file.length())))
        // The timestamp is in seconds as a Double, and the row starts queued with file name and
        // size in meta.
        lina.db!!.addMessage(Message("f1", bob.pub, "out", "file", "", System.currentTimeMillis() / 1000.0, "queued", meta = meta))
        // The files row points to message f1 and starts in sending, with received equal to size.
        lina.db!!.sql.exec(
            "INSERT INTO files (id, message_id, peer, direction, name, mime, size, sha256, path, received, state, created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
            "x1", "f1", bob.pub, "out", file.name, "application/pdf", file.length(), "", file.path, file.length(), "sending", 1.0,
        )
        // Posting message.sent for f1 makes the open chat read the transfer again and show it as
        // in progress.
        lina.post("message.sent", mapOf("pubkey" to bob.pub, "id" to "f1"))
        see("отправляю…")
        // After the row is set to paused and the event is posted again, the retry action must
        // appear.
        lina.db!!.sql.exec("UPDATE files SET state='paused' WHERE id=?", "x1")
        lina.post("message.sent", mapOf("pubkey" to bob.pub, "id" to "f1"))
        see("Повторить")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun longChatTitleEndsInEllipsis() {
        val title = "Турнир выходного дня"
        lina.messenger!!.clubs!!.create(title, emptyList())
        lina.post("club.changed", emptyMap())
        see(title)
        click(title)
        see("Настройки")
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills layouts, and the single result's first line must be
        // ellipsized.
        ui.onNodeWithText(title).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertTrue(layouts.single().isLineEllipsized(0))
    }

    @Test
    fun clubIsCreatedAndItsChannelPostReachesTheMember() {
        friends()
        click("Создать клуб")
        // Targets the name field inside the dialog, not the text field on the screen behind it.
        ui.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Кружок")
        inDialog("Боря").performClick()
        inDialog("Создать").performClick()
        val clubs = lina.messenger!!.clubs!!
        // Keeps waiting while the list is empty, then gives the first club's id.
        val cid = until { clubs.list().firstOrNull()?.id }
        // addChannel returns the updated club, and the id of its text channel is read from
        // channels.
        val ch = clubs.addChannel(cid, "новости", "text").channels.first { it.str("kind") == "text" }.str("id")
        // Bob accepts only after his copy of the club exists.
        until { bob.m.clubs!!.club(cid) }
        bob.m.clubs!!.accept(cid)
        see("#новости")
        click("#новости")
        type("Всем привет")
        click("Отпр.")
        // A club channel's history is keyed as club id, a dot, then channel id.
        until(30) { bob.db.history("$cid.$ch").firstOrNull { it.body == "Всем привет" } }
    }

    @Test
    fun clubInviteIsAccepted() {
        friends()
        val cid = bob.m.clubs!!.create("Кружок Бори", listOf(me)).id
        see("Приглашение в клуб")
        click("Вступить")
        // Bob's club history gets a line ending in теперь в клубе once Аня's joining reaches him.
        until { bob.db.history(cid).firstOrNull { it.body.endsWith("теперь в клубе") } }
        // Открытый клуб прочитан, и отметка о прочтении не уходит «адресату» клуба.
        lina.db!!.addMessage(Message("m1", cid, "in", "text", "Привет, клуб", System.currentTimeMillis() / 1000.0 + 60, "delivered"))
        lina.post("club.changed", emptyMap())
        see("Привет, клуб")
        click("Кружок Бори")
        // Отметку ставит фоновая задача; следующая за ней в той же очереди ждёт её конца.
        ui.waitForIdle()
        // The latch opens only when this newly queued task runs, which comes after the task queued
        // before it.
        CountDownLatch(1).also { done -> lina.background { done.countDown() } }.await()
        ui.waitForIdle()
        // The club has no unread count left, and no Не вышло error appeared from a receipt sent to
        // it.
        assertEquals(null, lina.db!!.unreadCounts()[cid])
        assertTrue(ui.onAllNodesWithText("Не вышло").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun blankMessageIsNotSent() {
        // Opens the own chat. Spaces alone must hide the send button and store no outgoing
        // message.
        click("Мои устройства")
        type("   ")
        assertTrue(ui.onAllNodesWithText("Отпр.").fetchSemanticsNodes().isEmpty())
        assertTrue(lina.db!!.history(me).none { it.direction == "out" })
    }
}

/** Микрофон теста: начатая запись кладёт в свой файл звук, как настоящий MediaRecorder. */
@Implements(MediaRecorder::class)
class ToneMic : ShadowMediaRecorder() {
    /**
     * After the shadow's own start, writes 48,000 bytes cycling 0 to 63 into outputPath, so the
     * recording file is not empty.
     */
    @Implementation override fun start() {
        super.start()
        File(outputPath).writeBytes(ByteArray(48_000) { (it % 64).toByte() })
    }
}
