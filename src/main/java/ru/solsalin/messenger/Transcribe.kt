/*
 * Turns a voice message into text. run first looks the id up in a private SharedPreferences cache,
 * then on a single background thread tries Remote.hear. If that yields nothing or throws, pcm
 * decodes the file to mono 16 kHz floats, and those go with the model path to the native
 * nativeRun. model copies the bundled model out of assets into filesDir, because the native call
 * takes a file path. On the worker path, non-null text is stored under the id and the callback is
 * posted through Lina.instance.onMain with either text or an error message.
 */
package ru.solsalin.messenger

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.File
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic

object Transcribe {

    private const val ASSET = "whisper/ggml-base-q5_1.bin"
    /** Whisper жрёт mono 16 kHz. */
    private const val RATE = 16000
    /** Один поток: голосовые расшифровываются по очереди. */
    private val worker = Executors.newSingleThreadExecutor {
        Thread(it, "lina-whisper").apply { isDaemon = true }
    }

    /** Собрана ли библиотека в этот APK. */
    private val libLoaded: Boolean by lazy {
        try {
            System.loadLibrary("lina_whisper")
            true
        } catch (t: Throwable) {
            Log.w("lina-whisper", "нет библиотеки: $t")
            false
        }
    }

    /** Есть и библиотека, и модель в assets. */
    fun available(ctx: Context): Boolean =
        libLoaded && ctx.assets.list("whisper")?.contains("ggml-base-q5_1.bin") == true

    /**
     * Called only after available() has returned true; it returns the transcript as UTF-8 bytes or
     * null, and run turns null into an error message.
     */
    @JvmStatic private external fun nativeRun(
        model: String, pcm: FloatArray, lang: String, threads: Int,
    ): ByteArray?

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("lina.transcripts", Context.MODE_PRIVATE)

    /** Уже расшифрованное. */
    fun cached(ctx: Context, id: String): String? = prefs(ctx).getString(id, null)

    /**
     * Копирует модель из assets в filesDir, если её там нет или размер
     * не совпадает с размером в APK.
     */
    private fun model(ctx: Context): File {
        val f = File(ctx.filesDir, ASSET)
        // takeIf treats a length of zero or below as unknown (openFd reports an unknown length as
        // negative); in that case any existing file is accepted without a size check.
        val assetSize = ctx.assets.openFd(ASSET).use { it.length }.takeIf { it > 0 }
        // An interrupted earlier copy leaves only the .part file, so f is absent and the copy runs
        // again.
        if (f.isFile && (assetSize == null || f.length() == assetSize)) return f
        f.parentFile?.mkdirs()
        // Во временный файл, не в `f`: оборванное копирование не оставит
        // половину модели под настоящим именем. Целый файл появляется только
        // после rename.
        val tmp = File("${f.path}.part")
        // Copies with a 1 MiB buffer (1 shl 20 = 1048576 bytes).
        ctx.assets.open(ASSET).use { src -> tmp.outputStream().use { src.copyTo(it, 1 shl 20) } }
        tmp.renameTo(f)
        return f
    }

