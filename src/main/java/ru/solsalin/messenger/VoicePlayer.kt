package ru.solsalin.messenger

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/** Один плеер на всё приложение: новое голосовое останавливает текущее. */
object VoicePlayer {
    private var player: MediaPlayer? = null
    var playing by mutableStateOf<String?>(null)
        private set

    fun toggle(id: String, file: File) {
        // Captured before stop() clears it, so a second tap on the same id stops playback instead
        // of restarting it.
        val wasPlaying = playing
        stop()
        if (wasPlaying == id) return     // повторное нажатие на том же — остановка
        val mp = MediaPlayer()
        // A file that cannot be played releases its player before the failure goes on.
        try {
            mp.setDataSource(file.path)
            mp.prepare()
        } catch (e: Exception) { mp.release(); throw e }
        mp.setOnCompletionListener { stop() }
        mp.start()
        player = mp
        playing = id
    }

    /**
     * With no player, this only clears playing.
     */
    fun stop() {
        player?.release()
        player = null
        playing = null
    }
}
