/*
 * Holds the state of the one active call as Compose snapshot state and drives its side effects:
 * the ringtone with looping vibration, the communication audio mode and speakerphone, and an
 * incoming-call notification whose buttons open MainActivity or send a decline broadcast.
 * CallOverlay draws nothing while Calls.current is null. Otherwise it picks its layout from the
 * call stage: "ringing", "calling", or any other value treated as connected. Its buttons call
 * Direct, Calls or the volume dialog. Answering always passes a microphone-permission check, and
 * turning the camera on passes a camera-permission check. VideoView attaches a WebRTC track as a
 * sink to a SurfaceViewRenderer and later detaches it and releases the renderer through
 * VideoSinkDisposer and ViewReleaser.
 */
package ru.solsalin.messenger

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoTrack
import ru.solsalin.protocol.Friend

/**
 * Активный звонок: состояние для Compose-наблюдения, рингтон и
 * вибрация, режим звука, уведомление о входящем и видео-дорожки.
 */
object Calls {
    /**
     * CallOverlay compares stage against "ringing" and "calling", and any other value shows a
     * timer measured from since. since is compared with System.currentTimeMillis(). peer is both
     * the key passed to nameOf and the avatar seed.
     */
    data class Info(
        val peer: String,
        val stage: String,
        val since: Long = 0,          // время старта разговора
        val video: Boolean = false,   // видеозвонок
    )

    /**
     * Null means no call. Because this is mutableStateOf, each assignment recomposes CallOverlay,
     * which shows or hides the whole layer.
     */
    var current: Info? by mutableStateOf(null)
        internal set
    /**
     * muted and speaker only mirror the call. audioOff resets both to false, and toggleSpeaker
     * writes speaker straight to AudioManager.
     */
    var muted by mutableStateOf(false)
        internal set
    var speaker by mutableStateOf(false)
        internal set

    /** Своя камера включена. */
    var camera by mutableStateOf(false)
        internal set
    /** Фронтальная камера (иначе — тыловая). */
    var frontCamera by mutableStateOf(true)
        internal set
    /** Доступно переключение сторон камеры. */
    var canFlip by mutableStateOf(false)
        internal set
    /** Своя видео-дорожка — для локального превью. */
    var localVideo by mutableStateOf<VideoTrack?>(null)
        internal set
    /** Видео-дорожка собеседника. */
    var remoteVideo by mutableStateOf<VideoTrack?>(null)
        internal set

    // ── удалённый звук: громкость собеседника из Volumes ──
    @Volatile var remoteAudio: AudioTrack? = null
        internal set
    @Volatile var remoteAudioPeer: String = ""
        internal set
    /**
     * CallOverlay treats remote video as live only while now minus this value is under 1500 ms.
     * For example, a frame stamped 10000 keeps the video shown until now reaches 11500.
     */
    @Volatile var remoteFrameAt: Long = 0

    /**
     * Registers one Volumes listener the first time Calls is touched, and never removes it. When
     * the changed key equals remoteAudioPeer, the remote track gets the volume from
     * Volumes.current. Any exception from setVolume is swallowed.
     */
    init {
        ru.solsalin.messenger.Volumes.listeners.add { pub ->
            if (pub == remoteAudioPeer) {
                try { remoteAudio?.setVolume(ru.solsalin.messenger.Volumes.current(pub)) } catch (_: Exception) {}
            }
        }
    }

    /** Запрошен ответ на входящий звонок. */
    var answerRequested by mutableStateOf(false)

    /** Текст последнего завершённого звонка. */
    var lastEnd by mutableStateOf<String?>(null)

    /**
     * Uses displayName, falls back to the nickname when displayName is empty, and falls back to
     * "Друг" when the result is still empty or when the db or the friend is missing.
     */
    fun nameOf(peer: String): String {
        val f = Lina.instance.db?.friend(peer)
        return f?.displayName?.ifEmpty { f.nickname }?.takeIf { it.isNotEmpty() } ?: "Друг"
    }

    // ── рингтон/вибро ──

    private var ringtone: Ringtone? = null

