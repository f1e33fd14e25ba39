/*
 * Robolectric tests for voice messages, transcription by a stub engine, sticker packs and the
 * emoji panel. start() brings up a RelayStub and opens a new account in the Lina application
 * before each test, and stop() disconnects and stops the stub after it. Media is simulated:
 * record() writes a fixed 1.5 s tone into the recorder's file and moves the shadow clock, and
 * Robolectric's MediaPlayer, MediaExtractor and MediaCodec shadows are primed with that same tone.
 * until() polls a condition while draining the main looper so main-thread work can progress, and
 * show() launches MainActivity and replaces its content with one composable under test.
 */
package ru.solsalin.messenger

import android.media.MediaFormat
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.util.DataSource
import ru.solsalin.protocol.Clubs
import ru.solsalin.protocol.DeviceKey
import ru.solsalin.protocol.Friend
import ru.solsalin.protocol.Identity
import ru.solsalin.protocol.Messenger
import ru.solsalin.protocol.Relay
import ru.solsalin.protocol.row
import ru.solsalin.stubs.relay.RelayStub

/** Голосовые, расшифровка (движок-заглушка stubs/whisper), стикеры и эмодзи. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /**
     * An empty rule: activities come from ActivityScenario in show() or in the test itself.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val na = AndroidSodium()
    /**
     * Both are set in start() before every test.
     */
    private lateinit var relay: RelayStub
    private lateinit var app: Lina

    /** 1,5 с тона 440 Гц, 48 кГц, 16 бит: то, что записал бы микрофон. */
    private val tone = ByteBuffer.allocate(72_000 * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
        // 72,000 samples at 48,000 per second make 1.5 s; amplitude 16384 is half the 16-bit
        // range, so samples run from -16384 to 16384, stored little-endian in 144,000 bytes.
        for (i in 0 until 72_000) putShort((16384 * sin(2 * PI * 440 * i / 48_000)).toInt().toShort())
    }.array()

    private fun until(what: String, ok: () -> Boolean) {
        // A 30 s deadline; fail throws, so the loop ends with the awaited condition named in the
        // message.
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            if (System.currentTimeMillis() > end) fail("не дождались: $what")
            // Runs the tasks queued on the main looper, so conditions that depend on main-thread
            // work can turn true while this thread waits.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Запись голосового, как её ведёт чат: микрофон пишет файл, через [ms] — «Стоп». */
    private fun record(ms: Long): Pair<VoiceRecorder, ByteArray?> {
        val rec = VoiceRecorder(app)
        // The tone is written straight into the recorder's file in place of microphone input.
        rec.file.writeBytes(tone)
        // Moving the shadow clock by ms makes the recording that long as far as stop() can tell;
        // stop(true) returns the bytes, or null for a too short take, as the 500 ms test shows.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        return rec to rec.stop(true)
    }

    private fun show(content: @Composable () -> Unit) {
        // setContent replaces whatever MainActivity drew with the given composable.
        ActivityScenario.launch(MainActivity::class.java).onActivity { it.setContent { content() } }
    }

    @Before
    fun start() {
        relay = RelayStub().start()
        app = RuntimeEnvironment.getApplication() as Lina
        app.open(AccountStore.Account(na.random(16), na.random(32), "Аня", relay.url))
        // The account is opened first so that a messenger exists to poll.
        until("Lina на связи") { app.messenger?.connected == true }
    }

    @After
    fun stop() {
        app.messenger?.disconnect()
        relay.stop()
    }

    @Test
    fun recordedVoiceReachesTheFriendAndPlaysThere() {
        val id = Identity.generate(na)
        val dir = File(app.filesDir, "bob").apply { mkdirs() }
        val db = SqliteStorage(app, File(dir, "messenger.db"))
        // A second Messenger with its own identity, database file under filesDir/bob and device
        // key plays the receiving friend on the same stub.
        val bob = Messenger(id, db, Relay(relay.url, id, DeviceKey(na.random(32), na), "bob", "phone"), na, db.sql)
        // Files the friend receives are stored in its own directory.
        bob.clubs?.downloads = { dir }
        // Both sides store each other as accepted friends, so no friend request is needed.
        db.saveFriend(Friend(app.me!!.pub, boxPub = app.me!!.boxPub, status = "accepted"))
        app.db!!.saveFriend(Friend(id.pub, boxPub = id.boxPub, status = "accepted"))
        app.db!!.setSetting("fc:${id.pub}", "1")

        val (rec, bytes) = record(1500)
        // The recorded bytes are copied to filesDir/outgoing under the recorder's file name, and
        // that copy is what sendFile transmits.
        val file = File(app.filesDir, "outgoing").apply { mkdirs() }.resolve(rec.name()).apply { writeBytes(bytes!!) }
        // The error callback fails the test on any send error.
        Direct.sendFile(id.pub, file, file.name, rec.mime, "voice") { fail(it) }
        bob.connect()
        // Completion is read from the friend's files table, from the incoming row.
        until("принято") { db.sql.row("SELECT state FROM files WHERE direction='in'")?.get("state") == "done" }
        val got = db.history(app.me!!.pub).single()
        assertEquals("voice", got.kind)
        val path = db.sql.row("SELECT path FROM files WHERE direction='in'")!!["path"].toString()
        // The received file must equal the tone byte for byte, since the recorder's file held the
        // raw tone.
        assertArrayEquals(tone, File(path).readBytes())

        // The MediaPlayer shadow is given a 1500 ms duration for that path, so playback can start
        // and end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1500, 0))
        // toggle starts playback, so playing holds the message id; after 2 s of main-looper time
        // the 1.5 s clip has ended and playing is null.
        VoicePlayer.toggle(got.id, File(path))
        assertEquals(got.id, VoicePlayer.playing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(VoicePlayer.playing)
        bob.disconnect()
    }

    @Test
    fun halfSecondRecordingIsDropped() {
        val (rec, bytes) = record(500)
        // At 500 ms stop returns null and the recorder's file is deleted.
        assertNull(bytes)
        assertFalse(rec.file.exists())
    }

    @Test
    fun voiceIsTranscribedByTheLocalEngineAndShown() {
        val (rec, bytes) = record(1500)
        val me = app.me!!.pub
        // A unique, sanitized file name in the downloads folder for the sent copy.
        val copy = Clubs.uniqueFile(Attachments.downloads(app), Clubs.safeFileName(rec.name()))
        // The message id returned here is the key the transcription cache is read by.
        val mid = app.messenger!!.selfChat!!.sendFile(bytes!!, rec.name(), rec.mime, "voice", emptyMap(), copy)
        val path = copy.path
        // Декодера Opus под Robolectric нет: его место занимает пропуск 16-битных отсчётов как есть.
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48_000, 1)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, tone)
        // A pass-through decoder with 8192-byte buffers that copies input to output unchanged.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        val msg = app.db!!.history(me).single { it.id == mid }

        show { AttachmentView(msg, me) }
        // "Т" is the transcribe button of the attachment view.
        rule.onNodeWithText("Т").performClick()
        rule.waitUntil(30_000) { Transcribe.cached(app, mid) != null }
        // 1.5 s matches the 72,000 samples, and 0.35 equals the RMS of a sine at half of full
        // scale, 0.5/√2 ≈ 0.354.
        assertEquals("(звук 1.5 с, громкость 0.35)", Transcribe.cached(app, mid))
        rule.onNodeWithText("(звук 1.5 с, громкость 0.35)").assertExists()
    }

    @Test
    fun friendsPackImportKeepsTheLimits() {
        // One bundled frame of the figury pack, reused for every entry.
        val webp = AuthorPacks.bytes(app, "figury", 1)
        val zip = File(app.cacheDir, "Фигуры.lina-stikery")
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("pak.json")); z.write("""{"имя": "Фигуры друга"}""".toByteArray())
            // The archive holds a pak.json naming the pack and 31 WebP entries numbered 1 to 31.
            for (n in 1..31) { z.putNextEntry(ZipEntry("$n.webp")); z.write(webp) }
        }
        // Only 30 of the 31 stickers are taken on the first import.
        assertEquals(OwnStickers.Added("Фигуры друга", 30, 0), OwnStickers.importPack(app, zip))
        // A second import of the same file takes 20, making 50 in total, and a third import throws
        // Refused; the list then holds packs of 20 and 30.
        assertEquals(20, OwnStickers.importPack(app, zip).stickers)
        assertThrows(OwnStickers.Refused::class.java) { OwnStickers.importPack(app, zip) }
        assertEquals(listOf(20, 30), OwnStickers.list(app).map { it.numbers.size }.sorted())
    }

    @Test
    fun panelFindsEmojiByRussianWordAndSendsASticker() {
        val me = app.me!!.pub
        val typed = mutableListOf<String>()
        show { StickerEmojiPanel(me) { typed += it } }
        // A Russian word typed into the search field must bring up the cat emoji.
        rule.onNode(hasSetTextAction()).performTextInput("кот")
        rule.onNodeWithText("🐱").performClick()
        assertEquals(listOf("🐱"), typed)
        // The picked emoji becomes the first recent entry.
        assertEquals("🐱", PanelPrefs.recent(app).first())

        rule.onNodeWithText("Стикеры").performClick()
        // The first clickable node with no text is pressed as the first sticker.
        rule.onAllNodes(hasClickAction() and !hasText("", substring = true))[0].performClick()
        until("стикер ушёл") { app.db!!.history(me).any { it.kind == "стикер" } }
        val sticker = app.db!!.history(me).single { it.kind == "стикер" }
        // The sent sticker names its pack in meta, and its bytes resolved from id and meta equal
        // frame 1 of that pack.
        assertEquals(JsonPrimitive("figury"), sticker.meta["пак"])
        assertArrayEquals(AuthorPacks.bytes(app, "figury", 1), Stickers.bytes(sticker.id, sticker.meta))
    }

    /** Слот, в который пришёл другой стикер (как в списке), показывает и отдаёт по долгому нажатию новый. */
    @Test
    fun stickerSlotTakesItsNewSticker() {
        // Frames 1 and 2 of the bundled pack.
        val frames = listOf(1, 2).map { AuthorPacks.bytes(app, "figury", it) }
        // Compose state, so changing it recomposes the same StickerImage call with a new key and
        // frame.
        val shown = mutableStateOf(0)
        var held: ByteArray? = null
        val scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { a ->
            a.setContent {
                val n = shown.value
                // The frame goes into meta as Base64 without line breaks under "кадр"; the
                // long-press callback stores the bytes it is given in held.
                StickerImage("слот-$n", buildJsonObject { put("кадр", Base64.encodeToString(frames[n], Base64.NO_WRAP)) }) { held = it }
            }
        }
        rule.waitForIdle()
        // Switching to the second frame after the first one rendered; the slot must take the new
        // sticker rather than keep the old one.
        shown.value = 1
        rule.waitForIdle()
        // Depth-first search of the view tree for the first ImageView, the view the long press is
        // performed on.
        fun View.image(): ImageView? = this as? ImageView
            ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).image() } }
        scenario.onActivity { it.window.decorView.image()!!.performLongClick() }
        assertArrayEquals(frames[1], held)
    }
}
