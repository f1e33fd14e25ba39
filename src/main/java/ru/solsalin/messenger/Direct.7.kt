package ru.solsalin.messenger

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import livekit.org.webrtc.DataChannel
import ru.solsalin.protocol.Clubs
import ru.solsalin.protocol.Message
import ru.solsalin.protocol.row

object Direct {
    private lateinit var app: Lina

    class Link(private val peer: String) {
        @Volatile
        private var channel: DataChannel? = null

        private var incoming: Incoming? = null
        private var assetOffer: JsonObject? = null
        private var assetIn: java.io.ByteArrayOutputStream? = null
        private var pendingVersion = 0

        /** Манифест собеседника: его имя сохраняем, а недостающую картинку докачиваем. */
        private fun onManifest(m: JsonObject, dc: DataChannel) {
            val db = app.db ?: return
            // Our own manifest is ignored.
            if (peer == app.me?.pub) return
            val friend = db.friend(peer) ?: return
            // Пустое имя не означает удаления.
            m.str("display_name").takeIf { it.isNotBlank() && it != friend.displayName }?.let { n ->
                db.saveFriend(friend.copy(displayName = n.take(64)))
                app.post("friend.profile", mapOf("pubkey" to peer))
            }
            // A missing or non-integer version counts as 0.
            val version = m["version"]?.jsonPrimitive?.intOrNull ?: 0
            val offered = m["avatar"] as? JsonObject
            when {
                // If no avatar is offered, the stored copy is dropped and the version is still
                // marked as synced.
                offered == null -> {
                    Avatars.dropFriend(peer)
                    Avatars.markSynced(peer, version)
                }
                // When the hash matches, nothing is downloaded and only the version is recorded.
                offered.str("sha256") == Avatars.friendSha(peer) ->
                    Avatars.markSynced(peer, version)
                else -> {
                    // Kept so that finishAsset can mark this version once the bytes arrive.
                    pendingVersion = version
                    dc.sendText(buildJsonObject {
                        put("op", JsonPrimitive("asset-request"))
                        put("kind", JsonPrimitive("avatar"))
                    })
                }
            }
        }

        private fun sendAvatar(dc: DataChannel) {
            val bytes = Avatars.ownBytes() ?: return
            dc.sendText(buildJsonObject {
                put("op", JsonPrimitive("asset-offer"))
                put("kind", JsonPrimitive("avatar"))
                put("sha256", JsonPrimitive(Avatars.sha256(bytes)))
                put("size", JsonPrimitive(bytes.size))
                put("suffix", JsonPrimitive(""))
            })
            var offset = 0
            // Sends 64 KiB binary pieces between the offer and the end marker. For example, 150000
            // bytes go out as 65536, 65536 and 18928.
            val part = 65536
            while (offset < bytes.size) {
                val to = minOf(offset + part, bytes.size)
                dc.send(DataChannel.Buffer(ByteBuffer.wrap(bytes.copyOfRange(offset, to)), true))
                offset = to
            }
            dc.sendText(buildJsonObject { put("op", JsonPrimitive("asset-end")) })
        }

        private fun finishAsset() {
            val meta = assetOffer
            val buf = assetIn?.toByteArray()
            // The offer state is cleared before any checks, so a rejected transfer never leaks
            // into the next one.
            assetOffer = null
            assetIn = null
            if (meta == null || buf == null) return
            val declared = meta.str("size").toIntOrNull()
            val digest = meta.str("sha256")
            // The avatar is accepted only when its length equals the declared size, it is at most
            // 512 KiB (524288 bytes), and its hash matches.
            if (declared == null || buf.size != declared || buf.size > 524288 ||
                Avatars.sha256(buf) != digest
            ) { log("аватарка друга не сошлась"); return }
            Avatars.saveFriend(peer, buf)
            // pendingVersion is the manifest version recorded when the avatar was requested.
            Avatars.markSynced(peer, pendingVersion)
            app.post("friend.profile", mapOf("pubkey" to peer))
            // The avatar is already saved locally, so a failed sync is only logged.
            try {
                app.messenger?.sync(
                    "friend_avatar",
                    mapOf(
                        "peer" to peer,
                        "avatar" to android.util.Base64.encodeToString(
                            buf, android.util.Base64.NO_WRAP
                        ),
                        "version" to pendingVersion
                    )
                )
            } catch (e: Exception) {
                log("копия аватарки друга не ушла: ${e.message}")
            }
        }

        /** Попросить у собеседника его профиль. */
        fun requestProfile() {
            // Opening the channel or sending may fail; the error is only logged.
            try {
                val dc = openChannel()
                dc.sendText(buildJsonObject { put("op", JsonPrimitive("profile-request")) })
            } catch (e: Exception) {
                log("профиль не спросился: ${e.message}")
            }
        }