    /**
     * stopRing runs first, so repeated calls never stack two ringtones or patterns. If no default
     * ringtone resolves, only the vibration runs. Looping is set only on API 28+, so older devices
     * play the tone once.
     */
    fun ring(ctx: Context) {
        stopRing(ctx)
        ringtone = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            ?.apply {
                if (Build.VERSION.SDK_INT >= 28) isLooping = true
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                play()
            }
        // The waveform is 0 ms wait, 800 ms on, 700 ms off. Repeat index 0 restarts from the first
        // entry, so it loops until stopRing cancels it.
        ctx.getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 700), 0))
    }

    /**
     * This also works when nothing is ringing: the null ringtone is skipped and cancel just stops
     * vibration.
     */
    fun stopRing(ctx: Context) {
        ringtone?.stop()
        ringtone = null
        ctx.getSystemService(Vibrator::class.java)?.cancel()
    }

    /** Режим связи. */
    fun audioOn(ctx: Context) {
        // Returns silently without an AudioManager. Otherwise it enters communication mode and
        // then reapplies the stored speaker flag.
        val am = ctx.getSystemService(AudioManager::class.java) ?: return
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = speaker
    }

    /**
     * Undoes audioOn in reverse order and also clears muted and camera, so the next call starts
     * with them off. frontCamera, canFlip and the video tracks are left as they are.
     */
    fun audioOff(ctx: Context) {
        val am = ctx.getSystemService(AudioManager::class.java) ?: return
        am.isSpeakerphoneOn = false
        am.mode = AudioManager.MODE_NORMAL
        speaker = false
        muted = false
        camera = false
    }

    /**
     * The flag flips even when AudioManager is missing, so the button state can then differ from
     * the hardware.
     */
    fun toggleSpeaker(ctx: Context) {
        speaker = !speaker
        ctx.getSystemService(AudioManager::class.java)?.isSpeakerphoneOn = speaker
    }

    /**
     * On API 33+ without POST_NOTIFICATIONS, no notification is posted at all. The ringtone
     * started by ring is independent of this.
     */
    fun notifyIncoming(ctx: Context, peer: String) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Re-creating a channel with an existing id does not duplicate it. The channel sound is
        // removed, so only ring makes sound.
        nm.createNotificationChannel(
            NotificationChannel(CH_CALLS, "Звонки", NotificationManager.IMPORTANCE_HIGH)
                .apply { setSound(null, null) }, // звук — наш рингтон
        )
        // open and answer target the same activity and differ only in the "answer" extra, which
        // intent matching ignores. Their distinct request codes, 70 and 72, keep the two
        // PendingIntents apart.
        val open = PendingIntent.getActivity(
            ctx, 70, Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val answer = PendingIntent.getActivity(
            ctx, 72, Intent(ctx, MainActivity::class.java)
                .putExtra("answer", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Decline goes by broadcast to CallActionReceiver with action "decline", so the call can
        // be refused without opening the activity.
        val decline = PendingIntent.getBroadcast(
            ctx, 71, Intent(ctx, CallActionReceiver::class.java).setAction("decline"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The full-screen intent reuses open, without the answer extra, so it only shows the app.
        // Ongoing keeps the notification from being swiped away.
        val n = Notification.Builder(ctx, CH_CALLS)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(nameOf(peer))
            .setContentText("Входящий звонок в Lina")
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(open)
            .setFullScreenIntent(open, true) // полноэкранный на залоченном
            .addAction(Notification.Action.Builder(null, "Отклонить", decline).build())
            .addAction(Notification.Action.Builder(null, "Ответить", answer).build())
            .setOngoing(true)
            .build()
        // Because the id is fixed, a second incoming call replaces the first notification, and
        // cancelNotification removes it by the same id.
        nm.notify(NOTIFY_ID, n)
    }

    fun cancelNotification(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIFY_ID)
    }

    private const val NOTIFY_ID = 7
    private const val CH_CALLS = "calls"
}

/** Круглая кнопка управления звонком с подписью. */
@Composable
private fun CallButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    color: androidx.compose.ui.graphics.Color,
    filled: Boolean,
    onClick: () -> Unit,
) {
    androidx.compose.foundation.layout.Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Filled accent gets a 28% tint with a 60% ring. Any other filled colour gets a solid fill
        // with the icon drawn in the background colour. Unfilled buttons use glass with the colour
        // as the icon tint.
        val bg = when {
            filled && color == LinaColors.accent ->
                Modifier.background(color.copy(alpha = 0.28f))
                    .border(1.dp, color.copy(alpha = 0.6f), CircleShape)
            filled -> Modifier.background(color)
            else -> Modifier.glass(CircleShape, 1.4f)
        }
        val iconColor = if (filled && color != LinaColors.accent) LinaColors.background else color
        // The clip comes before the background and clickable, so both the fill and the touch
        // ripple stay inside the 68 dp circle.
        Box(
            modifier = Modifier.size(68.dp).clip(CircleShape).then(bg).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, contentDescription = label, modifier = Modifier.size(28.dp), tint = iconColor) }
        Text(label, color = LinaColors.textDim, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
    }
}

