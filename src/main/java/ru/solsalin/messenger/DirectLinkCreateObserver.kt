/*
 * Turns an SDP create callback into a CompletableFuture. Success completes it with the
 * description, and failure completes it exceptionally with the error text. Set callbacks are
 * ignored.
 */
package ru.solsalin.messenger

import java.util.concurrent.CompletableFuture
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription

class DirectLinkCreateObserver(
    private val future: CompletableFuture<SessionDescription>
) : SdpObserver {
    override fun onCreateSuccess(d: SessionDescription) { future.complete(d) }
    override fun onSetSuccess() {}
    override fun onCreateFailure(e: String?) {
        future.completeExceptionally(IllegalStateException(e))
    }
    override fun onSetFailure(e: String?) {}
}
