/*
 * Carries one-to-one WebRTC calls and file, profile and avatar transfers with a friend, and falls
 * back to the server relay for files when the direct path is unavailable. Incoming signals enter
 * through onSignal and are routed to a Link; links holds one Link per peer and device key. Each
 * Link owns a PeerConnection negotiated by the polite/impolite rule and an ordered "files" data
 * channel that carries JSON ops and binary chunks. WebRTC changes run on the single rtc thread,
 * blocking transfers on the io pool, and timer drives retries, timeouts and busy beats. init must
 * run first.
 */
package ru.solsalin.messenger

import android.content.Intent
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import livekit.org.webrtc.AudioSource
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.DefaultVideoDecoderFactory
import livekit.org.webrtc.DefaultVideoEncoderFactory
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import ru.solsalin.protocol.Clubs
import ru.solsalin.protocol.Envelope
import ru.solsalin.protocol.Message
import ru.solsalin.protocol.RelayFiles
import ru.solsalin.protocol.row

/**
 * Прямая связь P2P через WebRTC.
 */
object Direct {

    /**
     * beginReceive accepts a friend's image at once up to 20 × 1024 × 1024 = 20,971,520 bytes; a
     * larger image is only recorded as offered and answered with file-defer.
     */
    private const val AUTO_IMAGE = 20L * 1024 * 1024
    /**
     * An offer flagged as voice counts as a voice note only up to 10,485,760 bytes; a bigger one
     * takes the kind derived from its mime type and loses the automatic acceptance voice notes
     * get.
     */
    private const val AUTO_VOICE = 10L * 1024 * 1024
    /**
     * Read buffer size in sendNow, so each binary data-channel message carries at most 262,144
     * bytes; the last message of a file is usually shorter.
     */
    private const val CHUNK = 256 * 1024

    /**
     * Last busy state told to own devices; announceBusy compares against it so that signals go out
     * only when the state actually flips.
     */
    @Volatile private var announced = false
    /**
     * Assigned by init and read by nearly every method, so init has to run before any other member
     * is used or the lateinit access throws.
     */
    private lateinit var app: Lina
    /**
     * Repeating task that re-announces the call while busy; announceBusy cancels it on every
     * change of state.
     */
    private var busyBeat: TimerTask? = null

    /** Текущая связь звонка с собеседником. */
    @Volatile internal var callLink: Link? = null

    /**
     * Capturer, texture helper, source and track are created together by startCamera and released
     * together by stopCamera; all four stay null while the camera is off.
     */
    private var camCapturer: CameraVideoCapturer? = null
    private var camHelper: SurfaceTextureHelper? = null
    private var camSource: VideoSource? = null
    private var camTrack: VideoTrack? = null
    /**
     * Built once in init; before that it is null and every factory!! use throws.
     */
    private var factory: PeerConnectionFactory? = null
    /**
     * Wall-clock ms of the last fetch that returned at least one ICE server; together with ice it
     * gives iceServers its 90-minute cache.
     */
    @Volatile private var iceAt: Long = 0L
    /**
     * Microphone source and track are shared by every Link: addMic creates them only when micTrack
     * is null, and removeMic disposes both.
     */
    private var micSource: AudioSource? = null
    private var micTrack: AudioTrack? = null
    /**
     * 45-second no-answer timer of an outgoing call; cancelled when call-accepted arrives or the
     * call ends.
     */
    private var noAnswer: TimerTask? = null

    /**
     * Keyed by key(peer, dev), so one peer can have a general link under "peer~*" plus one link
     * for each of its devices.
     */
    private val links = ConcurrentHashMap<String, Link>()
    /**
     * Values are expiry times in ms, set to now + 150,000 by an "in-call" signal; only an "off"
     * signal removes an entry, and expired ones simply stop counting in ownBusyNow.
     */
    private val ownBusy = ConcurrentHashMap<String, Long>() // сами заняты, под устройство.

