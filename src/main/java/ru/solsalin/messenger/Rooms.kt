/*
 * Runs the phone side of club voice rooms. The singleton Rooms holds which room we are in, any
 * pending invite, marks of who sits in which room, and the LiveKit media state. The composables
 * below read that state to draw the room strip, the video grid and the channel buttons. Signals
 * from other members enter through onSignal and are handled in onSignalCoroutine on the
 * main-dispatcher scope, where they update marks, invites, paths and shows. Joining sets current
 * and stage "joining"; joinRoom then connects with a pass, starts the event collector and the
 * 30-second reminder loop, and sets stage "in". cleanup resets all of it, and most changes bump
 * version so plain maps still trigger recomposition.
 */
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
import ru.solsalin.protocol.Clubs
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import io.livekit.android.room.Room
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.RemoteAudioTrack
import kotlinx.coroutines.flow.FlowCollector
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import livekit.org.webrtc.AudioTrackSink
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import android.media.AudioManager
import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.e2ee.BaseKeyProvider
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Голосовые комнаты клубов: где мы, кто где, приглашения и медиа комнаты
 * (LiveKit через сервер комнат посредника). Сигналы комнат идут по
 * сигнальному каналу посредника с полями gc (канал) и club.
 */
object Rooms {
    /**
     * Identifies a room by club id and channel id together; data-class equality lets it key marks
     * and be compared with current directly.
     */
    data class Where(val cid: String, val ch: String)
    /**
     * A pending call into a room; who is the key of the member whose "ring" signal created it.
     */
    data class Invite(val cid: String, val ch: String, val who: String)

    val app: Lina get() = Lina.instance
    /**
     * Every coroutine launched here runs on the main dispatcher, so the room state they touch is
     * changed from one thread; SupervisorJob keeps one failing child from cancelling the rest.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The room we are in or joining, null when outside; being Compose state, any change recomposes
     * its readers.
     */
    var current by mutableStateOf<Where?>(null)
    /**
     * Set only while we are outside a room and no call is active; join and decline clear it, and a
     * 45-second timer declines it if unanswered.
     */
    var invite by mutableStateOf<Invite?>(null)
    /**
     * Bumped after changes to fields that are not Compose state (shows, paths, marks, videos,
     * audio) so composables that read it recompose.
     */
    var version by mutableIntStateOf(0)
    /**
     * "" outside a room, "joining" from join until joinRoom succeeds, then "in"; camera and
     * unreachable checks look for "in".
     */
    var stage by mutableStateOf("")            // joining / in
    /**
     * Only meaningful with push to talk: true while the mic button is held down.
     */
    var talking by mutableStateOf(false)
    var muted by mutableStateOf(false)
    var camera by mutableStateOf(false)
    /**
     * Mirrors the AudioManager speakerphone flag; join applies it, toggleSpeaker flips it, cleanup
     * resets it to false.
     */
    var speaker by mutableStateOf(false)
    /** Кого слышно через сервер комнат. */
    var heard by mutableStateOf(emptyList<String>())
    /**
     * Written by connect failures, dropped connections, full rooms and permission refusals.
     */
    var lastError by mutableStateOf<String?>(null)

    /**
     * Replaced by a new map on each video subscribe or unsubscribe, keyed by the owner key from
     * the participant identity.
     */
    var videos: Map<String, VideoTrack> = emptyMap()
    /** Кто показывает видео и что (camera / screen), в порядке начала показа. */
    val shows = LinkedHashMap<String, String>()
    /**
     * Remote audio tracks by owner key, kept so volume and mute changes can be applied while the
     * track plays.
     */
    val audio = HashMap<String, RemoteAudioTrack>()
    /** Как участник связан с комнатой (по его сигналам). */
    val paths = HashMap<String, String>()
    /**
     * Assigned in connect before the network connect starts, so cleanup or joinRoom can release
     * even a half-connected room.
     */
    var room: Room? = null
    var reminder: Job? = null
    var inviteTimeout: Job? = null
    /**
     * The event collector; cancelled in cleanup before disconnect so this room's own Disconnected
     * event is not handled.
     */
    private var events: Job? = null

    /** Кто в какой комнате: комната → (pub → когда отметился). */
    private val marks = HashMap<Where, HashMap<String, Long>>()
    /**
     * Club id to the time we last broadcast "who", throttling that broadcast to once a minute per
     * club.
     */
    private val asked = HashMap<String, Long>()

