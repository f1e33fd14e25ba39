/*
 * Turns an SDP set callback into a CompletableFuture<Unit>. Success completes it, and failure
 * completes it exceptionally with the error text. Create callbacks are ignored.
 */
package ru.solsalin.messenger

import java.util.concurrent.CompletableFuture
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription

class DirectLinkSetObserver(
    private val future: CompletableFuture<Unit>
) : SdpObserver {
    override fun onSetSuccess() { future.complete(Unit) }
    override fun onSetFailure(e: String?) {
        future.completeExceptionally(IllegalStateException(e))
    }
    override fun onCreateSuccess(d: SessionDescription) {}
    override fun onCreateFailure(e: String?) {}
}