@Composable
fun CallOverlay() {
    val call = Calls.current ?: return
    val context = LocalContext.current

    // Запрашиваем микрофон при принятии звонка.
    val askMic = remember { mutableStateOf(false) }
    // Диалог громкости собеседника поверх звонка.
    val showVolumes = remember { mutableStateOf(false) }
    // The dialog receives only the current peer paired with its display name, and closing it
    // clears showVolumes.
    if (showVolumes.value) {
        VolumeDialog(listOf(call.peer to Calls.nameOf(call.peer))) { showVolumes.value = false }
    }
    // If permission is granted after an accept attempt, the call is accepted. If it is denied, a
    // message goes to lastEnd and the call ends as "declined". A grant without askMic does
    // nothing, and askMic is cleared either way.
    val micPermission = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { ok ->
        if (ok && askMic.value) Direct.acceptCall()
        else if (!ok) { Calls.lastEnd = "Без доступа к микрофону звонок не начать. Разрешить можно в настройках телефона."; Direct.endCall("declined") }
        askMic.value = false
    }
    // Принять звонок, при необходимости сначала запросив микрофон.
    val ensureMicThenAccept: () -> Unit = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            Direct.acceptCall()
        else {
            // askMic records that this request came from an accept attempt, which is the only case
            // where the callback accepts.
            askMic.value = true
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Ответ, запрошенный извне через Calls.answerRequested, принимаем здесь (с запросом микрофона).
    LaunchedEffect(Calls.answerRequested, call.stage) {
        // The effect relaunches when the flag or the stage changes. So a request made before the
        // stage reaches "ringing" is handled once it does. The flag is cleared before accepting,
        // so a relaunch cannot accept twice.
        if (Calls.answerRequested && call.stage == "ringing") {
            Calls.answerRequested = false
            ensureMicThenAccept()
        }
    }
    // A denied camera permission only stores a message in lastEnd, and the call goes on.
    val camPermission = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { ok ->
        if (ok) Direct.setCamera(true)
        else Calls.lastEnd = "Без доступа к камере видео не показать. Разрешить можно в настройках телефона."
    }

    // Обновляем длительность раз в полсекунды, пока идёт звонок.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Updates now every 500 ms, which drives both the timer and the remote-video freshness check.
    // The stage key restarts the loop, and leaving composition cancels it.
    LaunchedEffect(call.stage) {
        while (true) { now.longValue = System.currentTimeMillis(); delay(500) }
    }

    // remoteFrameAt is not state, so it is re-read on each 500 ms tick. With now = 20000 and
    // remoteFrameAt = 18400 the gap is 1600, so the avatar returns in place of the video.
    val hasRemoteVideo = Calls.remoteVideo != null &&
        now.longValue - Calls.remoteFrameAt < 1500L

    Box(modifier = Modifier.fillMaxSize().background(Color(0xF00A0E15))) {
        // Видео собеседника во весь экран
        Calls.remoteVideo?.takeIf { hasRemoteVideo }?.let { remote ->
            VideoView(track = remote, mirror = false, modifier = Modifier.fillMaxSize())
        }
        if (hasRemoteVideo) {
            // Затемнение сверху и снизу поверх видео
            Box(modifier = Modifier.fillMaxWidth().height(260.dp).align(Alignment.TopCenter)
                .background(Brush.verticalGradient(listOf(Color(0xB3000000),
                    androidx.compose.ui.graphics.Color.Transparent))))
            Box(modifier = Modifier.fillMaxWidth().height(300.dp).align(Alignment.BottomCenter)
                .background(Brush.verticalGradient(listOf(androidx.compose.ui.graphics.Color.Transparent,
                    Color(0xCC000000)))))
        }
        // Своё видео — маленькой плашкой в углу (можно переключить переднюю/заднюю камеру)
        Calls.localVideo?.let { local ->
            Box(modifier = Modifier.safeDrawingPadding().padding(16.dp).align(Alignment.TopEnd)) {
                // Only the front camera preview is mirrored. onTop lifts this small surface above
                // the full-screen remote surface.
                VideoView(
                    track = local,
                    mirror = Calls.frontCamera,
                    onTop = true,
                    modifier = Modifier.size(110.dp, 160.dp).clip(RoundedCornerShape(16.dp)),
                )
                // Кнопка переключения камеры
                if (Calls.canFlip) Box(
                    modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp).size(34.dp)
                        .clip(CircleShape).background(Color(0x99000000))
                        .clickable { Direct.flipCamera() },
                    contentAlignment = Alignment.Center,
                ) { Icon(LinaIcons.flip, contentDescription = "Другая камера", modifier = Modifier.size(18.dp), tint = androidx.compose.ui.graphics.Color.White) }
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(80.dp))
            // Аватар — только когда видео собеседника нет
            if (!hasRemoteVideo) Avatar(Calls.nameOf(call.peer), online = false, size = 112, seed = call.peer)
            Text(Calls.nameOf(call.peer), color = LinaColors.text, fontSize = 26.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = Montserrat, modifier = Modifier.padding(top = 20.dp))
            // Negative gaps are clamped to 0. For example, 125000 ms gives 125000/60000 = 2
            // minutes and (125000/1000) % 60 = 5 seconds, shown as "2:05".
            val elapsedMs = (now.longValue - call.since).coerceAtLeast(0)
            val subtitle = when (call.stage) {
                "ringing" -> if (call.video) "Видеозвонок — пока отвечу голосом" else "Входящий звонок"
                "calling" -> "Вызываю…"
                else -> "%d:%02d".format(elapsedMs / 60000, (elapsedMs / 1000) % 60)
            }
            Text(subtitle, color = LinaColors.textDim, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
            Spacer(modifier = Modifier.weight(1f))

            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top) {
                // Declining a ring sends "declined", while cancelling an outgoing call and hanging
                // up both send "ended".
                if (call.stage == "ringing") {
                    CallButton(LinaIcons.phoneOff, "Отклонить", LinaColors.danger, filled = true) { Direct.endCall("declined") }
                    CallButton(LinaIcons.phone, "Ответить", LinaColors.ok, filled = true) { ensureMicThenAccept() }
                } else if (call.stage == "calling") {
                    CallButton(LinaIcons.phoneOff, "Отменить", LinaColors.danger, filled = true) { Direct.endCall("ended") }
                } else {
                    // The button is filled while muted, and its label names the action a tap will
                    // perform.
                    CallButton(if (Calls.muted) LinaIcons.micOff else LinaIcons.mic,
                        if (Calls.muted) "Включить" else "Выключить", LinaColors.text, Calls.muted) { Direct.setMuted(!Calls.muted) }
                    // Кнопка камеры: включить или выключить своё видео
                    CallButton(LinaIcons.video, "Камера", LinaColors.accent, Calls.camera) {
                        // An active camera turns off without any check. Turning it on needs CAMERA
                        // permission, and when it is missing the permission is requested first.
                        if (Calls.camera) Direct.setCamera(false)
                        else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) Direct.setCamera(true)
                        else camPermission.launch(Manifest.permission.CAMERA)
                    }
                    // Динамик и регулятор громкости
                    CallButton(LinaIcons.volume, "Динамик", LinaColors.accent, Calls.speaker) { Calls.toggleSpeaker(context) }
                    CallButton(LinaIcons.sliders, "Громкость", LinaColors.accent, false) { showVolumes.value = true }
                    CallButton(LinaIcons.phoneOff, "Завершить", LinaColors.danger, filled = true) { Direct.endCall("ended") }
                }
            }
        }
    }
}

