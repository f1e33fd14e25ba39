// Stand-in for LiveKit's TextureViewRenderer (io.livekit.android.renderer): a plain TextureView
// that takes video frames and draws nothing (there are no frames here).
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

open class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    var initialized = false
    var mirror = false
        private set
    var scalingType: RendererCommon.ScalingType? = null
        private set
    @Volatile var frames = 0L
        private set

    fun setScalingType(type: RendererCommon.ScalingType) { scalingType = type }
    fun setMirror(mirror: Boolean) { this.mirror = mirror }
    fun release() { initialized = false }
    override fun onFrame(frame: VideoFrame) { frames++ }
}
