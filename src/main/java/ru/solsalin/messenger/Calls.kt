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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.VideoTrack
import ru.solsalin.protocol.Friend

/**
 * Активный звонок: состояние для Compose-наблюдения, рингтон и
 * вибрация, режим звука, уведомление о входящем и видео-дорожки.
 */
object Calls {
    data class Info(
        val peer: String,
        val stage: String,
        val since: Long = 0,          // время старта разговора
        val video: Boolean = false,   // видеозвонок
    )

    var current: Info? by mutableStateOf(null)
        internal set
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
    @Volatile var remoteFrameAt: Long = 0

    /**
     * Reapplies volume only for the peer whose audio is playing. Any error from setVolume is
     * ignored so that a listener never throws into Volumes.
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

    fun nameOf(peer: String): String {
        val f = Lina.instance.db?.friend(peer)
        // Uses the display name, then the nickname if that is empty. Falls back to "Друг" when
        // there is no db, no friend, or both names are empty.
        return f?.displayName?.ifEmpty { f.nickname }?.takeIf { it.isNotEmpty() } ?: "Друг"
    }

    // ── рингтон/вибро ──

    private var ringtone: Ringtone? = null

    fun ring(ctx: Context) {
        // Stops any earlier ringtone and vibration first, so that repeated calls never stack a
        // second player.
        stopRing(ctx)
        ringtone = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            ?.apply {
                // Looping can only be set on API 28 and above. Below that, the ringtone plays
                // once.
                if (Build.VERSION.SDK_INT >= 28) isLooping = true
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                play()
            }
        // Waveform: 0 ms delay, 800 ms on, 700 ms off. Repeat index 0 loops it until stopRing
        // cancels it.
        ctx.getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 700), 0))
    }

    fun stopRing(ctx: Context) {
        ringtone?.stop()
        ringtone = null
        ctx.getSystemService(Vibrator::class.java)?.cancel()
    }

    /** Режим связи. */
    fun audioOn(ctx: Context) {
        val am = ctx.getSystemService(AudioManager::class.java)
        // Switches to communication mode before routing, then reapplies the stored speaker choice.
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = speaker
    }

    fun audioOff(ctx: Context) {
        val am = ctx.getSystemService(AudioManager::class.java)
        // Besides restoring audio, this resets the muted, speaker and camera flags so that the
        // next call starts from defaults.
        am.isSpeakerphoneOn = false
        am.mode = AudioManager.MODE_NORMAL
        speaker = false
        muted = false
        camera = false
    }

    fun toggleSpeaker(ctx: Context) {
        speaker = !speaker
        ctx.getSystemService(AudioManager::class.java).isSpeakerphoneOn = speaker
    }

    fun notifyIncoming(ctx: Context, peer: String) {
        // On API 33+ without POST_NOTIFICATIONS this returns silently and no notification is
        // shown.
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel does not change its importance or sound. The channel is
        // silent because ring() plays the sound.
        nm.createNotificationChannel(
            NotificationChannel(CH_CALLS, "Звонки", NotificationManager.IMPORTANCE_HIGH)
                .apply { setSound(null, null) }, // звук — наш рингтон
        )
        // The open and answer intents target the same activity and differ only by an extra. Their
        // distinct request codes (70, 72, 71) keep FLAG_UPDATE_CURRENT from merging the
        // PendingIntents.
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
        val decline = PendingIntent.getBroadcast(
            ctx, 71, Intent(ctx, CallActionReceiver::class.java).setAction("decline"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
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
        // A fixed ID means a new incoming call replaces the previous notification.
        nm.notify(NOTIFY_ID, n)
    }

    fun cancelNotification(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).cancel(NOTIFY_ID)
    }

    private const val NOTIFY_ID = 7
    private const val CH_CALLS = "calls"
}
