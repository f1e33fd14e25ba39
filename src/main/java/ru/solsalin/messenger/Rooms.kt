package ru.solsalin.messenger

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoSink
import ru.solsalin.protocol.Clubs

@Composable
private fun RoundButton(
    icon: ImageVector,
    label: String,
    color: Color,
    filled: Boolean,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val base = modifier
        .size(40.dp)
        .clip(CircleShape)
    // The accent colour is never used as a solid fill. When filled, it gets a translucent wash
    // with a ring, so the accent icon on top stays readable.
    val fill = if (filled && color == LinaColors.accent) {
        Modifier
            .background(color.copy(alpha = 0.28f))
            .border(1.dp, color.copy(alpha = 0.6f), CircleShape)
    } else if (filled) {
        Modifier.background(color)
    } else {
        // Idle control: glass instead of a solid fill.
        Modifier.glass(CircleShape, 1.4f)
    }
    // A solid fill in any colour but the accent carries its icon in the background colour.
    val tint = if (filled && color == LinaColors.accent) {
        color
    } else {
        if (filled) LinaColors.background else color
    }
    // A click handler is attached only when onClick is given. The push-to-talk key passes none and
    // handles its own pointer input through modifier.
    val clickable = base.then(fill).let { if (onClick != null) it.clickable { onClick() } else it }
    Box(modifier = clickable, contentAlignment = Alignment.Center) {
        Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(19.dp), tint = tint)
    }
}

@Composable
fun RoomStrip(askMic: (() -> Unit) -> Unit) {
    val current = Rooms.current
    val invite = Rooms.invite
    // With neither a room nor an invite, nothing is drawn. The volume dialog flag goes with it and
    // starts false next time.
    if (current == null && invite == null) return
    Rooms.version  // recompose on every change
    val askCamera = rememberCameraAsk()
    var volumes by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .glass(RoundedCornerShape(18.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An invite is offered only while not already in a room. An invite that arrives during a
        // call is not shown here.
        if (current == null && invite != null) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    "${Rooms.nameOf(invite.cid, invite.who)} зовёт",
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    "в «${Rooms.roomName(invite.cid, invite.ch)}»",
                    fontSize = 12.sp,
                    color = LinaColors.textFaint,
                    maxLines = 1,
                )
            }
            RoundButton(
                icon = LinaIcons.phone,
                label = "Войти",
                color = LinaColors.ok,
                filled = true,
                onClick = { askMic { Rooms.join(invite.cid, invite.ch) } },
            )
            RoundButton(
                icon = LinaIcons.phoneOff,
                label = "Не сейчас",
                color = LinaColors.danger,
                filled = true,
                onClick = { Rooms.decline() },
            )
        } else if (current != null) {
            val names = Rooms.heard.map { Rooms.nameOf(current.cid, it) }
            val unreached = Rooms.unreachable().map { Rooms.nameOf(current.cid, it) }
            // Per-room setting: with push to talk on, the mic button becomes a
            // hold-to-talk key.
            val pushToTalk = (Rooms.settings(current.cid, current.ch)["ptt"] as? JsonPrimitive)?.booleanOrNull == true

            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    "🔊 ${Rooms.roomName(current.cid, current.ch)}",
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Joining text takes precedence over the list of names. The unreachable note and
                // the push-to-talk hint are added after it, and the hint appears only at stage
                // "in".
                val status = buildString {
                    append(if (Rooms.stage == "joining") "Вхожу в комнату…"
                        else if (names.isEmpty()) "пока вы одни — заходите, кто хочет"
                        else "вы, ${names.joinToString(", ")}")
                    if (unreached.isNotEmpty()) {
                        append(" · не слышно: ${unreached.joinToString(", ")} (подключены напрямую)")
                    }
                    // Push to talk: say whether the microphone is open.
                    if (pushToTalk && Rooms.stage == "in") {
                        append(if (Rooms.talking) " · говорите" else " · держите микрофон, чтобы говорить")
                    }
                }
                Text(
                    status,
                    fontSize = 12.sp,
                    color = LinaColors.textFaint,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }

            if (pushToTalk) {
                // Talk only while held: down opens the microphone, up closes it.
                RoundButton(
                    icon = LinaIcons.mic,
                    label = "Держите, чтобы говорить",
                    color = LinaColors.accent,
                    filled = Rooms.talking,
                    // No onClick here: the button is held, not tapped.
                    modifier = Modifier.pointerInput(Unit) {
                        // Each press opens the microphone, and release or cancellation closes it.
                        // Because the key is Unit the handler is never restarted, and Rooms is
                        // read when the gesture fires.
                        awaitEachGesture {
                            awaitFirstDown()
                            Rooms.talk(true)
                            waitForUpOrCancellation()
                            Rooms.talk(false)
                        }
                    },
                )
            } else {
                // A muted microphone is drawn filled, so the highlighted state means muted.
                RoundButton(
                    if (Rooms.muted) LinaIcons.micOff else LinaIcons.mic,
                    "Микрофон",
                    LinaColors.accent,
                    Rooms.muted,
                    onClick = { Rooms.toggleMute() },
                )
            }
            // Camera only once we are in the room.
            if (Rooms.stage == "in") {
                RoundButton(
                    LinaIcons.video,
                    "Камера",
                    LinaColors.accent,
                    Rooms.camera,
                    onClick = {
                        if (Rooms.camera) {
                            Rooms.showCamera(false)
                        } else {
                            // Permission first, and only then the stream.
                            askCamera { Rooms.showCamera(true) }
                        }
                    },
                )
            }
            RoundButton(
                LinaIcons.volume,
                "Динамик",
                LinaColors.accent,
                Rooms.speaker,
                onClick = { Rooms.toggleSpeaker() },
            )
            // The per-person volume control appears only when someone can be heard.
            if (Rooms.heard.isNotEmpty()) {
                RoundButton(
                    LinaIcons.sliders,
                    "Громкость людей",
                    LinaColors.accent,
                    false,
                    onClick = { volumes = true },
                )
            }
            RoundButton(
                LinaIcons.phone,
                "Созвать",
                LinaColors.accent,
                false,
                onClick = { Rooms.ringAll() },
            )
            RoundButton(
                LinaIcons.phoneOff,
                "Выйти",
                LinaColors.danger,
                true,
                onClick = { Rooms.leave() },
            )
        }
    }

    // The room's cameras, beneath the talk buttons.
    if (current != null) RoomVideos()

    if (volumes && current != null) {
        // The list is rebuilt on every recomposition, so the dialog follows who is heard right
        // now.
        val heard = Rooms.heard.map { it to Rooms.nameOf(current.cid, it) }
        VolumeDialog(heard, { volumes = false })
    }
}