    /** Любой сжатый звук в mono 16 kHz (float). */
    private fun pcm(file: File): FloatArray {
        val ex = MediaExtractor()
        // Both are released on every path, also when the file has no sound or decoding fails.
        var decoder: MediaCodec? = null
        try {
            ex.setDataSource(file.path)
            // Takes the first track whose MIME starts with audio/; tracks without a MIME are
            // skipped.
            var track = -1
            for (i in 0..<ex.trackCount) {
                val m = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                if (m.startsWith("audio/")) { track = i; break }
            }
            if (track < 0) error("в файле нет звука")
            ex.selectTrack(track)
            val inFmt = ex.getTrackFormat(track)
            val codec = MediaCodec.createDecoderByType(inFmt.getString(MediaFormat.KEY_MIME)!!)
            decoder = codec
            codec.configure(inFmt, null, null, 0)
            codec.start()
            // These values from the container are only initial; the decoder may report different
            // ones through INFO_OUTPUT_FORMAT_CHANGED, and the conversion below uses whatever was
            // last reported.
            var rate = inFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var ch = inFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Сначала на 30 секунд, дальше удваиваем и в конце режем по факту.
            var out = FloatArray(rate * 30)
            var n = 0
            val info = MediaCodec.BufferInfo()
            var eos = false
            var sent = false
            while (!eos) {
                // Once end-of-stream has been queued, no more input is fed, but the loop keeps
                // draining output until a buffer carries the EOS flag back.
                if (!sent) {
                    val i = codec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val buf = codec.getInputBuffer(i)!!
                        val size = ex.readSampleData(buf, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sent = true
                        } else {
                            codec.queueInputBuffer(i, 0, size, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                val o = codec.dequeueOutputBuffer(info, 10_000)
                when {
                    o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val f = codec.outputFormat
                        rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        ch = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    }
                    o >= 0 -> {
                        // Output is read as little-endian 16-bit samples, interleaved by channel.
                        val buf = codec.getOutputBuffer(o)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                        // Один кадр — все каналы сразу: складываем их в mono.
                        val canal = ShortArray(ch)
                        while (buf.remaining() >= ch) {
                            buf.get(canal)
                            // Growth by doubling, e.g. 1,440,000 → 2,880,000 floats; the unused
                            // tail is cut off later by copyOf(n) or by len.
                            if (n == out.size) out = out.copyOf(n * 2)
                            // Dividing the sum by ch*32768 averages the channels and scales to
                            // about [-1, 1). For example, the stereo frame (16384, 0) gives
                            // 16384/65536 = 0.25.
                            out[n++] = canal.sum() / (ch * 32768f)
                        }
                        codec.releaseOutputBuffer(o, false)
                        // The flag is checked after the buffer is consumed, so samples in the
                        // final buffer are still kept.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) eos = true
                    }
                }
            }
            codec.stop()
            // Не 16 кГц — пересчитываем линейно.
            if (rate == RATE) return out.copyOf(n)
            // The product is taken as a Long so n*16000 cannot overflow Int. Example: n = 96000 at
            // 48000 Hz (2 s) gives len 32000, and output i reads source position 3i. At 22050 Hz,
            // i = 1 maps to 1.378125, which blends out[1] and out[2].
            val len = (n.toLong() * RATE / rate).toInt()
            return FloatArray(len) { i ->
                val src = i.toDouble() * rate / RATE
                // The clamps keep a and b below n at the end of the data; when n is 0, len is 0
                // and this lambda never runs.
                val a = src.toInt().coerceAtMost(n - 1)
                val b = (a + 1).coerceAtMost(n - 1)
                (out[a] + (out[b] - out[a]) * (src - a)).toFloat()
            }
        } finally {
            decoder?.release(); ex.release()
        }
    }

    fun run(ctx: Context, id: String, file: File, done: (String?, String?) -> Unit) {
        // A cache hit calls done right away on the caller's thread, with no worker and no onMain.
        cached(ctx, id)?.let { return done(it, null) }
        // Сначала — на компьютере; не вышло — расшифровываем сами.
        worker.execute {
            val t0 = System.currentTimeMillis()
            // If hearingPc() returns null, the remote step is skipped. Any exception is logged,
            // Remote.forgetHearing() is called, and text becomes null, so the local path runs.
            val text = try { Remote.hearingPc()?.let { Remote.hear(it, file).also { _ -> Log.i("lina-whisper", "голосовое расшифровал «${it.name}» за ${(System.currentTimeMillis() - t0) / 1000.0} с") } } }
                catch (e: Exception) { Log.w("lina-whisper", "компьютер не расшифровал: ${e.message}"); Remote.forgetHearing(); null }
            // result is (text, null) on success or (null, message) on failure. An empty transcript
            // becomes ("", null), so it counts as success and is cached too.
            val result = text?.let { it to null } ?: try {
                when {
                    !available(ctx) -> null to "Расшифровка не встроена в эту сборку."
                    else -> {
                        val samples = pcm(file)
                        val out = nativeRun(
                            model(ctx).path, samples, "auto",
                            Runtime.getRuntime().availableProcessors().coerceIn(2, 4),
                        )?.toString(Charsets.UTF_8)?.trim()
                        Log.i("lina-whisper", "голосовое ${samples.size / RATE} с — за " +
                            "${(System.currentTimeMillis() - t0) / 1000.0} с")
                        when {
                            out == null -> null to "Расшифровать не вышло."
                            out.isEmpty() -> "" to null
                            else -> out to null
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions from pcm, model or nativeRun become the error text, with the generic
                // message when they carry none.
                null to (e.message ?: "Расшифровать не вышло.")
            }
            val (got, err) = result
            // Only non-null text is stored, so a failed id is attempted again on the next run.
            if (got != null) prefs(ctx).edit().putString(id, got).apply()
            Lina.instance.onMain { done(got, err) }
        }
    }
}
