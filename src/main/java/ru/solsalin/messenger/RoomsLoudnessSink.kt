package ru.solsalin.messenger

import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.sqrt

import livekit.org.webrtc.AudioTrackSink

/**
 * Раз в 5 секунд пишет в лог среднеквадратичный уровень входящего звука.
 */
internal class RoomsLoudnessSink(private val who: String) : AudioTrackSink {
    var sum = 0.0
    var n = 0L
    var at = System.currentTimeMillis()

    override fun onData(
        audioData: ByteBuffer, bitsPerSample: Int, sampleRate: Int,
        numberOfChannels: Int, numberOfFrames: Int, captureTimestampNs: Long,
    ) {
        // Only 16-bit PCM is measured. Other formats are skipped.
        if (bitsPerSample != 16) return
        // duplicate leaves the caller's buffer position untouched.
        val buf = audioData.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // A sample of -16384 gives -0.5, which adds 0.25 to sum.
        while (buf.hasRemaining()) { val v = buf.get() / 32768.0; sum += v * v; n++ }
        if (System.currentTimeMillis() - at > 5000) {
            Rooms.log("звук от $who: ${"%.4f".format(if (n > 0) sqrt(sum / n) else 0.0)}")
            // Resetting after each log makes every value cover one window of about 5 seconds.
            sum = 0.0; n = 0; at = System.currentTimeMillis()
        }
    }
}