    /**
     * The listener receives a member key and reapplies that member's volume to their track: 0.0
     * when they are muted in the club we are in, otherwise the level Volumes.current returns.
     * Members without a track are skipped.
     */
    init {
        // громкость людей меняется на лету, как в звонке
        Volumes.listeners.add { pub ->
            val here = current
            audio[pub]?.let {
                // Exceptions from setVolume are swallowed so one failing track does not stop the
                // listener.
                try { it.setVolume(if (here != null && silenced(here.cid, pub)) 0.0 else Volumes.current(pub)) } catch (_: Exception) {}
            }
        }
    }

    fun log(s: String) { Log.i("lina-rooms", s) }

    /**
     * Empty while there is no identity, so comparisons against it then match no member.
     */
    fun me(): String = app.me?.pub ?: ""

    fun active(): Boolean = current != null

    /**
     * Missing keys and non-primitive values give ""; a JSON null is a JsonPrimitive whose content
     * is "null", so it yields that text.
     */
    fun str(o: JsonObject, k: String): String = (o[k] as? JsonPrimitive)?.content ?: ""

    /** Сигнал комнаты от участника клуба. */
    fun onSignal(from: String, data: JsonObject) {
        // Returns at once; the handling runs later in a coroutine on the main scope, where the
        // rest of the room state is changed.
        scope.launch { onSignalCoroutine(data, from) }
    }

    /**
     * Clears the invite and stops the ring even when we are already in this room. Otherwise it
     * leaves the old room first, which sends "leave" and runs cleanup, and only then sets the new
     * room and audio mode.
     */
    fun join(cid: String, ch: String) {
        Calls.stopRing(app)
        inviteTimeout?.cancel(); inviteTimeout = null
        invite = null
        if (current == Where(cid, ch)) return
        if (current != null) leave()
        current = Where(cid, ch)
        stage = "joining"
        talking = false
        // Communication mode is set before connecting. The speakerphone follows the speaker flag,
        // and cleanup has just reset that flag to false when switching rooms.
        app.getSystemService(AudioManager::class.java)?.let {
            it.mode = AudioManager.MODE_IN_COMMUNICATION; it.isSpeakerphoneOn = speaker
        }
        // connect is asynchronous; joinRoom checks afterwards that this room is still the one
        // selected.
        version++
        scope.launch { joinRoom(cid, ch) }
    }

    /**
     * Only drops the invite locally; nothing is sent back to the member who rang.
     */
    fun decline() {
        Calls.stopRing(app)
        inviteTimeout?.cancel(); inviteTimeout = null
        invite = null
        version++
    }

    /**
     * No-op outside a room. Tells every other club member, not only those in the room, then tears
     * down locally.
     */
    fun leave() {
        val here = current ?: return
        members(here.cid).forEach { signal(it, here.cid, here.ch, "leave") }
        cleanup()
    }

    /**
     * Resets without sending anything, which is how joinRoom ends a failed connect. Jobs are
     * cancelled first, so no further "in" reminders go out and the old room's events are no longer
     * handled.
     */
    fun cleanup() {
        reminder?.cancel(); reminder = null
        events?.cancel(); events = null
        // Errors from disconnect or release are only logged, so the rest of the reset always runs.
        room?.let { try { it.disconnect(); it.release() } catch (e: Exception) { log("выход: ${e.message}") } }
        room = null
        current = null
        stage = ""
        talking = false; muted = false; camera = false
        heard = emptyList()
        videos = emptyMap()
        shows.clear(); audio.clear(); paths.clear()
        if (speaker) speaker = false
        // звонок, ради которого вышли из комнаты, держит звук и микрофон сам
        if (Calls.current == null) {
            app.getSystemService(AudioManager::class.java)?.let {
                it.isSpeakerphoneOn = false; it.mode = AudioManager.MODE_NORMAL
            }
            Direct.micService(false)
        }
        // A final bump so every strip and channel button redraws in the empty state.
        version++
    }

    /** Пропуск у посредника и вход в комнату на сервере комнат. */
    suspend fun connect(cid: String, ch: String): Boolean {
        // The pass is fetched on the IO dispatcher; a null pass returns false. Exceptions
        // propagate to joinRoom, which turns them into lastError.
        val pass = withContext(Dispatchers.IO) { connectPass(cid, ch) } ?: return false
        // Media is end-to-end encrypted with the shared key from the pass, set at key index 0.
        val r = LiveKit.create(app, RoomOptions(e2eeOptions = E2EEOptions(BaseKeyProvider().apply { setSharedKey(pass.key, 0) })))
        // Stored before connecting so it can be released if the selection changes meanwhile.
        room = r
        connectRoom(r, pass)
        // The collector runs on the room scope until cleanup cancels the job.
        events = scope.launch { connectEvents(r, cid) }
        // с «нажми и говори» микрофон открыт только пока держат кнопку
        val ptt = (settings(cid, ch)["ptt"] as? JsonPrimitive)?.booleanOrNull == true
        // Example: muted false and ptt false enables the mic; ptt true keeps it off until the
        // button is held; muted true keeps it off either way.
        applyMic(r, !muted && !ptt)
        // Picks up participants who were already in the room before we arrived.
        refresh(r)
        return true
    }

