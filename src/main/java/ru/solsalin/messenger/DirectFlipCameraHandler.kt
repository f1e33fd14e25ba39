/*
 * A successful switch stores the new front-camera flag in Calls.frontCamera. Failures are only
 * logged.
 */
package ru.solsalin.messenger

import livekit.org.webrtc.CameraVideoCapturer

class DirectFlipCameraHandler : CameraVideoCapturer.CameraSwitchHandler {
    override fun onCameraSwitchDone(front: Boolean) {
        Calls.frontCamera = front
    }
    override fun onCameraSwitchError(e: String?) {
        Direct.log("камера не переключилась: $e")
    }
}
