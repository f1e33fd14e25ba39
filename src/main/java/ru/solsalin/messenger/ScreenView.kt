/*
 * Shows a computer's screen as full-screen landscape video and turns touches, drags, side keys and
 * typed text into PcScreen calls. While there is no picture, PcScreen.state selects an overlay
 * message. On entry, a one-time effect sets PcScreen.открыт, forces sensor landscape and hides the
 * system bars. ScreenOrientationDisposable undoes this and calls PcScreen.stop on leaving.
 * ScreenVideo attaches a SurfaceViewRenderer and a frame-size sink to the track.
 * ScreenVideoSinkDisposable detaches both whenever the track or renderer changes, and
 * ScreenVideoViewDisposable releases the renderer when the view leaves.
 */
package ru.solsalin.messenger

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import kotlin.math.roundToInt
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoFrame
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoTrack
import androidx.compose.runtime.MutableState

/**
 * Экран компьютера во весь экран телефона, лёжа: видео [PcScreen.video] и ввод.
 * Палец по картинке — касание в этой точке; в режиме «мышь» — тачпад
 * (ведёте пальцем — ведёте курсор, касание — щелчок).
 */
@Composable
fun ScreenView(onBack: () -> Unit) {
    // System back leaves the same way as the ✕ key, so leaving always goes through the same
    // dispose path.
    BackHandler(onBack = onBack)
    val view = LocalView.current
    val activity = LocalContext.current as? Activity
    // Keyed on Unit, so the setup runs once on entry and its disposable runs once on leaving, not
    // on each recomposition.
    DisposableEffect(Unit) {
        val window = activity?.window
        val insets = window?.let { WindowCompat.getInsetsController(it, view) }
        // The orientation is saved before it is changed so dispose can restore it; it is null when
        // the context is not an Activity.
        val before = activity?.requestedOrientation
        PcScreen.открыт = true
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // The bars stay hidden but can be shown for a moment with a swipe.
        insets?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insets?.hide(WindowInsetsCompat.Type.systemBars())
        ScreenOrientationDisposable(insets, activity, before)
    }
    var keyboard by remember { mutableStateOf(false) }
    var typed by remember { mutableStateOf("") }
    // While the track is null, only the overlay and the side keys are drawn.
    val track = PcScreen.video

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (track != null) {
            // The box takes the full height and gets its width from the aspect ratio; at 1.78 and
            // 360 dp high it is about 640 dp wide. Touch points divided by its size therefore give
            // fractions from 0 to 1 across the picture.
            Box(
                Modifier.align(Alignment.Center).aspectRatio(PcScreen.aspect, matchHeightConstraintsFirst = true)
                    .semantics { contentDescription = "Экран компьютера" }
                    .pointerInput(PcScreen.touchpad) {
                        // In finger mode a tap first moves the cursor to the tapped fraction (x
                        // 320 of 640 gives 0.5) and then clicks. In touchpad mode it clicks
                        // wherever the cursor already is. A long press does the same with the
                        // right button.
                        detectTapGestures(
                            onTap = { o ->
                                if (!PcScreen.touchpad) PcScreen.at(o.x / size.width, o.y / size.height)
                                PcScreen.click()
                            },
                            onLongPress = { o ->
                                if (!PcScreen.touchpad) PcScreen.at(o.x / size.width, o.y / size.height)
                                PcScreen.click("right")
                            },
                        )
                    }
                    .pointerInput(PcScreen.touchpad) {
                        // The mode is read inside the block, so only the touchpad key restarts
                        // detection when the mode changes.
                        if (PcScreen.touchpad) {
                            // Deltas are rounded and sent as relative moves: a step of (2.6, -0.4)
                            // px sends move(3, 0).
                            detectDragGestures { change, d ->
                                change.consume(); PcScreen.move(d.x.roundToInt(), d.y.roundToInt())
                            }
                        } else {
                            // палец прижат — кнопка нажата, ведём — тянем
                            detectDragGestures(
                                onDragStart = { o ->
                                    PcScreen.at(o.x / size.width, o.y / size.height); PcScreen.button("left", true)
                                },
                                onDragEnd = { PcScreen.button("left", false) },
                                onDragCancel = { PcScreen.button("left", false) },
                            ) { change, _ ->
                                change.consume()
                                // Each drag step sends the absolute fraction while the left button
                                // is held. End and cancel both release the button so it is never
                                // left pressed.
                                PcScreen.at(change.position.x / size.width, change.position.y / size.height)
                            }
                        }
                    },
            ) { ScreenVideo(track) }
        }
        // состояние показа поверх, пока картинки нет
        if (PcScreen.state != "идёт") {
            // Drawn over the video whenever the state is not "идёт".
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // "отказ" shows PcScreen.beda unless it is blank; any state not listed gets the
                // stopped text.
                Text(
                    when (PcScreen.state) {
                        "зову" -> if (PcScreen.человек) "На компьютере спрашивают разрешение — подтвердите показ экрана там."
                            else "Зову экран компьютера…"
                        "возврат" -> "Связь прервалась — возвращаюсь…"
                        "молчит" -> "Компьютер не ответил."
                        "отказ" -> PcScreen.beda.ifBlank { "Показ экрана не начался." }
                        else -> "Показ экрана остановлен."
                    },
                    color = Color.White, textAlign = TextAlign.Center,
                )
                // Retry is offered only in these three states. It does nothing while Remote.pc is
                // null.
                if (PcScreen.state in listOf("молчит", "отказ", "нет")) {
                    GhostButton("Ещё раз", { Remote.pc?.let { PcScreen.ask(it.dpub) } })
                }
            }
        }
        // сообщения компьютера
        if (PcScreen.notice.isNotBlank()) {
            Text(
                PcScreen.notice, color = Color.White, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.TopCenter).padding(12.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp)).padding(8.dp),
            )
        }
        // пульт справа: закрыть, мышь/палец, клавиатура, прокрутка
        Column(
            Modifier.align(Alignment.CenterEnd).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ScreenKey("✕", "Закрыть") { onBack() }
            // Flipping touchpad changes the key of both pointerInput blocks, which restarts them
            // in the new mode.
            ScreenKey(if (PcScreen.touchpad) "мышь" else "палец", "Режим ввода") { PcScreen.touchpad = !PcScreen.touchpad }
            ScreenKey("⌨", "Клавиатура") { keyboard = !keyboard }
            // The two scroll keys send three steps up or down with no horizontal part.
            ScreenKey("▲", "Прокрутить вверх") { PcScreen.scroll(0, -3) }
            ScreenKey("▼", "Прокрутить вниз") { PcScreen.scroll(0, 3) }
        }
        if (keyboard) {
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlassField(typed, { typed = it }, "Текст на компьютер", Modifier.weight(1f))
                ScreenKey("↵", "Отправить текст") {
                    // Text is sent and cleared if present; an empty field sends the enter key
                    // instead.
                    if (typed.isNotEmpty()) { PcScreen.text(typed); typed = "" } else PcScreen.key("enter")
                }
                ScreenKey("⌫", "Стереть") { PcScreen.key("backspace") }
            }
        }
    }
}