    /**
     * Every signal carries channel, club, op and our path; extra entries are put after these, so
     * an extra key with the same name overwrites a fixed field.
     */
    fun signal(to: String, cid: String, ch: String, op: String, extra: Map<String, JsonElement> = emptyMap()) {
        val data = buildJsonObject {
            put("gc", ch); put("club", cid); put("op", op)
            // телефон слушает комнату только через сервер
            put("путь", "sfu")
            extra.forEach { (k, v) -> put(k, v) }
        }
        // Dropped silently when the messenger or its signal channel is absent.
        app.messenger?.signals?.send(to, data)
    }

    /** Участники клуба, кроме нас. */
    fun members(cid: String): List<String> =
        app.messenger?.clubs?.club(cid)?.members?.map { it.pubkey }?.filter { it != me() } ?: emptyList()

    /** Кто сейчас в комнате, мы — тоже. */
    fun who(cid: String, ch: String): List<String> {
        // Besides answering, this may broadcast "who" to all other members at most once a minute
        // per club. Their "in" replies reach mark later, whose version bump triggers a fresh call.
        val now = System.currentTimeMillis()
        // раз в минуту спрашиваем участников клуба, кто где
        if (now - (asked[cid] ?: 0L) > 60_000L) {
            asked[cid] = now
            members(cid).forEach { signal(it, cid, ch, "who") }
        }
        // отметка живёт полторы минуты: находящиеся в комнате напоминают о себе раз в 30 секунд
        val others = marks[Where(cid, ch)]?.filter { now - it.value < 90_000L }?.keys ?: emptySet()
        // We are listed first only when current is this room; our own mark is filtered out so we
        // neither appear twice nor linger after leaving.
        return (if (current == Where(cid, ch)) listOf(me()) else emptyList()) + others.filter { it != me() }
    }

    /**
     * Removes the person from every room of this club before adding a fresh timestamp. So
     * on=false, used for "leave", clears them club-wide, not only from ch.
     */
    fun mark(cid: String, ch: String, who: String, on: Boolean) {
        // человек бывает только в одной комнате клуба
        marks.filterKeys { it.cid == cid }.values.forEach { it.remove(who) }
        if (on) marks.getOrPut(Where(cid, ch)) { HashMap() }[who] = System.currentTimeMillis()
        version++
    }

    /** Настройки голосового канала: ptt, limit, video, screens. */
    fun settings(cid: String, ch: String): JsonObject =
        app.messenger?.clubs?.club(cid)?.channels?.firstOrNull { str(it, "id") == ch }?.get("settings") as? JsonObject
            ?: JsonObject(emptyMap())

    /** Сколько человек пускает комната; 0 в настройках — без ограничения. */
    fun limit(cid: String, ch: String): Int =
        (settings(cid, ch)["limit"] as? JsonPrimitive)?.intOrNull?.takeIf { it > 0 } ?: Int.MAX_VALUE

    /**
     * Missing or non-integer gives 1; a 0 here makes firsts allow nobody.
     */
    private fun screens(cid: String, ch: String): Int =
        (settings(cid, ch)["screens"] as? JsonPrimitive)?.intOrNull ?: 1

    /**
     * Builds the rule text from the "video" setting; the camera-stop message appends it.
     */
    fun limitText(cid: String, ch: String): String = when (str(settings(cid, ch), "video")) {
        "none" -> "в этой комнате видео выключено."
        "admins" -> "показывают только админы, не больше ${screens(cid, ch)} сразу."
        else -> "показывать можно не больше ${screens(cid, ch)} сразу."
    }

    /** Кому можно показывать: первые начавшие, в пределах настроек комнаты. */
    fun firsts(cid: String, ch: String): List<String> {
        val club = app.messenger?.clubs?.club(cid)
        // "none" returns nobody at once. "admins" keeps only keys whose club role is owner or
        // admin, and an unknown club gives a null role, so nobody. Any other value, including a
        // missing one, allows everyone in shows.
        val allowed = when (str(settings(cid, ch), "video")) {
            "none" -> return emptyList()
            "admins" -> shows.keys.filter { club?.roleOf(it) in listOf("owner", "admin") }
            else -> shows.keys.toList()
        }
        // Example: shows ordered A, B, C with screens 2 gives A and B, so C is outside the allowed
        // list.
        return allowed.take(screens(cid, ch))
    }