    /** Один поток для всех WebRTC-вызовов. */
    internal val rtc: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "lina-rtc").apply { isDaemon = true } }

    /**
     * Unbounded daemon pool for blocking work such as file delivery, hashing, avatar sending and
     * profile requests; that work waits on futures completed on rtc, so it must not run on rtc.
     */
    private val io: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "lina-rtc-io").apply { isDaemon = true } }
    /**
     * Volatile because it is read from both the rtc and the io threads.
     */
    @Volatile private var ice: List<PeerConnection.IceServer> = emptyList()

    /**
     * Created on first use and shared by the video encoder and decoder factories and the camera's
     * texture helper.
     */
    val egl: EglBase by lazy { EglBase.create() }

    /** Отмечает время последнего кадра собеседника. */
    private val remoteFrames = VideoSink { Calls.remoteFrameAt = System.currentTimeMillis() }

    /** Счётчик повторов отправки по id файла. */
    private val retries = ConcurrentHashMap<String, Int>()

    /** id файлов, чья большая закачка через bigSend уже идёт. */
    private val uploading: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Single daemon timer thread: retry backoff, no-answer, busy beats and audio watching all run
     * here one after another, so a slow task delays the others.
     */
    private val timer = Timer("lina-rtc-retry", true)

    // Одну и ту же версию профиля у пира спрашиваем не чаще раза в 10 минут.
    private const val PROFILE_ASK_WINDOW_MS = 600_000L
    // peer -> (запрошенная версия, время запроса в мс).
    private val profileAsked = HashMap<String, Pair<Int, Long>>()

    /** Идёт исходящий или активный звонок. */
    private fun busyHere(): Boolean = Calls.current?.stage in listOf("calling", "active")

    /** Сообщает своим устройствам, что идёт звонок. */
    internal fun tellOwn(on: Boolean) {
        // Without a messenger nothing is sent. The message is addressed to the own public key with
        // an empty device string, and app.me!! throws when there is no own identity.
        val m = app.messenger ?: return
        m.signals?.send(app.me!!.pub, buildJsonObject {
            put("type", JsonPrimitive("in-call"))
            put("on", JsonPrimitive(on))
        }, "")
    }

    /**
     * Edge-triggered. When a call starts, the state flips from false to true, "in-call on" is
     * sent, and a repeat every 60 s begins. When the call ends, the state flips back, the repeat
     * is cancelled, and "off" is sent. A call with an unchanged state returns at once. Receivers
     * keep the mark for 150 s, so one lost beat still leaves this device seen as busy.
     */
    private fun announceBusy() {
        val busy = busyHere()
        if (busy == announced) return
        announced = busy
        busyBeat?.cancel()
        busyBeat = null
        tellOwn(busy)
        if (busy) {
            // Пока идёт звонок, повторяем сообщение раз в минуту.
            val task = DirectAnnounceBusyTask()
            timer.schedule(task, 60000L, 60000L)
            // Kept so that the next change of state can cancel the repetition.
            busyBeat = task
        }
    }

    /**
     * True while any own device's expiry lies in the future. For example, an entry set at 10:00:00
     * stays effective until 10:02:30 even without an "off" signal.
     */
    private fun ownBusyNow(): Boolean {
        val now = System.currentTimeMillis()
        return ownBusy.values.any { it > now }
    }

    /**
     * Replaces app on every call but builds the factory only the first time, so repeated init
     * calls keep the existing factory, audio module and codecs.
     */
    fun init(app: Lina) {
        Direct.app = app
        // The factory is made once; later calls keep it.
        if (factory != null) return
        // The library requires this global initialization before any PeerConnectionFactory is
        // built.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions(),
        )
        // Requests hardware echo cancellation and noise suppression for the device's audio module.
        val module = JavaAudioDeviceModule.builder(app)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        // Both codec factories get the shared egl context.
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(module)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }

    /**
     * Null until init has run; callers have to handle that.
     */
    fun pcFactory(): PeerConnectionFactory? = factory

    // -- Звонок WebRTC --

    fun setCamera(on: Boolean) {
        // Runs on rtc like every WebRTC change. It does nothing unless a call is active and
        // callLink belongs to the same peer.
        rtc.execute {
            val cur = Calls.current?.takeIf { it.stage == "active" } ?: return@execute
            try {
                val link = callLink?.takeIf { it.peer == cur.peer } ?: return@execute
                if (on) link.addCamera() else link.removeCamera()
                // Set only after the add or remove succeeded, so a failing camera leaves the
                // previous flag in place.
                Calls.camera = on
            } catch (e: Exception) {
                log("камера: " + e.message)
                // An exception without a message still gives the user a reason: the camera is
                // taken by another app.
                Calls.lastEnd = "Камера не включилась: " + (e.message ?: "занята другим приложением")
            }
        }
    }

    fun flipCamera() {
        rtc.execute {
            // Without a running capturer there is nothing to switch, and the call does nothing.
            camCapturer?.switchCamera(DirectFlipCameraHandler())
        }
    }

    /**
     * Returns the existing track when the camera already runs, so repeated calls do not open a
     * second capturer. Otherwise it prefers a front-facing device, throws when the device list is
     * empty, and captures 1280×720 at 30 frames per second. It is reached from addCamera on rtc
     * and changes the shared camera fields.
     */
    private fun startCamera(): VideoTrack {
        camTrack?.let { return it }
        val enumerator = Camera2Enumerator(app)
        // Сначала фронтальная, иначе любая.
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
            ?: throw IllegalStateException("камеры нет")
        val capturer = enumerator.createCapturer(name, null)
        val helper = SurfaceTextureHelper.create("lina-camera", egl.eglBaseContext)
        // The false argument marks the source as not a screencast.
        val source = factory!!.createVideoSource(false)
        capturer.initialize(helper, app, source.capturerObserver)
        capturer.startCapture(1280, 720, 30)
        camCapturer = capturer
        camHelper = helper
        camSource = source
        Calls.frontCamera = enumerator.isFrontFacing(name)
        // Flipping is offered only when more than one camera exists.
        Calls.canFlip = enumerator.deviceNames.size > 1
        // The track is also published to Calls.localVideo for the local preview.
        return factory!!.createVideoTrack("lina-camera", source).also {
            camTrack = it
            Calls.localVideo = it
        }
    }

    /**
     * Every step is null-guarded, so this also runs when no camera was started. stopCapture comes
     * before dispose, and the fields are cleared so the next startCamera builds everything anew.
     */
    private fun stopCamera() {
        Calls.localVideo = null
        try {
            camCapturer?.stopCapture()
        } catch (e: Exception) {
            // захват мог уже остановиться
        }
        camCapturer?.dispose()
        camCapturer = null
        camTrack?.dispose()
        camTrack = null
        camSource?.dispose()
        camSource = null
        camHelper?.dispose()
        camHelper = null
        Calls.camera = false
    }

    /**
     * Ignored while any call exists, a ringing one included. The call link replaces the peer's
     * general link. The microphone is added only when call-accepted arrives, and the call signal
     * always says video false. Any exception ends the call as "failed".
     */
    fun startCall(peer: String) {
        rtc.execute {
            if (Calls.current != null) return@execute
            // Leaving a room is posted to the main thread.
            if (Rooms.active()) app.onMain { Rooms.leave() }
            try {
                // newCallLink closes and replaces the general link, so the call starts on a fresh
                // connection.
                val link = newCallLink(peer)
                callLink = link
                Calls.current = Calls.Info(peer, "calling", System.currentTimeMillis())
                Calls.audioOn(app)
                link.resetNow()
                // The new link has no device yet, so this signal goes out with an empty device
                // string.
                link.signal(buildJsonObject {
                    put("type", JsonPrimitive("call"))
                    put("video", JsonPrimitive(false))
                })
                announceBusy()
                // Нет ответа — завершаем звонок.
                val task = DirectStartCallTask()
                timer.schedule(task, 45000L)
                noAnswer = task
            } catch (e: Exception) {
                log("звонок не начался: " + e.message)
                // If callLink was already set, endCall also signals a hangup to the peer.
                endCall("failed")
            }
        }
    }

    /**
     * Accepts only a ringing call, and only through the link that incomingCall stored in callLink
     * for the same peer. Ringing and the notification stop first, even when a later step fails.
     */
    fun acceptCall() {
        rtc.execute {
            val cur = Calls.current?.takeIf { it.stage == "ringing" } ?: return@execute
            Calls.stopRing(app)
            Calls.cancelNotification(app)
            if (Rooms.active()) app.onMain { Rooms.leave() }
            try {
                val link = callLink?.takeIf { it.peer == cur.peer } ?: return@execute
                Calls.audioOn(app)
                // Dropping the old connection first makes addMic build a new one through ensurePc.
                link.resetNow()
                // Adding the track makes WebRTC request renegotiation. That negotiate() is queued
                // on rtc, so it runs only after this task has sent call-accepted.
                link.addMic()
                link.signal(buildJsonObject {
                    put("type", JsonPrimitive("call-accepted"))
                })
                // Остальные свои устройства перестают звонить.
                app.messenger?.signals?.send(app.me!!.pub, buildJsonObject {
                    put("type", JsonPrimitive("elsewhere"))
                    put("peer", JsonPrimitive(cur.peer))
                })
                // The stage moves to active with since reset to now, and announceBusy then reports
                // the call to own devices.
                Calls.current = cur.copy(cur.peer, "active", System.currentTimeMillis())
                announceBusy()
                // Starts LinaService with the call_on action; endCall stops it only for calls that
                // reached active.
                micService(true)
                watchAudio(cur.peer)
            } catch (e: Exception) {
                log("не ответил: " + e.message)
                endCall("failed")
            }
        }
    }

    /**
     * With notify false the peer gets no "hangup" signal.
     */
    fun endCall(reason: String, notify: Boolean = true) {
        // Runs on rtc and returns when no call exists. Camera, remote video sink and microphone
        // are torn down before the hangup is signalled. The link stays in links and is only
        // dropped from callLink. Reasons missing from the table below, such as "remote" or
        // "elsewhere", leave Calls.lastEnd unchanged.
        rtc.execute {
            val current = Calls.current ?: return@execute
            noAnswer?.cancel()
            noAnswer = null
            // A callLink for a different peer is left untouched, but callLink is still cleared.
            val link = callLink?.takeIf { it.peer == current.peer }
            callLink = null
            link?.removeCamera()
            stopCamera()
            // The frame-time sink is detached before the remote track reference is dropped.
            Calls.remoteVideo?.removeSink(remoteFrames)
            Calls.remoteVideo = null
            link?.removeMic()
            if (notify && link != null) {
                link.signal(buildJsonObject {
                    put("type", JsonPrimitive("hangup"))
                })
            }
            // The service was started only when the call became active, so a ringing or calling
            // call has nothing to stop.
            if (current.stage == "active") micService(false)
            // Cleared before announceBusy so that busyHere() reads false and own devices get
            // "off".
            Calls.current = null
            announceBusy()
            Calls.stopRing(app)
            Calls.cancelNotification(app)
            Calls.audioOff(app)
            // понятный текст причины для экрана звонка.
            // Без текста остаётся уже показанный.
            mapOf(
                "offline" to "Друг не в сети.",
                "failed" to "Соединение не установилось.",
                "no-answer" to "Не ответили.",
                "busy" to "Занято — друг сейчас разговаривает. Можно написать ему в чат.",
            )[reason]?.let { Calls.lastEnd = it }
            log("звонок кончился: $reason")
        }
    }

    /**
     * Changes the shared microphone track on rtc; when no track exists yet, only Calls.muted is
     * recorded.
     */
    fun setMuted(m: Boolean) {
        rtc.execute {
            micTrack?.setEnabled(!m)
            Calls.muted = m
        }
    }

    /**
     * Any exception from startService is logged and swallowed, so callers never see a failure.
     */
    internal fun micService(on: Boolean) = try {
        app.startService(
            Intent(app, LinaService::class.java)
                .setAction(if (on) "call_on" else "call_off"),
        )
    } catch (e: Exception) {
        log("служба: ${e.message}")
    }

    private fun watchAudio(peer: String) {
        // First checked 5 s in and every 5 s after.
        timer.schedule(DirectWatchAudioTask(peer), 5000, 5000)
    }

    /**
     * Every signal is handled on rtc, and failures are only logged. Call-level types are handled
     * here. "error" carries no device and so reaches every link of the peer. Any other type goes
     * to linkFrom, which may bind the peer's general link to the sending device.
     */
    fun onSignal(from: String, data: JsonObject, dev: String = "") {
        rtc.execute {
            try {
                when (data.str("type")) {
                    "hangup" -> {
                        val link = callLink
                        // Hangups from anyone other than the current call's peer are ignored.
                        if (link == null || link.peer != from) return@execute
                        // A busy reason is kept so that endCall shows the busy text. A hangup is
                        // sent back only when the call link is not bound to a device.
                        endCall(
                            if (data.str("reason") == "busy") "busy" else "remote",
                            link.dev == null,
                        )
                    }

                    "elsewhere" -> {
                        // Another own device answered this call, so ringing stops here without
                        // telling the peer.
                        val p = data.str("peer")
                        if (Calls.current?.peer == p && Calls.current?.stage == "ringing") {
                            endCall("elsewhere", false)
                        }
                    }

                    "error" ->
                        linksOf(from).forEach { it.handleSignal(data) }

                    "in-call" -> {
                        // Only own devices may report being in a call.
                        if (from != app.me?.pub) return@execute
                        // свои устройства в разговоре: помним с запасом на 150 с.
                        if ((data["on"] as? JsonPrimitive)?.booleanOrNull == true) {
                            // A beat at time t gives an expiry of t + 150 s. The sender repeats
                            // every 60 s, so the mark stays fresh for as long as the call lasts.
                            ownBusy[dev] = System.currentTimeMillis() + 150_000
                        } else {
                            ownBusy.remove(dev)
                        }
                    }

                    else ->
                        linkFrom(from, dev, data.str("type")).handleSignal(data)
                }
            } catch (e: Exception) {
                log("сигнал не разобран: ${e.message}")
            }
        }
    }

    /**
     * For example, key("abc", null) = "abc~*" and key("abc", "d1") = "abc~d1".
     */
    private fun key(peer: String, dev: String?) = "$peer~${dev ?: "*"}"
    /**
     * Returns a snapshot list that holds both the general link and the device links.
     */
    private fun linksOf(peer: String) = links.values.filter { it.peer == peer }

    // сначала связь с открытым каналом, потом просто соединённая, иначе общая.
    private fun link(peer: String): Link {
        // Only device-bound links qualify for the first two choices. Failing those, the general
        // link is returned, and it is created if absent.
        val list = linksOf(peer)
        list.find { it.dev != null && it.pc?.connectionState() ==
            PeerConnection.PeerConnectionState.CONNECTED && it.channel?.state() ==
            DataChannel.State.OPEN }?.let { return it }
        list.find { it.dev != null && it.pc?.connectionState() ==
            PeerConnection.PeerConnectionState.CONNECTED }?.let { return it }
        return links.getOrPut(key(peer, null)) { Link(peer, null) }
    }

    /**
     * Only the general link is replaced; the peer's device links stay as they are.
     */
    private fun newCallLink(peer: String): Link {
        links[key(peer, null)]?.resetNow()
        links.remove(key(peer, null))
        val link = Link(peer, null)
        links[key(peer, null)] = link
        return link
    }

    /**
     * The general link moves to the device's key and is bound to that device in two cases: it is
     * the call link and the signal is call-accepted, or it is not the call link and no device link
     * exists yet. For example, during an outgoing call, ICE from device d1 gets its own link
     * "peer~d1". When d1's call-accepted arrives, that link is reset and replaced by the call
     * link, rebound to d1. Otherwise the device link is returned or created.
     */
    private fun linkFrom(peer: String, dev: String?, type: String): Link {
        val f = links[key(peer, dev)]
        val any = links[key(peer, null)]
        // общую связь привязываем к устройству, от которого пришёл сигнал.
        if (any != null && if (any === callLink) type == "call-accepted" else f == null) {
            // A competing device link is closed before it is overwritten.
            f?.resetNow()
            links.remove(key(peer, dev))
            links.remove(key(peer, null))
            any.bindTo(dev)
            links[key(peer, dev)] = any
            return any
        }
        return f ?: Link(peer, dev).also { links[key(peer, dev)] = it }
    }

    // вежливая сторона определяется сравнением ключей своего и чужого устройства.
    private fun politeTo(peer: String, dev: String?): Boolean =
        "${app.me!!.pub}~${app.messenger?.relay?.devicePub ?: ""}" <
            "$peer~${dev ?: ""}"

    /**
     * All messages from this object go to one log tag.
     */
    internal fun log(text: String) = Log.i("lina-direct", text)

    /**
     * Seconds with a fraction; for example, 1,500 ms gives 1.5.
     */
    private fun now() = System.currentTimeMillis() / 1000.0

    /**
     * 32 hexadecimal characters, used for both message ids and file ids.
     */
    private fun newId() = UUID.randomUUID().toString().replace("-", "")

    // список ICE-серверов держим полтора часа.
    private fun iceServers(): List<PeerConnection.IceServer> {
        // The cache lasts 5,400,000 ms, which is 90 minutes. An empty list never counts as cached,
        // so the next call fetches again.
        if (ice.isNotEmpty() && System.currentTimeMillis() - iceAt < 5_400_000) return ice
        // A failing or missing fetch yields an empty list, and the connection is then built
        // without ICE servers.
        val list = try {
            app.messenger?.signals?.iceServers() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        // Entries without urls are skipped. urls may be a single string or an array, and a missing
        // username or credential becomes an empty string.
        ice = list.mapNotNull { o ->
            val urls = when (val u = o["urls"]) {
                is JsonArray -> u.map { it.jsonPrimitive.content }
                is JsonPrimitive -> listOf(u.content)
                else -> return@mapNotNull null
            }
            PeerConnection.IceServer.builder(urls)
                .setUsername((o["username"] as? JsonPrimitive)?.content ?: "")
                .setPassword((o["credential"] as? JsonPrimitive)?.content ?: "")
                .createIceServer()
        }
        // The timestamp moves only for a non-empty result, while ice itself is overwritten even by
        // an empty one.
        if (ice.isNotEmpty()) iceAt = System.currentTimeMillis()
        return ice
    }

    /**
     * Records an outgoing message as queued and adds a files row in state sending. That row's
     * received column already holds the full length, and its digest is empty. It then posts
     * message.sent and hands delivery to the io pool. Without a database it returns silently, and
     * onError is not called.
     */
    fun sendFile(
        peer: String,
        file: File,
        name: String,
        mime: String,
        kind: String,
        extra: Map<String, Any> = emptyMap(),
        onError: (String) -> Unit,
    ) {
        val db = app.db ?: return
        val fileId = newId()
        val messageId = newId()
        // Keys in extra override the file name and size entries.
        val meta = mapOf("file" to name, "size" to file.length()) + extra
        val now = now()
        val data = JsonObject(meta.mapValues { jsonOf(it.value) })
        db.addMessage(Message(messageId, peer, "out", kind, "", now, "queued", meta = data))
        db.sql.exec(
            "INSERT INTO files (id, message_id, peer, direction, name, mime, size, sha256, path, received, state, created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
            fileId, messageId, peer, "out", name, mime, file.length(), "",
            file.absolutePath, file.length(), "sending", now(),
        )
        app.post("message.sent", mapOf("pubkey" to peer, "id" to messageId))
        deliver(peer, fileId, onError)
    }

    internal fun deliver(peer: String, fileId: String, onError: ((String) -> Unit)? = null) {
        // Returns at once; onError, when given, is later invoked on the main thread.
        io.execute { deliverNow(peer, fileId, onError) }
    }

    /**
     * Tries in order: a missing file gives up with Refused; an offline friend goes through the
     * relay; a large file to oneself tries the relay first; otherwise the direct data channel is
     * used, with one rebuild on Silent. Refused marks the file failed with no retry. Any other
     * failure tries the relay again, and failing that pauses the file and schedules a retry with
     * backoff.
     */
    private fun deliverNow(peer: String, fileId: String, onError: ((String) -> Unit)?) {
        val db = app.db ?: return
        val f = db.sql.row("SELECT message_id, path, mime, name, state FROM files WHERE id=?", fileId) ?: return
        // Finished files and files the receiver deferred ("offered") are not sent again.
        if (f["state"] == "done") return
        if (f["state"] == "offered") return
        val mid = f["message_id"].toString()
        val path = f["path"].toString()
        val mime = f["mime"]?.toString() ?: ""
        val name = f["name"].toString()
        val m = db.history(peer).firstOrNull { it.id == mid }
        val meta = mutableMapOf<String, Any>()
        // A duration in the stored message marks the file as a voice note for the receiver.
        m?.meta?.get("duration")?.jsonPrimitive?.intOrNull?.let {
            meta["voice"] = true
            meta["duration"] = it
        }
        m?.meta?.get("batch")?.jsonPrimitive?.takeIf { it.isString }?.content?.let { meta["batch"] = it }

        var openedLink: Link? = null
        try {
            val file = File(path)
            if (!file.exists()) {
                throw Refused("Файла больше нет на телефоне — отправьте заново.")
            }
            if (peer != app.me?.pub && db.friend(peer)?.online != true) {
                // Returns early only when the relay took the file or already runs its upload.
                // Otherwise the check below throws, and the catch block tries the relay a second
                // time.
                if (deliverViaRelay(file, peer, fileId, db, mid, name, mime, m, meta, "друг не в сети")) return
            }
            // большой файл самому себе — сначала через relay
            if (peer == app.me?.pub && file.length() > 5_242_880L) {
                if (deliverViaRelay(file, peer, fileId, db, mid, name, mime, m, meta, "себе")) return
            }
            if (peer != app.me?.pub && db.friend(peer)?.online != true) {
                throw IllegalStateException("друг не в сети")
            }
            db.sql.exec("UPDATE files SET state='sending' WHERE id=?", fileId)
            app.post("message.sent", mapOf("pubkey" to peer, "id" to mid))
            val peerLink = link(peer)
            openedLink = peerLink
            try {
                // With requested false, the receiver decides whether to accept, defer or refuse.
                peerLink.send(fileId, mid, file, name, mime, meta, false)
            } catch (x: Silent) {
                log("друг молчит — пересобираю соединение")
                // reset waits up to 5 s for the rebuild on rtc; only one such retry is made.
                peerLink.reset()
                peerLink.send(fileId, mid, file, name, mime, meta, false)
            }
            // After a success, a later send of the same id starts its backoff from the beginning.
            retries.remove(fileId)
            if (peer != app.me?.pub && m != null) {
                // The sent message is copied to own devices; notes to oneself are not.
                app.messenger?.sync("out", mapOf("peer" to peer, "id" to mid, "text" to "", "kind" to m.kind, "meta" to m.meta, "ts" to m.ts))
            }
        } catch (r: Refused) {
            retries.remove(fileId)
            db.setState(mid, "failed")
            db.sql.exec("UPDATE files SET state='failed' WHERE id=?", fileId)
            app.post("message.failed", mapOf("pubkey" to peer, "id" to mid))
            app.onMain { onError?.invoke(r.message ?: "файл не ушёл") }
        } catch (e: Exception) {
            // Drops the broken connection so that the next attempt starts fresh.
            openedLink?.reset()
            if (deliverViaRelay(File(path), peer, fileId, db, mid, name, mime, m, meta, e.message ?: "прямой канал не встал")) return
            log("«$name» на паузе: ${e.message}")
            openedLink?.reset()
            db.setState(mid, "queued")
            db.sql.exec("UPDATE files SET state='paused' WHERE id=?", fileId)
            app.post("message.sent", mapOf("pubkey" to peer, "id" to mid))
            // merge returns the new count: 1 on the first failure, then 2, 3 and so on.
            val n = retries.merge(fileId, 1) { a, _ -> a + 1 } ?: 1
            // Delay in seconds is 20 << min(n-1, 4), capped at 300. Attempts 1 to 5 wait 20, 40,
            // 80, 160 and 300 s (320 capped), and every later attempt waits 300 s.
            val d = minOf(20L shl (n - 1).coerceAtMost(4), 300L)
            timer.schedule(object : TimerTask() {
                // Redelivers only if the row is still paused, so a resume, retry or completion in
                // between turns the timer into a no-op.
                override fun run() { if (app.db?.sql?.row("SELECT state FROM files WHERE id=?", fileId)?.get("state") == "paused") deliver(peer, fileId) }
            }, d * 1000)
        }
    }

    /**
     * Returns true when the relay took the file or a big upload of it is already running. Returns
     * false when the caller should go on with the direct path or pause the file. A file over 5 MiB
     * must fit RelayFiles.BIG_LIMIT and pass canBig; a smaller one must pass can and is never sent
     * to oneself this way.
     */
    private fun deliverViaRelay(
        file: File, peer: String, fileId: String, db: SqliteStorage, messageId: String,
        name: String, mime: String, message: Message?, offer: Map<String, Any?>, reason: String,
    ): Boolean {
        val rf = app.messenger?.relayFiles ?: return false
        if (!file.exists()) return false
        val big = file.length() > 5L * 1024 * 1024
        if (big && (file.length() > RelayFiles.BIG_LIMIT || !rf.canBig(peer))) return false
        if (!big && (peer == app.me?.pub || !rf.can(peer))) return false
        // Одну и ту же большую закачку дважды не запускаем. Проверка до обновления состояния,
        // иначе повторный вызов затёр бы state='uploading' у уже идущей загрузки.
        if (big && !uploading.add(fileId)) return true
        // A missing message falls back to kind "file" with empty meta.
        val messageKind = message?.kind ?: "file"
        val messageMeta = message?.meta ?: JsonObject(emptyMap())
        val batch = offer["batch"] as? String
        try {
            // A big file is streamed from disk. A small one is read fully into memory and sent in
            // a single call.
            if (big) {
                // Большой — по файлу, без буфера всего файла в памяти; прогресс — по чанкам.
                db.sql.exec("UPDATE files SET state='uploading', received=0 WHERE id=?", fileId)
                app.post("message.sent", mapOf("pubkey" to peer, "id" to messageId))
                // Progress is stored roughly every 5 %. last starts at -1, and -1 / 5 is 0 in
                // integer division, so pct 0 to 4 write nothing; at 5 % the row gets received =
                // length × done / total. With last at 20, pct 23 gives 4 = 4 and is skipped, while
                // pct 25 gives 5 and is written.
                var last = -1L
                rf.bigSend(peer, messageId, file, name, mime, messageKind, messageMeta, batch) { done, total ->
                    val pct = done * 100 / total
                    if (pct / 5 != last / 5) { // ~шаг 5%
                        last = pct
                        db.sql.exec("UPDATE files SET received=? WHERE id=?", file.length() * done / total, fileId)
                        app.post("message.sent", mapOf("pubkey" to peer, "id" to messageId))
                    }
                }
            } else rf.send(peer, messageId, file.readBytes(), name, mime, messageKind, messageMeta, batch)
            retries.remove(fileId)
            // Setting received to size marks the progress as complete.
            db.sql.exec("UPDATE files SET state='done', received=size WHERE id=?", fileId)
            db.setState(messageId, "sent")
            app.post("message.sent", mapOf("pubkey" to peer, "id" to messageId))
            log("«$name» ушёл через сервер ($reason)")
            return true
        } catch (e: Exception) {
            log("через сервер не вышло: ${e.message}")
            // A failed big upload puts the row back to sending, with received at full size, ready
            // for the caller's next path.
            if (big) db.sql.exec("UPDATE files SET state='sending', received=size WHERE id=?", fileId)
            return false
        } finally {
            // The removal sits in finally so a failed upload can be started again. The duplicate
            // check returns before the try, so it never clears the mark of an upload that is still
            // running.
            if (big) uploading.remove(fileId)
        }
    }

    /** Догнать версию профиля пира: если версия из записи друга не совпадает с синхронизированной
     *  у аватаров — просим профиль у пира по каналу. */
    fun syncProfileIfNeeded(peer: String) = io.execute {
        // Runs on io because requestProfile may wait up to 25 s for the channel. Friends who are
        // not accepted, and oneself, are skipped.
        val db = app.db ?: return@execute
        val f = db.friend(peer) ?: return@execute
        if (f.status != "accepted" || peer == app.me?.pub) return@execute
        val have = Avatars.syncedVersion(peer)
        val want = f.profileVersion
        // Counts as up to date only when the version is positive and equals the synced one;
        // version 0 always asks again, subject to the time window.
        if (have != null && have == want && want > 0) return@execute
        val now = System.currentTimeMillis()
        synchronized(profileAsked) {
            val prev = profileAsked[peer]
            // The same version within 10 minutes is skipped, while a new version is asked for at
            // once. For example, version 3 asked at 12:00 is not asked again before 12:10, but
            // version 4 at 12:01 is.
            if (prev != null && prev.first == want && now - prev.second < PROFILE_ASK_WINDOW_MS) return@execute
            // Recorded before the request is made, so a failed request also waits out the window.
            profileAsked[peer] = want to now
        }
        // link() prefers a connected device link with an open channel and otherwise uses the
        // general link.
        link(peer).requestProfile()
    }

    /** Догнать исходящие передачи пиру, стоящие на паузе или в отправке. */
    fun resume(peer: String) {
        // Also picks up uploading rows; for those, a running big upload makes deliverViaRelay
        // return at once instead of starting a second time.
        val db = app.db ?: return
        // Each matching file's retry counter is cleared, so its backoff restarts from 20 s.
        db.sql.rows(
            "SELECT id FROM files WHERE peer=? AND direction='out' AND state IN ('paused','sending','uploading')", peer,
        )?.forEach { row -> row["id"]?.toString()?.let { retries.remove(it); deliver(peer, it) } }
    }

    /** Повторить исходящую передачу файла из сообщения. */
    fun retry(peer: String, messageId: String) {
        val db = app.db ?: return
        // Only the outgoing file of that message counts.
        val id = db.sql.row("SELECT id FROM files WHERE message_id=? AND direction='out'", messageId)
            ?.get("id")?.toString() ?: return
        // Only a failed file is reset to paused. Done and offered rows keep their state, and
        // deliverNow then skips them.
        app.db?.sql?.exec("UPDATE files SET state='paused' WHERE id=? AND state='failed'", id)
        retries.remove(id); deliver(peer, id)
    }

    /** Попросить пира выслать файл по его id. */
    fun request(peer: String, remoteId: String, onError: (String) -> Unit) = io.execute {
        try {
            // openChannel may block for up to 25 s, which is why this runs on the io pool.
            val ch = link(peer).openChannel()
            // remoteId is the sender's files id, which the sender put as "id" in its offer; the
            // sender's serve looks it up by that id.
            ch.sendText(buildJsonObject { put("op", "file-request"); put("id", remoteId) })
        } catch (e: Exception) { app.onMain { onError("Не вышло попросить файл: ${e.message ?: "канал не открылся"}") } }
    }

    /**
     * Numbers and booleans keep their JSON type, and null becomes JsonNull. Anything else becomes
     * its toString text, so a nested JsonObject turns into a string.
     */
    private fun jsonOf(v: Any?): JsonPrimitive = when (v) {
        null -> JsonNull
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }

    /**
     * binary = false marks a text frame; onChannelMessage uses this flag to tell JSON ops from
     * file chunks.
     */
    private fun DataChannel.sendText(o: JsonObject): Boolean =
        send(DataChannel.Buffer(ByteBuffer.wrap(o.toString().toByteArray()), false))

    /**
     * Streams the file in 64 KiB blocks, so large files need no full buffer; the result is 64
     * lower-case hex characters.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { stream ->
            val buf = ByteArray(65536)
            while (true) {
                val read = stream.read(buf)
                if (read < 0) break
                md.update(buf, 0, read)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Входящий файл, принимаемый во временный part-файл. */
    private class Incoming(val fileRow: String, val mid: String, val part: File, val out: FileOutputStream,
                           val size: Long, val sha: String, val name: String) {
        /**
         * Bytes in the part file so far, including the offset that a resumed receive starts from.
         */
        var received: Long = 0
    }

    /** Связь с одним пиром. */
    internal class Link(val peer: String, dev: String?) {
        /** Устройство собеседника, на которое идут сигналы. */
        @Volatile
        var dev: String? = dev
        /** Кто уступает при встречном звонке. */
        var polite = politeTo(peer, dev)

        /**
         * polite comes from comparing "ownPub~ownDevice" with "peer~dev" as strings, and the
         * smaller side yields. For example, "aa~x" < "ab~y" makes the "aa" side polite. Binding to
         * a device can therefore flip the role.
         */
        fun bindTo(d: String?) {
            dev = d
            polite = politeTo(peer, d)
        }
        /** Канал данных с собеседником и ожидание его готовности. */
        @Volatile
        var channel: DataChannel? = null
        // Ждёт открытия канала.
        var channelReady: CompletableFuture<DataChannel>? = null
        /**
         * ensurePc replaces it when it is FAILED or CLOSED, and resetNow sets it to null.
         */
        var pc: PeerConnection? = null
        /**
         * Serializes sendNow for each link, because reply and aborted hold the state of only one
         * transfer at a time.
         */
        val sending = ReentrantLock()
        var makingOffer = false // шлём sdp-offer
        var ignoreOffer = false // входящий offer при столкновении отбрасываем
        /** Кандидаты ICE, которые ещё нельзя добавить. */
        val pendingIce = ArrayList<IceCandidate>()
        /** Ответ собеседника на запрос. */
        @Volatile
        var reply: CompletableFuture<JsonObject>? = null
        /**
         * One file is received at a time; while this is non-null, a second offer is refused.
         */
        private var incoming: Incoming? = null
        /**
         * Set when a file-abort message arrives, while sendNow polls it on another thread, hence
         * volatile.
         */
        @Volatile
        var aborted = false // собеседник прервал передачу файла
        // Свои потоки с этой стороны: камера и микрофон.
        // Звуковой вход один на все соединения.
        var camSender: RtpSender? = null
        /**
         * Each sender is null while its track is not on the current connection; resetNow clears
         * both along with the connection.
         */
        var micSender: RtpSender? = null
        /**
         * The avatar offer being received; only kind "avatar" is kept.
         */
        var assetOffer: JsonObject? = null
        /**
         * While non-null, incoming binary frames go here instead of to a file receive.
         */
        var assetIn: ByteArrayOutputStream? = null
        /**
         * Profile version from the last manifest that needed a new avatar; it is marked as synced
         * once that avatar arrives.
         */
        private var pendingVersion = 0

        /** Добавляет камеру в этот линк, если её там ещё нет. */
        fun addCamera() {
            // ensurePc runs first so that a failed connection gets replaced; after that the call
            // does nothing if the camera is already attached.
            val pc = ensurePc()
            if (camSender != null) return
            val track = startCamera()
            camSender = pc.addTrack(track, listOf("lina"))
        }

        /** Убирает камеру из этого линка, оставляет сам звонок. */
        fun removeCamera() {
            // An error while removing the sender is ignored; the camera itself is always stopped.
            camSender?.let { sender -> try { pc?.removeTrack(sender) } catch (_: Exception) {} }
            camSender = null
            stopCamera()
        }

        /**
         * Добавляет микрофон в этот линк. Ставит раз — отключение
         * делается через removeMic, который гасит трек и источник.
         */
        fun addMic() {
            // The shared track is created once with default constraints and re-enabled on every
            // add, so an earlier mute is lifted.
            val pc = ensurePc()
            if (micSender != null) return
            val f = factory!!
            if (micTrack == null) {
                micSource = f.createAudioSource(MediaConstraints())
                micTrack = f.createAudioTrack("lina-mic", micSource)
            }
            micTrack!!.setEnabled(true)
            micSender = pc.addTrack(micTrack!!, listOf("lina"))
        }

        /** Убирает микрофон из этого линка и освобождает общий трек. */
        fun removeMic() {
            // The shared track and source are disposed, so the next addMic creates new ones.
            micSender?.let { sender -> try { pc?.removeTrack(sender) } catch (_: Exception) {} }
            micSender = null
            micTrack?.dispose()
            micTrack = null
            micSource?.dispose()
            micSource = null
        }

        /** Отправляет сигнальное сообщение звонка этому собеседнику. */
        fun signal(data: JsonObject) {
            // A link without a device sends with an empty device string.
            app.messenger?.signals?.send(peer, data, dev.orEmpty())
        }

        /** Возвращает живое PeerConnection или создаёт новое вместо упавшего или закрытого. */
        fun ensurePc(): PeerConnection {
            // A connection that is neither FAILED nor CLOSED is reused, including one that is
            // still connecting. Otherwise a new one is built with the cached ICE servers and
            // unified-plan SDP.
            pc?.let { existing ->
                val state = existing.connectionState()
                if (state != PeerConnection.PeerConnectionState.FAILED
                    && state != PeerConnection.PeerConnectionState.CLOSED
                ) return existing
            }
            val config = PeerConnection.RTCConfiguration(iceServers()).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            }
            val created = factory!!.createPeerConnection(config, object : PeerConnection.Observer {
                // Candidates go out as {type: ice, candidate: {candidate, sdpMid, sdpMLineIndex}},
                // the shape that handleSignal parses.
                override fun onIceCandidate(c: IceCandidate) = signal(buildJsonObject {
                    put("type", "ice")
                    put("candidate", buildJsonObject {
                        put("candidate", c.sdp)
                        put("sdpMid", c.sdpMid)
                        put("sdpMLineIndex", c.sdpMLineIndex)
                    })
                })
                // Канал, открытый собеседником, привязываем на очереди rtc.
                override fun onDataChannel(dc: DataChannel) {
                    rtc.execute { bind(dc) }
                }
                override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
                    log("соединение с ${peer.take(8)}: $s")
                    // Waiters for the channel or for a reply fail. If this link carries the
                    // current call, the call ends without a hangup.
                    if (s == PeerConnection.PeerConnectionState.FAILED) {
                        rtc.execute {
                            fail("связь с другом не встала")
                            // Если это линк текущего звонка — звонок завершается.
                            if (callLink === this@Link) endCall("failed", false)
                        }
                    }
                }
                // Треки собеседника передаём в Calls на очереди rtc.
                override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {
                    val audio = r.track() as? AudioTrack
                    // Remote audio gets the stored volume for this peer and is published to Calls.
                    if (audio != null) {
                        rtc.execute {
                            Calls.remoteAudio = audio
                            Calls.remoteAudioPeer = peer
                            // Громкость этого собеседника — из сохранённых настроек.
                            audio.setVolume(Volumes.current(peer))
                        }
                        return
                    }
                    val video = r.track() as? VideoTrack ?: return
                    rtc.execute {
                        // Приёмник кадров переносим со старого видеотрека на новый.
                        Calls.remoteVideo?.removeSink(remoteFrames)
                        video.addSink(remoteFrames)
                        Calls.remoteVideo = video
                    }
                }
                // Callbacks this class does not use.
                override fun onAddStream(s: MediaStream) {}
                override fun onRemoveStream(s: MediaStream) {}
                override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
                override fun onIceConnectionReceivingChange(b: Boolean) {}
                override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
                override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
                override fun onSignalingChange(s: PeerConnection.SignalingState) {}
                // Fires after tracks or a data channel are added. negotiate runs on rtc, so the
                // offer follows the task that added them.
                override fun onRenegotiationNeeded() {
                    rtc.execute { negotiate() }
                }
            }) ?: throw IllegalStateException("WebRTC не поднялся")
            pc = created
            return created
        }

        /**
         * Принимает входящий звонок: занятому — отбой, иначе звонит
         * и, если окно скрыто, показывает уведомление.
         */
        fun incomingCall(data: JsonObject) {
            // A call arriving while another peer's call exists gets a busy hangup. So does a call
            // arriving while no call exists but an own device is in one. A repeated call from the
            // peer of an already active call is ignored. In every other case, including a ringing
            // or calling call with the same peer, this link becomes callLink and a new ringing
            // entry replaces Calls.current.
            val current = Calls.current
            val busyByOther = current != null && current.peer != peer
            val busyBySelf = current == null && ownBusyNow()
            if (busyByOther || busyBySelf) {
                signal(buildJsonObject { put("type", "hangup"); put("reason", "busy") })
                return
            }
            if (current?.stage == "active") return
            callLink = this
            // The video wish is stored in the new Calls.Info.
            val wantVideo = (data["video"] as? JsonPrimitive)?.booleanOrNull == true
            Calls.current = Calls.Info(peer, "ringing", System.currentTimeMillis(), wantVideo)
            Calls.ring(app)
            // The notification appears only when the window is hidden; the ring sounds in any
            // case.
            if (!app.windowVisible) Calls.notifyIncoming(app, peer)
            log("входящий звонок от ${peer.take(8)}")
        }

        /**
         * Fails both pending waiters. channelReady is cleared so the next openChannel starts a new
         * wait; reply is cleared by sendNow itself.
         */
        fun fail(reason: String) {
            channelReady?.completeExceptionally(IllegalStateException(reason))
            channelReady = null
            reply?.completeExceptionally(IllegalStateException(reason))
        }

        /**
         * Waits up to 15 s for the library's callback, and a timeout is thrown to the caller; pc
         * must already exist.
         */
        private fun create(offer: Boolean): SessionDescription {
            val f = CompletableFuture<SessionDescription>()
            val observer = DirectLinkCreateObserver(f)
            val pc = pc!!
            if (offer) pc.createOffer(observer, MediaConstraints())
            else pc.createAnswer(observer, MediaConstraints())
            return f.get(15, TimeUnit.SECONDS)
        }

        /**
         * Waits the same 15 s for a description to be applied; local true sets this side's own
         * description.
         */
        private fun set(local: Boolean, d: SessionDescription) {
            val f = CompletableFuture<Unit>()
            val observer = DirectLinkSetObserver(f)
            val pc = pc!!
            if (local) pc.setLocalDescription(observer, d)
            else pc.setRemoteDescription(observer, d)
            f.get(15, TimeUnit.SECONDS)
        }

        /**
         * Sends {type: sdp, sdp: {type: "offer" or "answer", sdp}}, the shape that handleSignal
         * reads.
         */
        private fun sdpOut(d: SessionDescription) = signal(buildJsonObject {
            put("type", "sdp")
            put("sdp", buildJsonObject {
                put("type", d.type.canonicalForm())
                put("sdp", d.description)
            })
        })

        /** Предлагает собеседнику соединение: создаёт offer, ставит его локально и отправляет. */
        fun negotiate() {
            // Failures are only logged, and makingOffer is cleared in finally in every case.
            try {
                // makingOffer stays true until the offer is sent, so an offer that arrives in the
                // meantime counts as a collision.
                makingOffer = true
                ensurePc()
                val offer = create(true)
                set(true, offer)
                sdpOut(offer)
            } catch (e: Exception) {
                log("не смог предложить соединение: ${e.message}")
            } finally {
                makingOffer = false
            }
        }

        /**
         * Call signals are handled directly, while ice and sdp messages drive the connection
         * itself.
         */
        fun handleSignal(data: JsonObject) {
            when (data.str("type")) {
                "call-accepted" -> {
                    val c = Calls.current ?: return
                    // Only the caller's side, still calling this same peer, moves to active.
                    if (c.peer != peer || c.stage != "calling") return
                    noAnswer?.cancel()
                    noAnswer = null
                    // 1-to-1 call audio always starts after accept.
                    addMic()
                    // since restarts at the moment the call is accepted.
                    Calls.current = c.copy(stage = "active", since = System.currentTimeMillis())
                    announceBusy()
                    micService(true)
                    watchAudio(peer)
                }
                "hangup" -> {
                    // Only the current call's link ends the call.
                    if (callLink !== this) return
                    // "remote" has no text of its own, so the screen keeps what it already shows.
                    endCall("remote", false)
                }
                "need-channel" -> {
                    // A need-channel that arrives while a channel is open on a non-call link
                    // rebuilds the connection; on the call link, the open channel is kept.
                    if (channel?.state() == DataChannel.State.OPEN && callLink !== this) {
                        resetNow()
                    }
                    // The side receiving this request creates the channel, which triggers
                    // negotiation on the connection.
                    if (channel?.state() != DataChannel.State.OPEN) createChannel()
                }
                "elsewhere" -> {
                    val caller = data.str("peer")
                    if (Calls.current?.peer == caller && Calls.current?.stage == "ringing") {
                        endCall("elsewhere", false)
                    }
                }
                "call" -> incomingCall(data)
                "error" -> if (data.str("reason") == "peer_offline") {
                        fail("Друг не в сети.")
                        // Исходящий вызов этой связки, который ещё звонит, завершается.
                        if (callLink === this && Calls.current?.stage == "calling") endCall("offline", false)
                    }
                else -> {
                    // A var, because a failed offer below replaces the connection.
                    var pc = ensurePc()
                    if (data.str("type") == "ice") {
                        val cand = (data["candidate"] as? JsonObject ?: return)
                        val candidate = IceCandidate(
                            cand.str("sdpMid"),
                            cand["sdpMLineIndex"]?.jsonPrimitive?.intOrNull ?: 0,
                            cand.str("candidate"),
                        )
                        // A candidate arriving before the remote description cannot be added yet,
                        // so it waits in pendingIce.
                        if (pc.remoteDescription == null) pendingIce.add(candidate)
                        else pc.addIceCandidate(candidate)
                        return
                    }
                    if (data.str("type") != "sdp") return
                    val description = data["sdp"] as? JsonObject ?: return
                    // Type of the incoming description: OFFER or ANSWER.
                    val answer = SessionDescription.Type.fromCanonicalForm(description.str("type"))
                    // Столкновение: offer пришёл, пока мы шлём свой или соединение не в стабильном состоянии.
                    val collision = answer == SessionDescription.Type.OFFER &&
                        (makingOffer || pc.signalingState() != PeerConnection.SignalingState.STABLE)
                    // Perfect negotiation: when both sides offer at once, the impolite side drops
                    // the peer's offer, and the polite side rolls back its own offer and takes the
                    // peer's.
                    ignoreOffer = !polite && collision
                    log("sdp ${description.str("type")} от ${peer.take(8)}: " +
                        "состояние ${pc.signalingState()}, столкновение $collision")
                    if (ignoreOffer) return
                    // Rollback returns the local side to stable so the remote offer can be
                    // applied.
                    if (collision) {
                        set(true, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
                    }
                    try {
                        set(false, SessionDescription(answer, description.str("sdp")))
                    } catch (e: Exception) {
                        // A failed answer is rethrown, and onSignal only logs it.
                        if (answer != SessionDescription.Type.OFFER) throw e
                        // Offer не применился: пересобираем соединение с теми же дорожками и пробуем снова.
                        log("предложение не легло (${e.message}) — новое соединение")
                        // Which tracks were live is captured before resetNow clears the senders,
                        // so the rebuilt connection gets them back.
                        val liveMic = micSender != null
                        val liveCam = camSender != null
                        resetNow()
                        pc = ensurePc()
                        if (liveMic) addMic()
                        if (liveCam) addCamera()
                        set(false, SessionDescription(answer, description.str("sdp")))
                    }
                    // Buffered candidates are applied now that a remote description exists, and
                    // are then dropped.
                    pendingIce.forEach { pc.addIceCandidate(it) }
                    pendingIce.clear()
                    // An offer is answered by creating an answer, applying it locally and sending
                    // it.
                    if (answer == SessionDescription.Type.OFFER) {
                        val response = create(false)
                        set(true, response)
                        sdpOut(response)
                    }
                }
            }
        }

        // --- DataChannel: открытие / связка / файлы ---

        /** Открыть канал (и при необходимости само соединение), ожидая до 25 секунд. */
        fun openChannel(): DataChannel {
            // Fast path: an open channel on a connected connection is reused. This must not be
            // called on rtc, because it waits for a task queued there.
            val open = channel
            if (open != null && open.state() == DataChannel.State.OPEN && pc?.connectionState() == PeerConnection.PeerConnectionState.CONNECTED) return open
            // Канал открыт, но соединение уже не связано: пересобираем.
            if (open != null && open.state() == DataChannel.State.OPEN) reset()
            val future = CompletableFuture<DataChannel>()
            // Decided on rtc: reuse an open channel, join an existing wait, or start a new one.
            // The polite side asks the peer to create the channel; the impolite side creates it
            // itself.
            rtc.execute {
                val current = channel
                if (current != null && current.state() == DataChannel.State.OPEN) {
                    future.complete(current)
                    return@execute
                }
                val waiter = channelReady
                if (waiter != null) {
                    // Concurrent callers share the result of the first waiter.
                    waiter.whenComplete { ready, error ->
                        if (error != null) future.completeExceptionally(error)
                        else future.complete(ready)
                    }
                    return@execute
                }
                channelReady = future
                if (polite) signal(buildJsonObject { put("type", "need-channel") })
                else createChannel()
            }
            return try {
                // Waits up to 25 s for the channel to open.
                future.get(25, TimeUnit.SECONDS)!!
            } catch (_: TimeoutException) {
                rtc.execute {
                    // Clears only its own waiter, and resets a connection that never connected, so
                    // the next attempt starts anew.
                    if (channelReady === future) channelReady = null
                    if (pc?.connectionState() != PeerConnection.PeerConnectionState.CONNECTED) resetNow()
                }
                throw IllegalStateException("Прямой канал не открылся за 25 секунд")
            } catch (e: ExecutionException) {
                // The original cause, such as a rebuild or an offline friend, is thrown instead of
                // the wrapper.
                throw e.cause ?: e
            }
        }

        /** Пересобрать соединение на потоке `rtc`, подождав до 5 секунд. */
        fun reset() {
            // Runs resetNow on rtc and waits up to 5 s. A timeout or error is swallowed, so it may
            // return before the reset has happened; it must not be called on rtc.
            val closed = CompletableFuture<Unit>()
            rtc.execute {
                resetNow()
                closed.complete(Unit)
            }
            try {
                closed.get(5, TimeUnit.SECONDS)
            } catch (_: Exception) {}
        }

        /**
         * Closes the channel and the connection and fails a pending channel wait. Tracks stay
         * alive, and only the senders are forgotten. A receive in progress and a pending reply are
         * left alone.
         */
        fun resetNow() {
            micSender = null
            camSender = null
            try { channel?.close() } catch (_: Exception) {}
            try { pc?.close() } catch (_: Exception) {}
            channel = null; pc = null; pendingIce.clear()
            channelReady?.completeExceptionally(IllegalStateException("соединение пересобрано"))
            channelReady = null
        }

        /**
         * The ordered channel named "files" keeps chunks in the order they were sent; creating it
         * on a fresh connection triggers negotiation.
         */
        fun createChannel() {
            val pc = ensurePc()
            val dc = pc.createDataChannel("files", DataChannel.Init().apply { ordered = true })
            bind(dc)
        }

        fun bind(dc: DataChannel) {
            // If the channel is already open when it is bound, the pending wait completes right
            // here.
            channel = dc
            // События канала разбираются на потоке rtc; при закрытии приём сбрасывается.
            dc.registerObserver(DirectLinkBindObserver(dc, this))
            // Канал уже открылся?
            if (dc.state() == DataChannel.State.OPEN) { channelReady?.complete(dc); channelReady = null }
        }

        // --- сообщения канала: текст (JSON) / бинарь (чанки) ---

        fun onChannelMessage(binary: Boolean, bytes: ByteArray, dc: DataChannel) {
            // Binary frames go to the avatar buffer first, then to the current file receive, and
            // are dropped when neither exists.
            if (binary) {
                assetIn?.let { it.write(bytes); return }
                incoming?.let { it.out.write(bytes); it.received += bytes.size; return }
                return
            }
            // Text frames must be JSON objects, and a parse error is not caught here; unknown ops
            // are ignored.
            val op = Envelope.json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject
            // file-accept, file-defer and file-error complete the waiting sendNow. file-abort
            // pauses this side's receive and sets aborted, which stops this side's send loop.
            when (op.str("op")) {
                "profile-request" -> dc.sendText(manifest())
                "profile-manifest" -> onManifest(op, dc)
                "asset-request" -> {
                    // Only avatar requests are served.
                    if (op.str("kind") != "avatar") return
                    // Avatar sending runs on io, off the thread that delivers channel messages.
                    io.execute { sendAvatar(dc) }
                }
                "asset-offer" -> {
                    // A non-avatar offer clears both fields, so later binary frames are not
                    // captured as an avatar.
                    assetOffer = op.takeIf { it.str("kind") == "avatar" }
                    assetIn = assetOffer?.let { ByteArrayOutputStream() }
                }
                "asset-end" -> finishAsset()
                "file-offer" -> {
                    // Принимаем один файл за раз: второй оффер поверх идущего приёма
                    // отклоняем явно, с причиной.
                    if (incoming != null) {
                        dc.sendText(buildJsonObject { put("op", "file-error"); put("reason", "принимаю другой файл — «${incoming?.name}»; пришлите после него") })
                        return
                    }
                    try {
                        // beginReceive sets incoming only after all its checks pass, so a failure
                        // before that point leaves no receive behind.
                        beginReceive(op, dc)
                    } catch (e: Exception) {
                        // If a receive was already set up, it is paused with its bytes kept.
                        dropIncoming()
                        // The reason sent back is cut to 200 characters.
                        dc.sendText(buildJsonObject { put("op", "file-error"); put("reason", (e.message ?: "сбой").take(200)) })
                    }
                }
                "file-request" -> {
                    // Раздача файла тяжёлая (хэш и передача): уходим в IO-пул, чтобы не держать поток канала.
                    io.execute {
                        // The id is this side's own files id.
                        val id = op.str("id")
                        serve(id, dc)
                    }
                }
                "file-end" -> finishReceive()
                "file-accept", "file-defer", "file-error" ->
                    reply?.complete(op)
                "file-abort" -> { dropIncoming(); aborted = true }
            }
        }

        /** Манифест своего профиля — ответ на `profile-request`. */
        private fun manifest(): JsonObject {
            // The version comes from the profile_version setting, or 0 when missing or not a
            // number. The avatar is described by its digest and size, or is null, and voiceprint
            // is always null.
            return buildJsonObject {
                val db = app.db
                put("op", "profile-manifest")
                put("version", db?.setting("profile_version", "0")?.toIntOrNull() ?: 0)
                put("display_name", db?.setting("display_name") ?: "")
                val bytes = Avatars.ownBytes()
                put("avatar", bytes?.let { buildJsonObject { put("sha256", Avatars.sha256(it)); put("size", it.size) } } ?: JsonNull)
                put("voiceprint", JsonNull)
            }
        }

        /** Манифест собеседника: его имя сохраняем, а недостающую картинку докачиваем. */
        private fun onManifest(m: JsonObject, dc: DataChannel) {
            val db = app.db ?: return
            // Own devices do not exchange profiles.
            if (peer == app.me?.pub) return
            // A blank or unchanged name keeps the stored one; a new name is cut to 64 characters.
            val friend = db.friend(peer) ?: return
            // Пустое имя не означает удаления.
            m.str("display_name").takeIf { it.isNotBlank() && it != friend.displayName }?.let { n ->
                db.saveFriend(friend.copy(displayName = n.take(64)))
                app.post("friend.profile", mapOf("pubkey" to peer))
            }
            val version = m["version"]?.jsonPrimitive?.intOrNull ?: 0
            val offered = m["avatar"] as? JsonObject
            when {
                // When no avatar is offered, the stored one is dropped.
                offered == null -> {
                    Avatars.dropFriend(peer)
                    Avatars.markSynced(peer, version)
                }
                // The same digest as stored means nothing to fetch; only the version is marked as
                // synced.
                offered.str("sha256") == Avatars.friendSha(peer) ->
                    Avatars.markSynced(peer, version)
                else -> {
                    // Kept for finishAsset, which marks this version as synced once the bytes
                    // check out.
                    pendingVersion = version
                    dc.sendText(buildJsonObject {
                        put("op", JsonPrimitive("asset-request"))
                        put("kind", JsonPrimitive("avatar"))
                    })
                }
            }
        }

        /**
         * Sends the offer, then binary pieces of at most 65,536 bytes, then asset-end. For
         * example, 150,000 bytes go as 65,536 + 65,536 + 18,928. Without an own avatar nothing is
         * sent, not even the offer.
         */
        private fun sendAvatar(dc: DataChannel) {
            val bytes = Avatars.ownBytes() ?: return
            dc.sendText(buildJsonObject {
                put("op", JsonPrimitive("asset-offer"))
                put("kind", JsonPrimitive("avatar"))
                put("sha256", JsonPrimitive(Avatars.sha256(bytes)))
                put("size", JsonPrimitive(bytes.size))
                put("suffix", JsonPrimitive(""))
            })
            var offset = 0
            val part = 65536
            while (offset < bytes.size) {
                val to = minOf(offset + part, bytes.size)
                dc.send(DataChannel.Buffer(ByteBuffer.wrap(bytes.copyOfRange(offset, to)), true))
                offset = to
            }
            dc.sendText(buildJsonObject { put("op", JsonPrimitive("asset-end")) })
        }

        /**
         * Both fields are cleared first, so any outcome ends the transfer. The bytes are accepted
         * only when the declared size parses and equals the bytes received, the size does not
         * exceed 524,288 (512 KiB), and the SHA-256 matches.
         */
        private fun finishAsset() {
            val meta = assetOffer
            val buf = assetIn?.toByteArray()
            assetOffer = null
            assetIn = null
            if (meta == null || buf == null) return
            val declared = meta.str("size").toIntOrNull()
            val digest = meta.str("sha256")
            if (declared == null || buf.size != declared || buf.size > 524288 ||
                Avatars.sha256(buf) != digest
            ) { log("аватарка друга не сошлась"); return }
            // Once accepted, the avatar is saved and marked synced, the UI is notified, and a
            // Base64 copy goes to own devices; a failed copy is only logged.
            Avatars.saveFriend(peer, buf)
            Avatars.markSynced(peer, pendingVersion)
            app.post("friend.profile", mapOf("pubkey" to peer))
            try {
                app.messenger?.sync(
                    "friend_avatar",
                    mapOf(
                        "peer" to peer,
                        "avatar" to android.util.Base64.encodeToString(
                            buf, android.util.Base64.NO_WRAP
                        ),
                        "version" to pendingVersion
                    )
                )
            } catch (e: Exception) {
                log("копия аватарки друга не ушла: ${e.message}")
            }
        }

        /** Попросить у собеседника его профиль. */
        fun requestProfile() {
            // openChannel may block for up to 25 s; failures are only logged.
            try {
                val dc = openChannel()
                dc.sendText(buildJsonObject { put("op", JsonPrimitive("profile-request")) })
            } catch (e: Exception) {
                log("профиль не спросился: ${e.message}")
            }
        }

        /** Начать приём вложения, предложенного собеседником. */
        fun beginReceive(o: JsonObject, dc: DataChannel) {
            // The name goes through Clubs.safeFileName, with a default when it is empty. A missing
            // or non-positive size is refused, and mime is cut to 100 characters.
            val db = app.db ?: error("база закрыта")
            val name = Clubs.safeFileName(o.str("name").ifEmpty { "файл" })
            val size = o["size"]?.jsonPrimitive?.longOrNull ?: 0L
            if (size <= 0) error("пустой файл")
            val mime = o.str("mime").take(100)
            val voiceNote = (o["voice"] as? JsonPrimitive)?.booleanOrNull == true &&
                    size <= AUTO_VOICE
            val kind = if (voiceNote) "voice" else Clubs.kindOf(mime)
            // Запрошенное, голосовое, своё и небольшая картинка принимаются сразу;
            // остальное только записывается как предложенное.
            val requested = (o["requested"] as? JsonPrimitive)?.booleanOrNull == true
            // Accepted at once: requested files, voice notes, files from own devices, and images
            // up to AUTO_IMAGE. Anything else that was not requested is only recorded.
            val visible = requested || voiceNote || peer == app.me?.pub ||
                    (kind == "image" && size <= AUTO_IMAGE)
            val extra: MutableMap<String, Any> = mutableMapOf("file" to name, "size" to size)
            if (voiceNote) extra["duration"] = o["duration"]?.jsonPrimitive?.intOrNull ?: 0
            o["batch"]?.jsonPrimitive?.takeIf { it.isString }?.content
                ?.let { extra["batch"] = it }
            // A requested file is matched, through remote_id, to the row created when it was first
            // offered.
            val ownRow = if (requested) {
                db.sql.row(
                    "SELECT id, message_id FROM files WHERE peer=? AND direction='in' AND remote_id=?",
                    peer,
                    o.str("id")
                )
            } else null
            // For example, an unrequested 50 MB video from a friend gets a delivered message and
            // an offered files row with an empty path, and the sender receives file-defer.
            if (ownRow == null && !visible) {
                val id = newId(); val at = now()
                db.addMessage(
                    Message(
                        id,
                        peer,
                        "in",
                        kind,
                        "",
                        at,
                        "delivered",
                        meta = JsonObject(extra.mapValues { jsonOf(it.value) })
                    )
                )
                val fid = newId()
                db.sql.exec(
                    "INSERT INTO files (id, message_id, peer, direction, name, mime, size, sha256, path, received, state, created_at, remote_id)" +
                            " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    fid,
                    id,
                    peer,
                    "in",
                    name,
                    mime,
                    size,
                    o.str("sha256"),
                    "",
                    0,
                    "offered",
                    now(),
                    o.str("id")
                )
                // On this reply the sender marks the message as sent and its row as offered.
                dc.sendText(buildJsonObject { put("op", JsonPrimitive("file-defer")) })
                app.post(
                    "message.received",
                    mapOf("pubkey" to peer, "id" to id, "text" to name, "kind" to kind)
                )
                return
            }
            // An unrequested offer with a digest may resume an earlier receiving or paused row of
            // the same file, newest first.
            val byAsset = if (ownRow == null && o.str("sha256").isNotEmpty())
                db.sql.row(
                    "SELECT id, message_id FROM files WHERE peer=? AND direction='in' AND sha256=? AND state IN ('receiving','paused') ORDER BY created_at DESC",
                    peer,
                    o.str("sha256")
                )
            else null
            val existing = ownRow ?: byAsset
            // A new message is created only when no existing row was found.
            val messageId = existing?.get("message_id")?.toString() ?: run {
                val id = newId(); val at = now()
                db.addMessage(
                    Message(
                        id,
                        peer,
                        "in",
                        kind,
                        "",
                        at,
                        "delivered",
                        meta = JsonObject(extra.mapValues { jsonOf(it.value) })
                    )
                )
                id
            }
            val fid = existing?.get("id")?.toString() ?: run {
                val id = newId()
                db.sql.exec(
                    "INSERT INTO files (id, message_id, peer, direction, name, mime, size, sha256, path, received, state, created_at, remote_id)" +
                            " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    id,
                    messageId,
                    peer,
                    "in",
                    name,
                    mime,
                    size,
                    o.str("sha256"),
                    "",
                    0,
                    "receiving",
                    now(),
                    o.str("id")
                )
                id
            }
            // Reused rows also move back to receiving.
            db.sql.exec("UPDATE files SET state='receiving' WHERE id=?", fid)
            val dir = Attachments.downloads(app).apply { mkdirs() }
            // A hidden part file named after the files id, so a resumed receive finds the same
            // bytes again.
            val part = File(dir, ".$fid.part")
            // Resumes from the part's length unless the part is longer than the file; in that case
            // it restarts at 0, and the stream truncates the part.
            val from = if (part.exists() && part.length() <= size) part.length() else 0L
            // At least 1 GiB must stay free after the remaining bytes are written. For example, a
            // 3 GiB file with 1 GiB already received needs 3 GiB usable. Short of that, the row is
            // paused and the offer refused with both amounts.
            if (dir.usableSpace - (size - from) < 1024L * 1024 * 1024) {
                db.sql.exec("UPDATE files SET state='paused' WHERE id=?", fid)
                error(
                    "на телефоне мало места: нужно ${
                        gb(size - from)
                    }, свободно ${gb(dir.usableSpace)}"
                )
            }
            // Append mode is used only when resuming.
            incoming = Incoming(
                fid,
                messageId,
                part,
                java.io.FileOutputStream(part, from > 0),
                size,
                o.str("sha256"),
                name
            ).also { it.received = from }
            if (from > 0) log("продолжаю «$name» с байта $from")
            // from tells the sender where to seek.
            dc.sendText(buildJsonObject {
                put("op", JsonPrimitive("file-accept"))
                put("from", JsonPrimitive(from))
            })
            app.post(
                "message.received",
                mapOf("pubkey" to peer, "id" to messageId, "text" to name, "kind" to kind)
            )
        }

        /** Завершает приём: проверяет размер и хеш, затем отмечает файл принятым или сбойным. */
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun finishReceive() {
            // incoming is cleared before anything else, so further binary frames are dropped.
            val inc = incoming ?: return
            incoming = null
            inc.out.close()
            val db = app.db ?: return
            // Success needs the exact size and, when a digest was offered, a matching SHA-256; an
            // empty digest skips the hash check.
            if (inc.part.length() == inc.size && (inc.sha.isEmpty() || sha256(inc.part) == inc.sha)) {
                // The final name is made unique in the download directory before the part file is
                // renamed.
                val file = Clubs.uniqueFile(inc.part.parentFile!!, inc.name)
                inc.part.renameTo(file)
                db.sql.exec(
                    "UPDATE files SET state='done', path=?, name=?, received=? WHERE id=?",
                    file.absolutePath, file.name, inc.size, inc.fileRow,
                )
                log("принят ${file.name}, ${inc.size} Б")
                app.post("file.done", mapOf("pubkey" to peer, "id" to inc.mid))
                return
            }
            // On a mismatch the part file is deleted, so a later offer starts again from 0.
            inc.part.delete()
            db.sql.exec("UPDATE files SET state='failed' WHERE id=?", inc.fileRow)
            log("файл ${inc.name} не сошёлся: ${inc.part.length()} из ${inc.size}")
            app.post("message.failed", mapOf("pubkey" to peer, "id" to inc.mid))
        }

        /** Прерывает приём, запоминая, сколько байт уже получено. */
        fun dropIncoming() {
            // The part file is kept and received records its length, so a later offer with the
            // same id or digest resumes from there.
            val inc = incoming ?: return
            incoming = null
            try {
                inc.out.close()
            } catch (_: Exception) {
                // ошибка закрытия не мешает отложить приём
            }
            app.db?.sql?.exec(
                "UPDATE files SET state='paused', received=? WHERE id=?", inc.part.length(), inc.fileRow,
            )
            log("приём «${inc.name}» прерван на ${inc.part.length()} из ${inc.size}")
            app.post("file.paused", mapOf("pubkey" to peer, "id" to inc.mid))
        }

        /**
         * Blocks while another file to this link is being sent.
         */
        fun send(
            fileId: String, mid: String, file: File, name: String, mime: String,
            extra: Map<String, Any?> = emptyMap(), requested: Boolean = false,
        ) {
            // Файлы одного получателя идут друг за другом.
            sending.withLock { sendNow(fileId, mid, file, name, mime, extra, requested) }
        }

        /** Предлагает файл через file-offer, ждёт ответа и передаёт байты блоками. */
        private fun sendNow(
            fileId: String, mid: String, file: File, name: String, mime: String,
            extra: Map<String, Any?>, requested: Boolean,
        ) {
            // Opens the channel, offers the file, waits for the reply, streams from the receiver's
            // offset, drains the buffer and sends file-end. reply is set before the offer goes
            // out, so a quick answer is not lost.
            val dc = openChannel()
            val answer = CompletableFuture<JsonObject>()
            reply = answer
            dc.sendText(buildJsonObject {
                put("op", "file-offer")
                put("name", name)
                put("size", file.length())
                put("mime", mime)
                put("sha256", sha256(file))
                put("batch", JsonNull)
                put("id", fileId)
                put("requested", requested)
                for ((k, v) in extra) put(k, jsonOf(v))
            })

            // Ждём ответа на предложение не дольше 10 секунд.
            val resp = try {
                // Ten seconds of silence throws Silent, which deliverNow answers with one rebuild
                // and retry; reply is cleared in every case.
                answer.get(10, TimeUnit.SECONDS)
            } catch (_: TimeoutException) {
                throw Silent()
            } catch (e: ExecutionException) {
                throw (e.cause ?: e)
            } finally {
                reply = null
            }

            val db = app.db ?: return
            // file-error throws Refused, which marks the file failed with no retry. file-defer
            // ends the send here. Any other reply starts at its from offset, or at 0 if it is
            // missing.
            val from = when (resp.str("op")) {
                // Получатель отклонил явно.
                "file-error" -> throw Refused(
                    "У друга: " + resp.str("reason").ifEmpty { "неизвестно" }
                )
                // Отложил приём: сообщение помечаем отправленным, файл — предложенным.
                "file-defer" -> {
                    db.setState(mid, "sent")
                    db.sql.exec("UPDATE files SET state='offered' WHERE id=?", fileId)
                    app.post("message.sent", mapOf("pubkey" to peer, "id" to mid))
                    return
                }
                else -> (resp["from"]?.jsonPrimitive?.longOrNull ?: 0L)
            }

            // Reset before streaming so that an earlier abort does not stop this file.
            aborted = false
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(from)
                val buf = ByteArray(CHUNK)
                var pos = from
                // For example, a 600 KiB file sent from 0 goes as 256 + 256 + 88 KiB; resumed from
                // 300 KiB it goes as 256 + 44 KiB.
                while (pos < file.length()) {
                    if (aborted) error("Друг прервал приём")
                    val dw = dc
                    // Stops when the channel has closed or the connection has failed or closed.
                    val dead = dw.state() != DataChannel.State.OPEN ||
                        pc?.connectionState() in listOf(
                            PeerConnection.PeerConnectionState.FAILED,
                            PeerConnection.PeerConnectionState.CLOSED,
                        )
                    if (dead) error("Связь оборвалась")

                    // Буфер канала растёт в памяти: ждём, пока в нём не станет меньше 2 МБ.
                    if (dw.bufferedAmount() > 2097152L) {
                        // With more than 2,097,152 bytes queued, it sleeps 40 ms and checks again
                        // without reading.
                        Thread.sleep(40); continue
                    }
                    val n = raf.read(buf)
                    if (n <= 0) break
                    // copyOf(n) sends only the bytes that were read, in a fresh array each time,
                    // since buf is reused.
                    dw.send(DataChannel.Buffer(ByteBuffer.wrap(buf.copyOf(n)), true))
                    pos += n
                }
            }
            // Дожидаемся, пока канал дошлёт всё, что ещё висит в буфере.
            while (dc.bufferedAmount() > 0 && dc.state() == DataChannel.State.OPEN) Thread.sleep(50)

            // Sent after the drain loop, which also ends early if the channel closes.
            dc.sendText(buildJsonObject { put("op", "file-end") })
            db.setState(mid, "sent")
            // The digest is computed again and stored together with the done state.
            db.sql.exec(
                "UPDATE files SET state='done', sha256=? WHERE id=?", sha256(file), fileId,
            )
            app.post("message.sent", mapOf("pubkey" to peer, "id" to mid))
            log("отправлен $name")
        }

        /** Отдать файл по просьбе получателя. */
        fun serve(id: String, dc: DataChannel) {
            // Only this side's outgoing row for the same peer is served; a missing row or file is
            // answered with file-error.
            val db = app.db
            val row = db?.sql?.let {
                it.row(
                    "SELECT message_id, path, mime, name FROM files WHERE id=? AND peer=? AND direction='out'",
                    id, peer,
                )
            }
            val file = row?.get("path")?.toString()?.let(::File)?.takeIf { it.exists() }
            if (row == null || file == null) {
                dc.sendText(buildJsonObject {
                    put("op", "file-error")
                    put("reason", "файл больше недоступен, попросите отправить заново")
                })
                return
            }
            // Для голосового сообщения передаём пометку и длительность.
            val meta = app.db?.let { it.history(peer)?.find { m -> m.id == row["message_id"].toString() } }?.meta
            // Voice notes keep their voice flag and duration.
            val extra = buildMap<String, Any> {
                val duration = meta?.get("duration")?.jsonPrimitive?.intOrNull
                if (duration != null) { put("voice", true); put("duration", duration) }
            }
            try {
                // requested = true makes the receiver accept at once and match its row by
                // remote_id; failures are only logged.
                send(id, row["message_id"].toString(), file,
                    row["name"]?.toString() ?: file.name, row["mime"]?.toString() ?: "",
                    extra, requested = true)
            } catch (e: Exception) {
                log("по просьбе не отдал: ${e.message}")
            }
        }
    }

    /** Получатель отклонил файл. */
    private class Refused(msg: String) : IllegalStateException(msg)

    /** Получатель не ответил на предложение. */
    private class Silent : IllegalStateException("Друг не ответил")
}