/**
 * Square 44 dp key; the description gives screen readers a name, since the label is only a symbol.
 */
@Composable
private fun ScreenKey(label: String, description: String, onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.14f))
            .semantics { contentDescription = description }.clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = Color.White, fontSize = 14.sp) }
}

/** Картинка с компьютера; размер кадра идёт в [PcScreen.frameSize]. */
@Composable
private fun ScreenVideo(track: VideoTrack) {
    // The renderer is kept in state so the sink effect reruns once the factory has built the view;
    // on the first pass it is still null.
    val renderer = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    AndroidView(
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                // The renderer must be initialised with the EGL context from Direct.egl before
                // frames reach it.
                init(Direct.egl.eglBaseContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                renderer.value = this
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
    val r = renderer.value
    // The first run has a null renderer and adds only the size sink; the rerun adds both. Each
    // rerun first disposes the previous run's sinks.
    DisposableEffect(track, r) {
        val sink = object : VideoSink {
            // Every frame reports its rotated size, so PcScreen.frameSize sees rotation as well as
            // resolution.
            override fun onFrame(frame: VideoFrame) { PcScreen.frameSize(frame.rotatedWidth, frame.rotatedHeight) }
        }
        r?.let { track.addSink(it) }
        track.addSink(sink)
        ScreenVideoSinkDisposable(r, track, sink)
    }
    // Keyed on Unit: the renderer is released only when ScreenVideo leaves, not on track changes.
    DisposableEffect(Unit) { ScreenVideoViewDisposable(renderer) }
}

/**
 * Holds what the entry effect captured, so leaving restores exactly that state.
 */
class ScreenOrientationDisposable(
    private val insetsController: WindowInsetsControllerCompat?,
    private val activity: Activity?,
    private val previousOrientation: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        // Undoes the entry setup: system bars shown again, then the flag is cleared and the
        // orientation restored before stop.
        insetsController?.show(WindowInsetsCompat.Type.systemBars())
        // Without a saved orientation, it falls back to UNSPECIFIED so the system chooses again.
        PcScreen.открыт = false; activity?.requestedOrientation = previousOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; PcScreen.stop()
    }
}

/**
 * Built for each effect run with the renderer seen then, so it removes exactly the sinks that run
 * added.
 */
class ScreenVideoSinkDisposable(
    private val renderer: SurfaceViewRenderer?,
    private val track: VideoTrack,
    private val sink: VideoSink,
) : DisposableEffectResult {
    /**
     * Each removal has its own try, so if the renderer removal throws, the sink is still detached.
     */
    override fun dispose() {
        renderer?.let { try { track.removeSink(it) } catch (_: Exception) {} }
        try { track.removeSink(sink) } catch (_: Exception) {}
    }
}

/**
 * Holds the state rather than its value, so dispose also sees a renderer set after the effect
 * started.
 */
class ScreenVideoViewDisposable(
    private val renderer: MutableState<SurfaceViewRenderer?>,
) : DisposableEffectResult {
    /**
     * Releases whichever renderer the state holds at dispose time; does nothing when it is null.
     */
    override fun dispose() {
        renderer.value?.release()
    }
}
