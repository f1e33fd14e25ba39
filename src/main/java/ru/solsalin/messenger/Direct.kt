package ru.solsalin.messenger

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import livekit.org.webrtc.AudioSource
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.DefaultVideoDecoderFactory
import livekit.org.webrtc.DefaultVideoEncoderFactory
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import livekit.org.webrtc.audio.JavaAudioDeviceModule

/**
 * Прямая связь P2P через WebRTC.
 */
object Direct {

    /**
     * Size limits in bytes: 20 MiB is 20,971,520 and 10 MiB is 10,485,760.
     */
    private const val AUTO_IMAGE = 20L * 1024 * 1024
    private const val AUTO_VOICE = 10L * 1024 * 1024
    /**
     * 256 KiB, that is 262,144 bytes.
     */
    private const val CHUNK = 256 * 1024

    /**
     * Last busy state sent to own devices; announceBusy sends only when this changes.
     */
    @Volatile private var announced = false
    private lateinit var app: Lina
    private var busyBeat: TimerTask? = null

    /** Текущая связь звонка с собеседником. */
    @Volatile internal var callLink: Link? = null

    private var camCapturer: CameraVideoCapturer? = null
    private var camHelper: SurfaceTextureHelper? = null
    private var camSource: VideoSource? = null
    private var camTrack: VideoTrack? = null
    private var factory: PeerConnectionFactory? = null
    @Volatile private var iceAt: Long = 0L
    private var micSource: AudioSource? = null
    private var micTrack: AudioTrack? = null
    private var noAnswer: TimerTask? = null

    private val links = ConcurrentHashMap<String, Link>()
    /**
     * Values are expiry times in milliseconds; an entry counts as busy until its time passes.
     */
    private val ownBusy = ConcurrentHashMap<String, Long>()

