/*
 * Keeps one peer and file id and passes both to Direct.deliver on each run.
 */
package ru.solsalin.messenger

import java.util.TimerTask

// Повтор доставки файла по таймеру.
class DirectDeliverTask(
    private val peer: String,
    private val fileId: String
) : TimerTask() {
    override fun run() {
        Direct.deliver(peer, fileId)
    }
}