    /**
     * The shortened key with an ellipsis is used only when clubs is absent; otherwise displayName
     * decides the name.
     */
    fun nameOf(cid: String, who: String): String =
        app.messenger?.clubs?.let { it.displayName(it.club(cid), who) } ?: (who.take(8) + "…")

    /** Название комнаты для показа. */
    fun roomName(cid: String, ch: String): String =
        app.messenger?.clubs?.club(cid)?.channels?.firstOrNull { str(it, "id") == ch }
            ?.let { str(it, "name") }?.ifEmpty { null } ?: "комната"

    /** Участник сервера комнат → его ключ (идентичность «pub» или «pub:устройство»). */
    fun owner(identity: String?): String = identity?.substringBefore(':') ?: ""

    /** Заглушён в клубе. */
    fun silenced(cid: String, who: String): Boolean {
        val clubs = app.messenger?.clubs ?: return false
        // Outside a club list nothing counts as muted; otherwise clubs.active judges the member's
        // mute entry, which may be null.
        return clubs.active(clubs.club(cid)?.mutes?.get(who))
    }

    /**
     * A new sink per subscribed audio track; the name only labels the log lines.
     */
    fun loudness(name: String): AudioTrackSink = RoomsLoudnessSink(name)

    /** Кого слышно — по участникам комнаты на сервере. */
    fun refresh(room: Room) {
        // Identities are reduced to owner keys and deduplicated, so several devices of one member
        // give one entry; participants without an identity are dropped.
        heard = room.remoteParticipants.values.map { owner(it.identity?.value) }.filter { it.isNotEmpty() }.distinct()
        version++
    }

    /** В комнате, но связаны напрямую — через сервер их не слышно. */
    fun unreachable(): List<String> {
        val here = current ?: return emptyList()
        // Only counted once fully in the room. A member qualifies when marked in our room, absent
        // from the server participants, and their last signal reported a path other than "sfu". A
        // blank path never qualifies.
        if (stage != "in") return emptyList()
        return who(here.cid, here.ch).filter {
            it != me() && it !in heard && paths[it].orEmpty().let { p -> p.isNotEmpty() && p != "sfu" }
        }
    }

    /** Чьи картинки показывать. */
    fun shown(): List<String> = shows.keys.toList()

    /**
     * Null when there is no room or the camera track is not published or not a video track.
     */
    fun localVideo(): VideoTrack? =
        room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack

    fun initRenderer(renderer: TextureViewRenderer) {
        // Does nothing without a room, so a renderer made outside a room is never initialised.
        room?.initVideoRenderer(renderer)
    }

    /** Нажми и говори. */
    fun talk(on: Boolean) {
        // State changes immediately, while the mic change runs in a coroutine; the hold gesture
        // calls this on press and on release.
        talking = on
        room?.let { r -> scope.launch { applyMic(r, on) } }
        version++
    }

    fun toggleMute() {
        muted = !muted
        // Enables the mic exactly when not muted; the strip shows this button only when push to
        // talk is off.
        room?.let { r -> scope.launch { applyMic(r, !muted) } }
        version++
    }

    fun toggleSpeaker() {
        speaker = !speaker
        // No version bump is needed, since speaker is Compose state itself.
        app.getSystemService(AudioManager::class.java)?.isSpeakerphoneOn = speaker
    }

    /** Позвать в комнату всех участников клуба, кого в ней нет. */
    fun ringAll() {
        val here = current ?: return
        // Calling who here may also trigger the minute-throttled "who" broadcast.
        val inside = who(here.cid, here.ch)
        // Every member not currently listed in the room gets a "ring", which in onSignalCoroutine
        // marks the sender in that room and may raise an invite.
        members(here.cid).filter { it !in inside }.forEach { signal(it, here.cid, here.ch, "ring") }
    }

    fun showCamera(on: Boolean) {
        // Requires both a live room and a current room; otherwise the camera and shows stay
        // unchanged.
        val r = room ?: return
        val w = current ?: return
        camera = on
        // shows is updated before the camera call so the tile appears at once; showCameraCoroutine
        // rolls this back if enabling fails.
        if (on) shows[me()] = "camera" else shows.remove(me())
        version++
        scope.launch { showCameraCoroutine(r, on, w) }
    }
}

/**
 * A 40 dp round control with three looks. A filled accent button gets a translucent accent fill, a
 * border and an accent icon. Any other filled button gets a solid fill with a background-coloured
 * icon. An unfilled button gets glass and a coloured icon.
 */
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
    // A click handler is attached only when onClick is given, so the hold-to-talk button gets its
    // input solely from the pointerInput in the passed modifier.
    val clickable = base.then(fill).let { if (onClick != null) it.clickable { onClick() } else it }
    Box(modifier = clickable, contentAlignment = Alignment.Center) {
        Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(19.dp), tint = tint)
    }
}