/**
 * The cameras shown in the open room: a single picture in 16:9, several in a
 * two-wide grid of 3:4 tiles.
 */
@Composable
private fun RoomVideos() {
    Rooms.version  // new pictures, a new layout
    val current = Rooms.current ?: return
    val tracks = Rooms.shown()
    if (tracks.isEmpty()) return
    // Null when there is no own identity. Then no tile counts as ours, so none is mirrored or
    // labelled "вы".
    val mine = Lina.instance.me?.pub

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Tiles go two per row. With three pictures the rows are [a, b] and [c]. Because of
        // weight(1f), c spans the whole width and stays 3:4, so it is drawn taller than the
        // others.
        tracks.chunked(2).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { pub ->
                    key(pub) {
                        // Our own tile takes the local camera track, and others come from
                        // Rooms.videos. With no track the tile stays black, showing only the name.
                        val track: VideoTrack? = if (pub == mine) Rooms.localVideo() else Rooms.videos[pub]
                        Box(
                            Modifier
                                .weight(1f)
                                .aspectRatio(if (tracks.size == 1) 16f / 9f else 3f / 4f)
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color.Black),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            if (track != null) {
                                // Only our own picture is mirrored.
                                RoomVideo(track, mirror = pub == mine)
                            }
                            Text(
                                text = if (pub == mine) "вы" else Rooms.nameOf(current.cid, pub),
                                color = Color.White,
                                fontSize = 12.sp,
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .padding(8.dp)
                                    .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(6.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One picture, built once and shown over and over.
 *
 * The renderer is set up by [Rooms.initRenderer].
 */
@Composable
private fun RoomVideo(track: VideoTrack, mirror: Boolean) {
    // The renderer lives in state so that the attach effect below runs again once the factory has
    // built it. On the first composition it is still null.
    var renderer by remember { mutableStateOf<TextureViewRenderer?>(null) }
    AndroidView(
        factory = { ctx ->
            TextureViewRenderer(ctx).also {
                // The renderer must be prepared by Rooms before it can receive frames.
                Rooms.initRenderer(it)
                it.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                renderer = it
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { it.setMirror(mirror) },
    )
    // The renderer is added as a sink only when both the track and the renderer exist. When the
    // track changes, the old track's sink is removed before the new one is added.
    DisposableEffect(track, renderer) {
        val r = renderer
        if (r != null) track.addRenderer(r as VideoSink)
        onDispose { if (r != null) track.removeRenderer(r as VideoSink) }
    }
    // Keyed on Unit, so the renderer is released only when this picture leaves composition, not
    // when the track changes.
    DisposableEffect(Unit) {
        onDispose { renderer?.release(); renderer = null }
    }
}

/**
 * A camera permission request: the action runs at once when the permission is
 * already granted, otherwise after the user allows it.
 */
@Composable
fun rememberCameraAsk(): (() -> Unit) -> Unit {
    val context = LocalContext.current
    // Only one action waits at a time. A second request before the answer arrives replaces the
    // first.
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            pending?.invoke()
        } else {
            // On denial the waiting action is dropped, and the reason goes to Rooms.lastError.
            Rooms.lastError = "Без доступа к камере показать себя не выйдет. Разрешить можно в настройках телефона."
        }
        pending = null
    }
    // Remembered against context and launcher so callers get the same function across
    // recompositions.
    return remember(context, launcher) {
        { action: () -> Unit ->
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.CAMERA,
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                // If the permission is already granted, the action runs right away with no dialog.
                action()
            } else {
                pending = action
                launcher.launch(android.Manifest.permission.CAMERA)
            }
        }
    }
}

/**
 * The voice rooms of a club as buttons, each with who is inside it.
 *
 * Joining goes through [askMic] first.
 */
@Composable
fun VoiceChannels(club: Clubs.Club, askMic: (() -> Unit) -> Unit) {
    // Only channels whose "kind" is the string "voice" are listed. If there are none, the row is
    // not drawn.
    val channels: List<JsonObject> = club.channels.filter {
        (it["kind"] as? JsonPrimitive)?.content == "voice"
    }
    if (channels.isEmpty()) return
    // Read so the occupant lists recompose when rooms change.
    Rooms.version

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        channels.forEach { channel ->
            val id = (channel["id"] as kotlinx.serialization.json.JsonPrimitive).content
            val name = (channel["name"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: "комната"
            val inside = Rooms.who(club.id, id)
            val here = Rooms.current == Rooms.Where(club.id, id)

            Row(
                modifier = Modifier
                    .glass(RoundedCornerShape(10.dp), if (here) 2f else 0.8f)
                    .clickable { if (!here) askMic { Rooms.join(club.id, id) } }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    LinaIcons.volume, contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = if (here) LinaColors.ok else LinaColors.textDim,
                )
                Text(
                    " $name" + if (inside.isEmpty()) "" else
                        " · ${inside.take(3).joinToString(", ") { if (it == Lina.instance.me?.pub) "вы" else Rooms.nameOf(club.id, it) }}${if (inside.size > 3) " и ещё ${inside.size - 3}" else ""}",
                    fontSize = 13.sp,
                    color = if (here) LinaColors.text else LinaColors.textDim,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A microphone permission request: the action runs at once when the permission
 * is already granted, otherwise after the user allows it.
 */
@Composable
fun rememberMicAsk(): (() -> Unit) -> Unit {
    val context = LocalContext.current
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Same flow as the camera request: the action runs only after the grant, then pending
            // is cleared either way.
            pending?.invoke()
        } else {
            Rooms.lastError = "Без доступа к микрофону в комнату не войти. Разрешить можно в настройках телефона."
        }
        pending = null
    }
    return remember(context, launcher) {
        { action: () -> Unit ->
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.RECORD_AUDIO,
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                action()
            } else {
                pending = action
                // Every join goes through here, so no room is entered without RECORD_AUDIO.
                launcher.launch(android.Manifest.permission.RECORD_AUDIO)
            }
        }
    }
}
