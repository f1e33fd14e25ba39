package ru.solsalin.messenger

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * запись голосовых: на Android 10+ это сразу OGG/Opus, а до версии 9 — обычный M4A/AAC.
 */
class VoiceRecorder @Throws(IOException::class) constructor(private val ctx: Context) {
    /**
     * OGG output and the OPUS encoder exist only from API 29, so older devices fall back to MPEG_4
     * with AAC.
     */
    private val ogg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    val file = File(ctx.cacheDir, "voice-${System.currentTimeMillis()}.${if (ogg) "ogg" else "m4a"}")
    val mime = if (ogg) "audio/ogg" else "audio/mp4"
    private val started = SystemClock.elapsedRealtime()
    /**
     * The MediaRecorder(Context) constructor exists only from API 31.
     */
    private val rec = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()).apply {
        // MediaRecorder requires this order: source, then format, then encoder, then output file,
        // then prepare. Any other order throws IllegalStateException.
        setAudioSource(MediaRecorder.AudioSource.MIC)
        if (ogg) {
            setOutputFormat(MediaRecorder.OutputFormat.OGG)
            setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
        } else {
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        }
        setAudioChannels(1)
        setAudioSamplingRate(48_000)
        setAudioEncodingBitRate(32_000)
        setOutputFile(file.path)
        // Recording starts in the constructor. prepare can throw IOException.
        // A failed start releases the recorder and deletes its file before the failure goes on.
        try {
            prepare(); start()
        } catch (e: Exception) { release(); file.delete(); throw e }
    }

    /**
     * The elapsed time is truncated to whole seconds, so 1999 ms gives 1.
     */
    val seconds: Int get() = ((SystemClock.elapsedRealtime() - started) / 1000).toInt()

    /**
     * завершает запись. возвращает байты, либо null если не отправляем (слишком коротко, отмена или запись не остановилась).
     */
    fun stop(keep: Boolean): ByteArray? {
        // The length is taken before stop, so stopping and releasing do not count toward it.
        val s = seconds
        // stop throws RuntimeException when nothing usable was recorded. That case counts as
        // failure instead of a crash.
        val ok = try { rec.stop(); true } catch (e: RuntimeException) { false }
        rec.release()
        // Anything under a full second is dropped, so 900 ms gives s = 0.
        val bytes = if (keep && ok && s >= 1) file.readBytes() else null
        // The file is deleted on every path. The bytes are already in memory.
        file.delete()
        return bytes
    }

    fun name() = "Голосовое ${SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ROOT).format(Date())}.${file.extension}"
}