/**
 * Draws nothing when neither a room nor an invite is present, and the invite layout only while
 * outside a room. askMic wraps join so the microphone permission is settled before connecting.
 */
@Composable
fun RoomStrip(askMic: (() -> Unit) -> Unit) {
    val current = Rooms.current
    val invite = Rooms.invite
    if (current == null && invite == null) return
    Rooms.version  // recompose on every change
    val askCamera = rememberCameraAsk()
    // Whether the volume dialog is open; kept only for this composition.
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
            // Joining goes through askMic, so without the microphone permission the join runs only
            // after the user grants it.
            RoundButton(
                icon = LinaIcons.phone,
                label = "Войти",
                color = LinaColors.ok,
                filled = true,
                onClick = { askMic { Rooms.join(invite.cid, invite.ch) } },
            )
            // Declining clears the invite without telling the inviter.
            RoundButton(
                icon = LinaIcons.phoneOff,
                label = "Не сейчас",
                color = LinaColors.danger,
                filled = true,
                onClick = { Rooms.decline() },
            )
        } else if (current != null) {
            // Names come from the server participants, not from the signal marks that who uses.
            val names = Rooms.heard.map { Rooms.nameOf(current.cid, it) }
            // Members marked in this room whose last signal reported a direct path and who are not
            // heard through the server.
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
                // Example: stage "in", heard A, unreached B, push to talk on and not held gives
                // "вы, A · не слышно: B (подключены напрямую) · держите микрофон, чтобы говорить".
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
                    // Each press opens the microphone, and release or cancellation closes it.
                    // Because the key is Unit the handler is never restarted, and Rooms is
                    // read when the gesture fires.
                    modifier = Modifier.pointerInput(Unit, RoomStripPointerHandler),
                )
            } else {
                // Filled while muted, so the muted state is the highlighted one.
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
                // Filled while our camera is shown; turning it on asks for the permission first.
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
            // Offered only when someone is heard through the server, since the dialog lists
            // exactly those members.
            if (Rooms.heard.isNotEmpty()) {
                RoundButton(
                    LinaIcons.sliders,
                    "Громкость людей",
                    LinaColors.accent,
                    false,
                    onClick = { volumes = true },
                )
            }
            // Rings every club member not currently listed in the room.
            RoundButton(
                LinaIcons.phone,
                "Созвать",
                LinaColors.accent,
                false,
                onClick = { Rooms.ringAll() },
            )
            // Leaving signals all members and resets every room field.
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

    // The dialog lists heard members with display names and closes itself through the callback.
    if (volumes && current != null) {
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
    // Reading version here recomposes the grid when shows or videos change.
    Rooms.version  // new pictures, a new layout
    val current = Rooms.current ?: return
    val tracks = Rooms.shown()
    // Nothing is drawn when nobody shows. A key in shows without a matching track still gets a
    // black tile with its name.
    if (tracks.isEmpty()) return
    val mine = Lina.instance.me?.pub

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Example: three shows give a row of two tiles and a row of one; the lone tile's weight
        // makes it span the whole row.
        tracks.chunked(2).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile is keyed by member key, so its remembered renderer stays with the same
                // person when the order changes.
                row.forEach { pub ->
                    key(pub) {
                        // Our own tile uses the local camera track; anyone whose track has not
                        // arrived gets an empty black tile.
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
    // Kept as a raw state as well as a delegate so the release effect reads the latest renderer
    // when it disposes.
    val rendererState = remember { mutableStateOf<TextureViewRenderer?>(null) }
    var renderer by rendererState
    AndroidView(
        factory = { ctx ->
            TextureViewRenderer(ctx).also {
                Rooms.initRenderer(it)
                it.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                // Writing the state after the view is built re-keys the effect below, which then
                // attaches the track.
                renderer = it
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { it.setMirror(mirror) },
    )
    // Re-runs when the track changes or the renderer appears; before each re-run, the previous
    // result removes the renderer from the old track. On the first pass the renderer is still
    // null, so nothing is attached.
    DisposableEffect(track, renderer) {
        val r = renderer
        if (r != null) track.addRenderer(r)
        RoomVideoTrackDisposable(r, track)
    }
    // Keyed on Unit, so it runs once and releases the view only when this picture leaves
    // composition.
    DisposableEffect(Unit) {
        RoomVideoViewDisposable(rendererState)
    }
}

/**
 * A camera permission request: the action runs at once when the permission is
 * already granted, otherwise after the user allows it.
 */
@Composable
fun rememberCameraAsk(): (() -> Unit) -> Unit {
    val context = LocalContext.current
    // Holds one waiting action; a second request before the result arrives replaces the first.
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            pending?.invoke()
        } else {
            // On refusal the action is dropped and the message shows through lastError.
            Rooms.lastError = "Без доступа к камере показать себя не выйдет. Разрешить можно в настройках телефона."
        }
        pending = null
    }
    // Remembered per context and launcher, so the same function survives recompositions.
    return remember(context, launcher) {
        { action: () -> Unit ->
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.CAMERA,
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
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
    // Only channels whose kind is "voice" get a button; the strip disappears when there are none.
    val channels: List<JsonObject> = club.channels.filter {
        (it["kind"] as? JsonPrimitive)?.content == "voice"
    }
    if (channels.isEmpty()) return
    // Read so membership changes recompose the buttons.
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
            // Reading who here may also send the minute-throttled "who" broadcast for this club.
            val inside = Rooms.who(club.id, id)
            // Compares a fresh Where with current by value.
            val here = Rooms.current == Rooms.Where(club.id, id)

            // The room we are in has thicker glass and ignores clicks; other rooms join through
            // askMic.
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
                // Example: five inside shows the first three names, with "вы" for us, then " и ещё
                // 2"; an empty room shows only the name.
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
 * [refused] tells of a refusal; without it the refusal speaks of the room.
 */
@Composable
fun rememberMicAsk(refused: (() -> Unit)? = null): (() -> Unit) -> Unit {
    val context = LocalContext.current
    // Holds one waiting action; a newer request replaces an older one still waiting for its
    // result.
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            pending?.invoke()
        } else if (refused != null) {
            refused()
        } else {
            Rooms.lastError = "Без доступа к микрофону в комнату не войти. Разрешить можно в настройках телефона."
        }
        pending = null
    }
    // Remembered per context and launcher, so callers receive a stable function.
    return remember(context, launcher) {
        { action: () -> Unit ->
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.RECORD_AUDIO,
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                action()
            } else {
                pending = action
                launcher.launch(android.Manifest.permission.RECORD_AUDIO)
            }
        }
    }
}

/**
 * Turns any exception from connect into false with lastError set, so both failures below are
 * handled the same way.
 */
internal suspend fun joinRoom(cid: String, ch: String) {
    val state = try {
        Rooms.connect(cid, ch)
    } catch (e: Exception) {
        Rooms.log("не вошёл: ${e.message}")
        Rooms.lastError = e.message ?: "Не удалось войти в комнату."
        false
    }
    // Пока шло соединение, комнату могли сменить.
    if (Rooms.current != Rooms.Where(cid, ch)) {
        // If the selection changed while connecting, this disconnects and releases whatever room
        // is stored and clears the field, without touching current, stage or signals.
        Rooms.room?.disconnect()
        Rooms.room?.release()
        Rooms.room = null
        return
    }
    // A failed connect with an unchanged selection resets everything, including current, so the
    // strip disappears.
    if (!state) { Rooms.cleanup(); return }

    // From here the camera button shows and unreachable starts counting.
    Rooms.stage = "in"
    // Участникам канала — сигнал о входе.
    Rooms.members(cid).forEach { Rooms.signal(it, cid, ch, "join") }
    // Any older loop is cancelled first so only one reminder loop runs.
    Rooms.reminder?.cancel()
    Rooms.reminder = Rooms.scope.launch { reminderLoop() }
    Direct.micService(true)
    Rooms.version++
}

// Каждые 30 секунд напоминает участникам канала, что мы в комнате.
internal suspend fun reminderLoop() {
    // Runs until cleanup or a new join cancels it. It skips sending when we are outside a room.
    // With a 30-second period and 90-second marks, two missed reminders still keep us listed.
    while (true) {
        delay(30_000)
        Rooms.current?.let { here ->
            Rooms.members(here.cid).forEach { Rooms.signal(it, here.cid, here.ch, "in") }
        }
    }
}

/**
 * Null when the messenger or its clubs are absent, which connect treats as a failed join.
 */
internal suspend fun connectPass(cid: String, ch: String): Clubs.RoomPass? =
    Rooms.app.messenger?.clubs?.roomPass(cid, ch)

internal suspend fun connectRoom(room: Room, pass: Clubs.RoomPass) {
    room.connect(pass.url, pass.token)
}

internal suspend fun connectEvents(room: Room, cid: String) {
    // Suspends while collecting room events until the job is cancelled.
    room.events.events.collect(RoomsConnectEventCollector(room = room, cid = cid))
}

/**
 * Turns LiveKit room events into Rooms state for one room and its club; the room it holds is also
 * used to recognise stale disconnects.
 */
internal class RoomsConnectEventCollector(
    private val room: Room,
    private val cid: String,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
            when (value) {
                is RoomEvent.TrackSubscribed -> {
                    // Identities of the form "pub:device" reduce to the pub, so all tracks of one
                    // member share one entry.
                    val who = Rooms.owner(value.participant.identity?.value)
                    (value.track as? VideoTrack)?.let {
                        Rooms.videos = Rooms.videos + (who to it)
                        // putIfAbsent keeps a kind already set by a "video" signal and keeps the
                        // member's original place in the show order.
                        Rooms.shows.putIfAbsent(who, "camera")
                        Rooms.version++
                    }
                    (value.track as? RemoteAudioTrack)?.let {
                        Rooms.audio[who] = it
                        // A new track starts at zero volume when its owner is muted in this club,
                        // otherwise at the member's saved level.
                        it.setVolume(if (Rooms.silenced(cid, who)) 0.0 else Volumes.current(who))
                        it.addSink(Rooms.loudness(Rooms.nameOf(cid, who)))
                    }
                    // Refreshed for every subscription, not only video, so heard stays in step
                    // with the tracks.
                    Rooms.refresh(room)
                }
                is RoomEvent.TrackUnsubscribed -> {
                    if (value.track is VideoTrack) {
                        // Only video unsubscriptions touch videos and shows; audio unsubscriptions
                        // just refresh heard.
                        val who = Rooms.owner(value.participant.identity?.value)
                        Rooms.videos = Rooms.videos - who
                        Rooms.shows.remove(who)
                        Rooms.version++
                    }
                    Rooms.refresh(room)
                }
                is RoomEvent.ParticipantConnected,
                is RoomEvent.ParticipantDisconnected -> Rooms.refresh(room)
                is RoomEvent.TrackE2EEStateEvent -> Rooms.log(
                    "шифрование ${value.participant.identity?.value?.take(8)}: ${value.state}",
                )
                is RoomEvent.Disconnected -> if (Rooms.room === room && Rooms.current != null) {
                    // Reacts only when this room is still the current one, so the disconnect of a
                    // room already replaced or cleaned up is ignored. leave then signals everyone
                    // and resets.
                    Rooms.lastError = "Связь с сервером голосовых комнат пропала."
                    Rooms.leave()
                }
                else -> Unit
            }
        }
}

/**
 * Failures are only logged; talking and muted keep whatever value the caller set.
 */
internal suspend fun applyMic(room: io.livekit.android.room.Room, on: Boolean) {
    try { room.localParticipant.setMicrophoneEnabled(on) }
    catch (e: Exception) { Rooms.log("микрофон: ${e.message}") }
}

// Включить или выключить камеру.
suspend fun Rooms.showCameraCoroutine(room: Room, on: Boolean, w: Rooms.Where) {
        // On success, the bump redraws our tile now that the local track exists.
        try {
            room.localParticipant.setCameraEnabled(on)
            version++
        } catch (e: Exception) {
            log("камера: ${e.message}")
            // Failure rolls back the optimistic state set in showCamera.
            camera = false
            shows.remove(me())
            lastError = "Камера не включилась."
        }
        // Сообщить всем участникам клуба, включено ли видео (после сбоя — выключено).
        for (id in members(w.cid))
            // camera is read after the try, so after a failure members are told video is off.
            signal(id, w.cid, w.ch, "video", if (camera) mapOf(
                "on" to JsonPrimitive(true), "вид" to JsonPrimitive("camera")
            ) else mapOf("on" to JsonPrimitive(false)))
    }

suspend fun Rooms.onSignalCoroutine(data: JsonObject, from: String) {
            // Fields missing from the signal become "" through str.
            val op = str(data, "op")
            val gc = str(data, "gc")
            val club = str(data, "club")
            // канал, в котором мы сейчас, если это тот же клуб
            val ch = current?.takeIf { it.cid == club }?.ch
            // True only when the signal names the channel we are in within the same club.
            val onHere = ch != null && ch == gc
            if (onHere && str(data, "путь").isNotEmpty()) {
                // Paths are recorded only for signals about our own room; empty paths are ignored.
                paths[from] = str(data, "путь")
                version++
            }
            when (op) {
                "ring" -> {
                    // A ring marks the sender in that room. An invite appears only when we are in
                    // no room and no call is active; otherwise the ring is just a mark.
                    mark(club, gc, from, true)
                    if (current == null && Calls.current == null) {
                        invite = Rooms.Invite(club, gc, from)
                        Calls.ring(app)
                        inviteTimeout?.cancel()
                        // A new ring restarts the 45-second timer, replacing the previous invite.
                        inviteTimeout = scope.launch {
                            delay(45_000)   // без ответа за 45 секунд — отклонить
                            decline()
                        }
                    }
                }
                "in", "here", "join" -> {
                    // These ops only refresh the sender's mark, which also moves them out of any
                    // other room of the club.
                    mark(club, gc, from, true)
                    // Only for a join into our room, we answer with the room's state. The joiner
                    // is already marked, so who counts them. Example: limit 2 with us and the
                    // joiner gives 2, not above 2, so "here"; a third member gives 3 and gets
                    // "full".
                    if (onHere && op == "join") {
                        // Лимит считаем по числу участников.
                        if (who(club, gc).size > limit(club, gc)) signal(from, club, gc, "full")
                        else signal(from, club, gc, "here")
                    }
                }
                "full" -> if (onHere) { leave(); lastError = "В комнате больше нет мест." }
                "sdp" -> if (onHere) log(
                    "прямая связь от ${from.take(8)} — телефон слушает только через сервер"
                )
                "who" -> ch?.let { signal(from, club, it, "in") }
                "leave" -> {
                    // Clears the sender's mark club-wide.
                    mark(club, gc, from, false)
                    // Their tile goes only if they left our room.
                    if (onHere && shows.remove(from) != null) version++
                }
                "video" -> if (onHere) {
                    // Only an "on" value that is literally true counts as showing; anything else
                    // removes the sender.
                    val moving = (data["on"] as? JsonPrimitive)?.booleanOrNull == true
                    if (moving) {
                        // Any kind other than "screen" is stored as "camera".
                        shows[from] = if (str(data, "вид") == "screen") "screen" else "camera"
                        // Если мы не среди тех, кому можно показывать, своя камера выключается.
                        if (camera && me() !in firsts(club, gc)) {
                            // Our entry is behind the sender's in show order, so when slots are
                            // full we lose ours and stop the camera, which also tells members we
                            // stopped.
                            showCamera(false)
                            lastError = "Одновременно с вами показывать начинает ${nameOf(club, from)} " +
                                "— ${limitText(club, gc)}"
                        }
                    } else shows.remove(from)
                    // Bumped for both start and stop so the grid redraws.
                    version++
                }
            }
    }

/**
 * Раз в 5 секунд пишет в лог среднеквадратичный уровень входящего звука.
 */
internal class RoomsLoudnessSink(private val who: String) : AudioTrackSink {
    /**
     * Running sum of squared normalised samples and their count since the last log line.
     */
    var sum = 0.0
    var n = 0L
    /**
     * Start of the current five-second window.
     */
    var at = System.currentTimeMillis()

    override fun onData(
        audioData: ByteBuffer, bitsPerSample: Int, sampleRate: Int,
        numberOfChannels: Int, numberOfFrames: Int, captureTimestampNs: Long,
    ) {
        // Only 16-bit PCM is measured; other formats are ignored.
        if (bitsPerSample != 16) return
        // duplicate leaves the position of the caller's buffer untouched; samples are read as
        // little-endian 16-bit values.
        val buf = audioData.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Each sample is scaled to roughly [-1, 1) by dividing by 32768, then squared into the
        // sum.
        while (buf.hasRemaining()) { val v = buf.get() / 32768.0; sum += v * v; n++ }
        // Example: constant samples of 16384 give 0.5 each, so after five seconds the log shows
        // 0.5000; then the window resets.
        if (System.currentTimeMillis() - at > 5000) {
            Rooms.log("звук от $who: ${"%.4f".format(if (n > 0) sqrt(sum / n) else 0.0)}")
            sum = 0.0; n = 0; at = System.currentTimeMillis()
        }
    }
}

/** Жест удержания микрофона: пока палец прижат, включена речь. */
internal val RoomStripPointerHandler = PointerInputEventHandler { awaitEachGesture {
    // awaitEachGesture repeats for every new press for as long as the handler is attached.
    awaitFirstDown()
    Rooms.talk(true)
    // Returns on lift or on cancellation, so the microphone closes either way.
    waitForUpOrCancellation()
    Rooms.talk(false)
} }

/**
 * Removes the renderer from the track it was added to; when there was no renderer, disposal does
 * nothing.
 */
internal fun RoomVideoTrackDisposable(view: TextureViewRenderer?, track: VideoTrack) = object : DisposableEffectResult {
    override fun dispose() {
        // Removal errors are ignored so disposal never throws.
        if (view != null) try { track.removeRenderer(view) } catch (_: Exception) { }
    }
}

internal fun RoomVideoViewDisposable(state: MutableState<TextureViewRenderer?>) = object : DisposableEffectResult {
    override fun dispose() {
        // Releases whichever renderer the state holds at disposal time; null when the view was
        // never built.
        state.value?.release()
    }
}