        /** Начать приём вложения, предложенного собеседником. */
        fun beginReceive(o: JsonObject, dc: DataChannel) {
            // Failures are thrown to the caller rather than logged here.
            val db = app.db ?: error("база закрыта")
            val name = Clubs.safeFileName(o.str("name").ifEmpty { "файл" })
            val size = o["size"]?.jsonPrimitive?.longOrNull ?: 0L
            // A missing, non-numeric or zero size is rejected.
            if (size <= 0) error("пустой файл")
            val mime = o.str("mime").take(100)
            // The voice flag is honoured only up to 10 MiB. Larger files are classified by mime
            // instead.
            val voiceNote = (o["voice"] as? JsonPrimitive)?.booleanOrNull == true &&
                    size <= 10L * 1024 * 1024
            val kind = if (voiceNote) "voice" else Clubs.kindOf(mime)
            // Запрошенное, голосовое, своё и небольшая картинка принимаются сразу;
            // остальное только записывается как предложенное.
            val requested = (o["requested"] as? JsonPrimitive)?.booleanOrNull == true
            val visible = requested || voiceNote || peer == app.me?.pub ||
                    (kind == "image" && size <= 20L * 1024 * 1024)
            val extra: MutableMap<String, Any> = mutableMapOf("file" to name, "size" to size)
            if (voiceNote) extra["duration"] = o["duration"]?.jsonPrimitive?.intOrNull ?: 0
            o["batch"]?.jsonPrimitive?.takeIf { it.isString }?.content
                ?.let { extra["batch"] = it }
            val ownRow = if (requested) {
                db.sql.row(
                    "SELECT id, message_id FROM files WHERE peer=? AND direction='in' AND remote_id=?",
                    peer,
                    o.str("id")
                )
            } else null
            // The file is not shown yet: the message and an 'offered' row with an empty path and
            // zero received are stored, the sender is told to defer, and no stream is opened.
            if (ownRow == null && !visible) {
                val id = newId(); val at = now()
                db.addMessage(
                    Message(
                        id,
                        peer,
                        "in",
                        kind,
                        "",
                        at,
                        "delivered",
                        extras = JsonObject(extra.mapValues { jsonOf(it.value) })
                    )
                )
                val fid = newId()
                db.sql.exec(
                    "INSERT INTO files (id, message_id, peer, direction, name, mime, size, sha256, path, received, state, created_at, remote_id)" +
                            " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    fid,
                    id,
                    peer,
                    "in",
                    name,
                    mime,
                    size,
                    o.str("sha256"),
                    "",
                    0,
                    "offered",
                    now(),
                    o.str("id")
                )
                dc.sendText(buildJsonObject { put("op", JsonPrimitive("file-defer")) })
                app.post(
                    "message.received",
                    mapOf("pubkey" to peer, "id" to id, "text" to name, "kind" to kind)
                )
                return
            }
            // When there is no requested match, the newest unfinished row with the same hash is
            // reused. A re-offered file then continues into the same part file.
            val byAsset = if (ownRow == null && o.str("sha256").isNotEmpty())
                db.sql.row(
                    "SELECT id, message_id FROM files WHERE peer=? AND direction='in' AND sha256=? AND state IN ('receiving','paused') ORDER BY created_at DESC",
                    peer,
                    o.str("sha256")
                )
            else null
            val existing = ownRow ?: byAsset
            val messageId = existing?.get("message_id")?.toString() ?: run {
                val id = newId(); val at = now()
                db.addMessage(
                    Message(
                        id,
                        peer,
                        "in",
                        kind,
                        "",
                        at,
                        "delivered",
                        extras = JsonObject(extra.mapValues { jsonOf(it.value) })
                    )
                )
                id
            }
            val fid = existing?.get("id")?.toString() ?: run {
                val id = newId()
                db.sql.exec(
                    "INSERT INTO files (id, message_id, peer, direction, name, mime, size, sha256, path, received, state, created_at, remote_id)" +
                            " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    id,
                    messageId,
                    peer,
                    "in",
                    name,
                    mime,
                    size,
                    o.str("sha256"),
                    "",
                    0,
                    "receiving",
                    now(),
                    o.str("id")
                )
                id
            }
            // A reused row may be 'paused', so it is always reset to 'receiving' here.
            db.sql.exec("UPDATE files SET state='receiving' WHERE id=?", fid)
            val dir = Attachments.downloads(app as Context).apply { mkdirs() }
            val part = File(dir, ".$fid.part")
            // A part file longer than the declared size cannot belong to this offer, so the
            // transfer restarts from zero and the stream below overwrites instead of appending.
            val from = if (part.exists() && part.length() <= size) part.length() else 0L
            // Requires 1 GiB to stay free after the remaining bytes land. For example, size 3 GiB
            // with 1 GiB already in the part file needs at least 3 GiB usable. On failure the row
            // is left 'paused' before the error is thrown.
            if (dir.usableSpace - (size - from) < 1024L * 1024 * 1024) {
                db.sql.exec("UPDATE files SET state='paused' WHERE id=?", fid)
                error(
                    "на телефоне мало места: нужно ${
                        gb(size - from)
                    }, свободно ${gb(dir.usableSpace)}"
                )
            }
            incoming = Incoming(
                fid,
                messageId,
                part,
                java.io.FileOutputStream(part, from > 0),
                size,
                o.str("sha256"),
                name
            ).also { it.received = from }
            if (from > 0) log("продолжаю «$name» с байта $from")
            // Tells the sender the byte offset this side already holds.
            dc.sendText(buildJsonObject {
                put("op", JsonPrimitive("file-accept"))
                put("from", JsonPrimitive(from))
            })
            app.post(
                "message.received",
                mapOf("pubkey" to peer, "id" to messageId, "text" to name, "kind" to kind)
            )
        }
    }
}