    /** Один поток для всех WebRTC-вызовов. */
    internal val rtc: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "lina-rtc").apply { isDaemon = true } }

    private val io: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "lina-rtc-io").apply { isDaemon = true } }
    @Volatile private var ice: List<PeerConnection.IceServer> = emptyList()

    val egl: EglBase by lazy { EglBase.create() }

    /** Отмечает время последнего кадра собеседника. */
    private val remoteFrames = VideoSink { Calls.remoteFrameAt = System.currentTimeMillis() }

    private val retries = ConcurrentHashMap<String, Int>()
    private val uploading: Set<String> = ConcurrentHashMap.newKeySet()
    private val timer = Timer("lina-rtc-retry", true)
    private val profileAsked = HashMap<String, Pair<Int, Long>>()

    /** Идёт исходящий или активный звонок. */
    private fun busyHere(): Boolean = Calls.current?.stage in listOf("calling", "active")

    /** Сообщает своим устройствам, что идёт звонок. */
    internal fun tellOwn(on: Boolean) {
        val m = app.messenger ?: return
        m.signals?.send(app.me!!.pub, buildJsonObject {
            put("type", JsonPrimitive("in-call"))
            put("on", JsonPrimitive(on))
        }, "")
    }

    private fun announceBusy() {
        val busy = busyHere()
        // Repeated calls with an unchanged state send nothing and leave the heartbeat running.
        if (busy == announced) return
        announced = busy
        // Any change stops the old heartbeat, so at most one repeating task exists.
        busyBeat?.cancel()
        busyBeat = null
        tellOwn(busy)
        if (busy) {
            // Пока идёт звонок, повторяем сообщение раз в минуту.
            val task = object : TimerTask() {
                override fun run() {
                    tellOwn(true)
                }
            }
            // The first repeat comes a minute after the initial message, then every 60 s until the
            // state changes.
            timer.schedule(task, 60000L, 60000L)
            busyBeat = task
        }
    }

    private fun ownBusyNow(): Boolean {
        val now = System.currentTimeMillis()
        return ownBusy.values.any { it > now }
    }

    fun init(app: Lina) {
        // Runs once; later calls keep the first app and factory.
        if (factory != null) return
        Direct.app = app
        // Must run before the factory builder is used.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions(),
        )
        val module = JavaAudioDeviceModule.builder(app)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(module)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }

    fun pcFactory(): PeerConnectionFactory? = factory

    // -- Звонок WebRTC --

    fun setCamera(on: Boolean) {
        rtc.execute {
            // The camera can be switched only during an active call; Calls.camera changes only if
            // the switch succeeded.
            val cur = Calls.current?.takeIf { it.stage == "active" } ?: return@execute
            try {
                val link = callLink?.takeIf { it.peer == cur.peer } ?: return@execute
                if (on) link.addCamera() else link.removeCamera()
                Calls.camera = on
            } catch (e: Exception) {
                log("камера: " + e.message)
                // Falls back to a fixed text when the exception has no message.
                Calls.lastEnd = "Камера не включилась: " + (e.message ?: "занята другим приложением")
            }
        }
    }

    fun flipCamera() {
        rtc.execute {
            // Does nothing if the camera was never started.
            camCapturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    Calls.frontCamera = isFrontCamera
                }

                override fun onCameraSwitchError(errorDescription: String?) {
                    log("камера: $errorDescription")
                }
            })
        }
    }

    private fun startCamera(): VideoTrack {
        // Returns the running track, so a second start opens no second capturer.
        camTrack?.let { return it }
        val enumerator = Camera2Enumerator(app)
        // Сначала фронтальная, иначе любая.
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
            ?: throw IllegalStateException("камеры нет")
        val capturer = enumerator.createCapturer(name, null)
        val helper = SurfaceTextureHelper.create("lina-camera", egl.eglBaseContext)
        val source = factory!!.createVideoSource(false)
        // The capturer must be initialized with the helper and source observer before
        // startCapture.
        capturer.initialize(helper, app, source.capturerObserver)
        capturer.startCapture(1280, 720, 30)
        camCapturer = capturer
        camHelper = helper
        camSource = source
        Calls.frontCamera = enumerator.isFrontFacing(name)
        // Flipping is offered only when more than one camera exists.
        Calls.canFlip = enumerator.deviceNames.size > 1
        return factory!!.createVideoTrack("lina-camera", source).also {
            camTrack = it
            Calls.localVideo = it
        }
    }

    private fun stopCamera() {
        Calls.localVideo = null
        // A failed stop is ignored so the disposal below still runs.
        try {
            camCapturer?.stopCapture()
        } catch (e: Exception) {
            // захват мог уже остановиться
        }
        // Capturer goes first, the helper it draws into goes last.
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

    fun startCall(peer: String) {
        rtc.execute {
            // Only one call at a time; a second start while any call exists is ignored.
            if (Calls.current != null) return@execute
            if (Rooms.active()) app.onMain { Rooms.leave() }
            try {
                val link = newCallLink(peer)
                callLink = link
                Calls.current = Calls.Info(peer, "calling", System.currentTimeMillis())
                Calls.audioOn(app)
                link.resetNow()
                link.signal(buildJsonObject {
                    put("type", JsonPrimitive("call"))
                    put("video", JsonPrimitive(false))
                })
                // Called after the stage is "calling" so it reports busy.
                announceBusy()
                // Нет ответа — завершаем звонок.
                val task = object : TimerTask() {
                    override fun run() {
                        // Rechecks the stage because the call may have been answered or ended
                        // within the 45 s.
                        if (Calls.current?.stage == "calling") endCall("no-answer")
                    }
                }
                timer.schedule(task, 45000L)
                noAnswer = task
            } catch (e: Exception) {
                log("звонок не начался: " + e.message)
                // endCall is queued on the same thread, so it runs after this task finishes.
                endCall("failed")
            }
        }
    }

    fun acceptCall() {
        rtc.execute {
            // Only a ringing call can be accepted; anything else is ignored.
            val cur = Calls.current?.takeIf { it.stage == "ringing" } ?: return@execute
            Calls.stopRing(app)
            Calls.cancelNotification(app)
            if (Rooms.active()) app.onMain { Rooms.leave() }
            try {
                val link = callLink?.takeIf { it.peer == cur.peer } ?: return@execute
                Calls.audioOn(app)
                link.resetNow()
                link.addMic()
                link.signal(buildJsonObject {
                    put("type", JsonPrimitive("call-accepted"))
                })
                // Остальные свои устройства перестают звонить.
                app.messenger?.signals?.send(app.me!!.pub, buildJsonObject {
                    put("type", JsonPrimitive("elsewhere"))
                    put("peer", JsonPrimitive(cur.peer))
                })
                // Stage becomes "active" before announceBusy so the busy state is sent.
                Calls.current = cur.copy(cur.peer, "active", System.currentTimeMillis())
                announceBusy()
                micService(true)
                watchAudio(cur.peer)
            } catch (e: Exception) {
                log("не ответил: " + e.message)
                endCall("failed")
            }
        }
    }

    /**
     * With notify false the peer gets no "end" signal.
     */
    fun endCall(reason: String, notify: Boolean = true) {
        rtc.execute {
            // Cancelled first so a pending no-answer timer cannot end a later call.
            noAnswer?.cancel()
            noAnswer = null
            if (notify) {
                callLink?.signal(buildJsonObject {
                    put("type", JsonPrimitive("end"))
                    put("reason", JsonPrimitive(reason))
                })
            }
            stopCamera()
            callLink = null
            Calls.current = null
            // Calls.current is already null here, so this reports not busy and stops the
            // heartbeat.
            announceBusy()
        }
    }
}
