/*
 * A timer task tied to one peer. On each tick it asks that call's peer connection for stats
 * asynchronously and sums the audio counters. It stops for good when the current call is no longer
 * with that peer. It only skips the tick when the link or connection is not there yet.
 */
package ru.solsalin.messenger

import java.util.TimerTask

// Наблюдение за звуком разговора: пока звонок с собеседником активен,
// читаем объём принятых и отданных голосовых байтов и пишем в журнал
// сводку вида «звук: принято X Б, отдано Y Б».
class DirectWatchAudioTask(private val peer: String) : TimerTask() {
    override fun run() {
        // звонок с этим собеседником закончился — наблюдение не нужно
        if (Calls.current?.peer != peer) { cancel(); return }
        val link = Direct.callLink
            ?.takeIf { it.peer == peer } ?: return
        val pc = link.pc ?: return
        // The callback runs when the stats are ready, which may be after run() has returned.
        pc.getStats { report ->
            // суммируем принятые и отданные голосовые байты
            var rxAudio = 0L
            var txAudio = 0L
            for (s in report.statsMap.values) {
                val kind = s.members["kind"] as? String
                if (kind == "audio" && s.type == "inbound-rtp") {
                    // Missing or non-numeric counters count as zero. Several audio streams are
                    // added together.
                    val rx = (s.members["bytesReceived"] as? Number)?.toLong() ?: 0L
                    rxAudio += rx
                }
                if (kind == "audio" && s.type == "outbound-rtp") {
                    val tx = (s.members["bytesSent"] as? Number)?.toLong() ?: 0L
                    txAudio += tx
                }
            }
            Direct.log("звук: принято $rxAudio Б, отдано $txAudio Б")
        }
    }
}
