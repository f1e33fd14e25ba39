// Stand-in for LiveKit's tracks (io.livekit.android.room.track): tracks with no media; sinks and
// renderers are only kept, no frame or sample reaches them unless a test feeds one.
package io.livekit.android.room.track

import java.util.concurrent.CopyOnWriteArrayList
import livekit.org.webrtc.AudioTrackSink
import livekit.org.webrtc.VideoSink

abstract class Track(val name: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO }
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }
}

open class TrackPublication(open val track: Track?, val source: Track.Source)

class LocalTrackPublication(track: Track?, source: Track.Source) : TrackPublication(track, source)

abstract class VideoTrack(name: String) : Track(name, Kind.VIDEO) {
    val renderers = CopyOnWriteArrayList<VideoSink>()
    open fun addRenderer(renderer: VideoSink) { renderers.addIfAbsent(renderer) }
    open fun removeRenderer(renderer: VideoSink) { renderers.remove(renderer) }
}

class LocalVideoTrack(name: String) : VideoTrack(name)
class RemoteVideoTrack(name: String) : VideoTrack(name)

abstract class AudioTrack(name: String) : Track(name, Kind.AUDIO)

class RemoteAudioTrack(name: String) : AudioTrack(name) {
    @Volatile var volume = 1.0
        private set
    val sinks = CopyOnWriteArrayList<AudioTrackSink>()
    /**
     * Only stores the value, unlike LiveKit, where it changes how loud the received audio plays.
     */
    fun setVolume(volume: Double) { this.volume = volume }
    fun addSink(sink: AudioTrackSink) { sinks.addIfAbsent(sink) }
    fun removeSink(sink: AudioTrackSink) { sinks.remove(sink) }
}
