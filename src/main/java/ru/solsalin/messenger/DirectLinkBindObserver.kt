/*
 * Passes a WebRTC data channel's events to a Direct.Link. State changes and messages are handed to
 * the Direct.rtc executor, so the link's fields are changed only there. When the channel opens, it
 * completes the waiting future once. When it closes, it drops incoming data and detaches the
 * channel.
 */
package ru.solsalin.messenger

import livekit.org.webrtc.DataChannel

internal class DirectLinkBindObserver(
    private val channel: DataChannel,
    private val link: Direct.Link
) : DataChannel.Observer {

    override fun onStateChange() {
        // The state is read on the callback thread, so the queued task acts on the state at the
        // time of the callback.
        val state = channel.state()
        Direct.rtc.execute {
            // канал открылся — отдаём его ожидающему
            if (state == DataChannel.State.OPEN) {
                Direct.log("канал данных открыт")
                link.channelReady?.complete(channel)
                // Cleared after completing, so any later OPEN event finds null and does nothing.
                link.channelReady = null
            }
            // канал закрылся — сбрасываем входящее и забываем канал
            if (state == DataChannel.State.CLOSED) {
                link.dropIncoming()
                // An identity check: a newer channel already stored on the link is left in place.
                if (link.channel === channel) link.channel = null
            }
        }
    }

    override fun onMessage(b: DataChannel.Buffer) {
        // данные копируются сразу, разбор идёт в рабочем потоке
        val buf = ByteArray(b.data.remaining())
        b.data.get(buf)
        val binary = b.binary
        Direct.rtc.execute {
            try {
                link.onChannelMessage(binary, buf, channel)
            } catch (e: Exception) {
                Direct.log("сообщение канала: ${e.message}")
            }
        }
    }

    override fun onBufferedAmountChange(p: Long) {}
}