/** Отображение видео-трека WebRTC (своего или собеседника). */
@Composable
private fun VideoView(track: VideoTrack, mirror: Boolean, modifier: Modifier, onTop: Boolean = false) {
    // The renderer is kept in state so the effects below can see the view the factory builds. The
    // first pass sees null, and the write inside the factory triggers a recomposition with the
    // view.
    val renderer = remember { androidx.compose.runtime.mutableStateOf<SurfaceViewRenderer?>(null) }
    androidx.compose.ui.viewinterop.AndroidView(
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                // The renderer is initialised with Direct's shared EGL context before any sink is
                // added.
                init(Direct.egl.eglBaseContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                // setZOrderMediaOverlay places this surface above ordinary SurfaceViews, so the
                // preview is not hidden under the remote video.
                if (onTop) setZOrderMediaOverlay(true)
                renderer.value = this
            }
        },
        modifier = modifier,
        update = { view -> view.setMirror(mirror) },
    )
    val r = renderer.value
    // Keyed on both the track and the renderer, so a change to either removes the old sink and
    // adds the new pair. While the view is null, nothing is added and the disposer does nothing.
    androidx.compose.runtime.DisposableEffect(track, r) {
        val view = renderer.value
        if (view != null) track.addSink(view)
        VideoSinkDisposer(view, track)
    }
    // The Unit key means this is disposed only when VideoView leaves composition. ViewReleaser
    // reads the state at that moment.
    androidx.compose.runtime.DisposableEffect(Unit) {
        // This releases the renderer when VideoView leaves composition.
        ViewReleaser(renderer)
    }
}
