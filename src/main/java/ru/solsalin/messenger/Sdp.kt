/*
 * Subclasses override only the SDP callbacks they need; the rest inherit these empty bodies.
 */
package ru.solsalin.messenger

import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription

// No-op SdpObserver base.
internal open class Sdp : SdpObserver {
    override fun onCreateSuccess(d: SessionDescription) = Unit
    /**
     * Failure callbacks get a nullable error message, which is dropped unless overridden.
     */
    override fun onCreateFailure(e: String?) = Unit
    override fun onSetSuccess() = Unit
    override fun onSetFailure(e: String?) = Unit
}
