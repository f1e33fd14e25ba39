package ru.solsalin.protocol

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.NoSuchAlgorithmException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

class Clubs internal constructor(
    private val sql: Sql, private val m: Messenger, private val na: Sodium,
) {

    @Volatile
    private var downloads: (() -> File?)? = null

    /** Сохраняет кусок файла; когда пришли все куски, собирает их по порядку и чистит таблицу. */
    private fun storeFileChunk(
        clubs: Clubs,
        mid: String,
        n: Int,
        data: ByteArray,
        parts: Int,
        size: Long,
    ): ByteArray? {
        // Once the message row exists, the file is already assembled, so late or repeated chunks
        // are ignored.
        if (row(clubs.sql, "SELECT 1 x FROM messages WHERE id=?", mid) != null) return null
        // Bounds checks: size is 1 byte to 5 MiB (5_242_880 = 5 × 1024 × 1024), parts cannot
        // exceed size, and n must be in 0..parts-1. Any out-of-range chunk is dropped without
        // being stored.
        if (size !in 1L..5_242_880L || parts < 1 || parts > size || n !in 0 until parts) return null
        clubs.sql.exec(
            "INSERT OR IGNORE INTO club_file_parts (mid, n, data, got_at) VALUES (?,?,?,?)",
            mid, n, data, clubs.now(),
        )
        val c = row(clubs.sql, "SELECT COUNT(*) c FROM club_file_parts WHERE mid=?", mid)!!
        // Assembly starts only when the stored chunk count reaches the parts value carried by this
        // chunk.
        if (l(c, "c") < parts) return null

        // The toInt() cannot overflow because size is at most 5 MiB.
        val out = ByteArrayOutputStream(size.toInt())
        for (r in clubs.sql.rows("SELECT data FROM club_file_parts WHERE mid=? ORDER BY n", mid)) {
            val piece = r["data"] as ByteArray
            // If the chunks add up to more than the declared size, all chunks for this mid are
            // discarded.
            if (out.size().toLong() + piece.size > size) {
                clubs.sql.exec("DELETE FROM club_file_parts WHERE mid=?", mid)
                return null
            }
            out.write(piece)
        }
        clubs.sql.exec("DELETE FROM club_file_parts WHERE mid=?", mid)
        return out.toByteArray()
    }

    private fun addFileRow(mid: String, conv: String, direction: String, path: File,
                           mime: String, size: Long, sha: String) {
        sql.exec(
            "INSERT OR REPLACE INTO files (id, message_id, peer, direction, name, mime, size, " +
                "sha256, path, received, state, created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
            newId(), mid, conv, direction, path.name, mime, size, sha, path.absolutePath,
            size, "done", now(),
        )
    }

    fun filePath(mid: String): File? {
        val r = row(sql, "SELECT path FROM files WHERE message_id=? AND state='done'", mid)
            ?: return null
        // An empty path counts as no file. A recorded path whose file no longer exists also
        // returns null.
        val p = s(r, "path")?.takeIf { it.isNotEmpty() } ?: return null
        val f = File(p)
        return if (f.exists()) f else null
    }

    /** Отправляет файл в канал клуба кусками; возвращает id сообщения. */
    @Throws(NoSuchAlgorithmException::class, ProtocolException::class)
    fun sendFile(
        peer: String, bytes: ByteArray, name: String, mime: String,
        kind: String = kindOf(mime), extraMeta: Map<String, Any?> = emptyMap(),
    ): String {
        // A peer of the form "club.channel" is split at the first dot. Without a dot, the whole
        // string is the club id and the channel is empty.
        val cp = peer.substringBefore(".")
        val ch = if (peer.contains(".")) peer.substringAfter(".") else ""
        val c = club(cp) ?: throw ProtocolException("такого клуба нет")
        if (c.state != "member")
            throw ProtocolException("Писать в этот клуб нельзя: вы не в нём.")
        if (active(c.mutes[getMe().pub]))
            throw ProtocolException("Вам запретили писать в этот клуб.")
        // Канал берётся, только если он текстовый.
        val chId = if (c.channels.any { it.str("id") == ch && it.str("kind") == "text" }) ch else ""
        if (readonly(c, chId) && !isAdmin(c, getMe().pub))
            throw ProtocolException("В этот канал пишут только админы.")
        if (bytes.isEmpty()) throw ProtocolException("Пустой файл.")
        if (bytes.size > 5_242_880L)
            throw ProtocolException("В клуб — до 5 МБ. Большое отправьте лично с компьютера.")
        val mid = newId()
        val sha = sha256Hex(bytes)
        // Recipients exclude self and away members. With nobody to send to, the message is stored
        // as "sent" right away.
        val to = c.members.filter { m -> m.pubkey != getMe().pub && !m.away }.map { it.pubkey }
        val conv = conversation(cp, chId)
        val file = safeFileName(name)
        val dir = downloads?.invoke()
        // A local copy is written only when a downloads provider is set and returns a directory.
        val saved = dir?.let { uniqueFile(it, file).also { f -> f.writeBytes(bytes) } }
        val meta = extraMeta + mapOf("file" to file, "size" to bytes.size.toLong())
        m.db.addMessage(Message(
            id = mid, peer = conv, direction = "out", kind = kind, text = "",
            timestamp = now(), state = if (to.isEmpty()) "sent" else "queued",
            meta = JsonObject(meta.mapValues { (_, v) -> v.toJson() }),
        ))
        if (saved != null) addFileRow(mid, conv, "out", saved, mime, bytes.size.toLong(), sha)

        // Куски по 112 КБ.
        val chunk = 114_688L
        // Ceiling division. For example, 200_000 bytes gives 2 parts (114_688 + 85_312), and
        // 5_242_880 bytes gives 46 parts.
        val parts = ((bytes.size + chunk - 1) / chunk).toInt()
        val base = mapOf(
            "club_id" to cp, "channel" to chId, "file_name" to file, "mime" to mime,
            "вид" to kind, "meta" to meta, "batch" to extraMeta["batch"],
            "size" to bytes.size, "sha256" to sha, "parts" to parts,
        ) + aboutMe()
        for (n in 0 until parts) {
            // Only the last piece can be shorter than chunk.
            val piece = bytes.copyOfRange((n * chunk).toInt(), minOf(bytes.size, ((n + 1) * chunk).toInt()))
            toClub(c, to, conv, "club_file", base + mapOf("n" to n, "data" to B64.std(piece)),
                mid = mid, entry = "$mid.$n")
        }
        return mid
    }

    /** Байты, которые подписывает автор сообщения клуба; локальные поля meta в подпись не входят. */
    fun signedText(
        cid: String, ch: String, mid: String, ts: Double, text: String, kind: String,
        replyTo: String?, meta: Map<String, JsonElement>,
    ): ByteArray {
        // Sender and receiver must build this list identically, because field order and
        // normalisation are part of the signed bytes. An empty replyTo becomes null, and
        // LOCAL_FIELDS keys are dropped.
        return PyJson.dumps(
            listOf(
                "lina.club.msg.v1", cid, ch, mid, ts, text, kind,
                replyTo?.ifEmpty { null },
                meta.filterKeys { it !in LOCAL_FIELDS },
            )
        ).toByteArray(Charsets.UTF_8)
    }

    /** Подпись сообщения, если она верна для автора, иначе пустая строка. */
    private fun validSignature(
        author: String, cid: String, ch: String, body: JsonObject,
        meta: Map<String, JsonElement>,
    ): String {
        val sig = body.str("sig")
        val ts = body["ts"]?.jsonPrimitive?.doubleOrNull
        if (sig.isEmpty() || ts == null) return ""
        // Any decoding or verification exception counts as an invalid signature.
        val ok = try {
            na.verify(
                B64.fromStd(sig),
                signedText(
                    cid, ch, body.str("id"), ts, body.str("text"), body.str("вид", "text"),
                    body.str("reply_to").ifEmpty { null }, meta,
                ),
                B64.fromUrl(author),
            )
        } catch (e: Exception) {
            false
        }
        return if (ok) sig else ""
    }

    fun accept(cid: String) {
        val c = club(cid) ?: throw ProtocolException("приглашения в этот клуб нет")
        if (c.state != "invited") throw ProtocolException("приглашения в этот клуб нет")
        sql.exec("UPDATE clubs SET state='member', updated_at=? WHERE id=?", now(), cid)
        val about = aboutMe()
        rename(cid, getMe().pub, about["name"]!!, about["nickname"]!!)
        for (member in c.members.filter { it.pubkey != getMe().pub })
            m.sendPersonal(
                member.pubkey, "club_join",
                mapOf("club_id" to cid, "invited_by" to c.invitedBy) + about,
            )
        sendFace(c.members.map { it.pubkey }, true)
        system(cid, "Вы вступили в клуб")
        toOwnDevices(cid)
        m.notify("club.changed", mapOf("club_id" to cid))
    }

    private fun hex(n: Int): String =
        na.random(n).joinToString("") { "%02x".format(it) }

    /** Запись участника: pubkey, роль, имя, ник. */
    private fun member(pub: String, role: String): JsonObject {
        val f = m.db.friend(pub)
        val named = sql.rows(
            "SELECT name, nickname FROM club_names WHERE pubkey=?", pub
        ).firstOrNull()

        return buildJsonObject {
            put("pubkey", JsonPrimitive(pub))
            put("role", JsonPrimitive(role))
            // A non-empty friend name wins over the stored club name. Otherwise the result is "".
            put("name", JsonPrimitive(
                f?.displayName?.takeIf { it.isNotEmpty() } ?: named?.get("name") as? String ?: ""))
            put("nickname", JsonPrimitive(
                f?.nickname?.takeIf { it.isNotEmpty() } ?: named?.get("nickname") as? String ?: ""))
        }
    }

    @Throws(ProtocolException::class)
    private fun needAdmin(cid: String): Club {
        val c = club(cid) ?: throw ProtocolException("Такого клуба нет.")
        if (c.state != "member") throw ProtocolException("Вы не в этом клубе.")
        if (c.roleOf(getMe().pub) !in listOf("owner", "admin"))
            throw ProtocolException("Это может только хозяин или админ клуба.")
        return c
    }

    /** Владелец может трогать любого, кроме себя; админ — только рядовых участников. */
    fun canTouch(c: Club, pubkey: String): Boolean {
        // Nobody can act on themselves or on the owner.
        if (pubkey == getMe().pub || pubkey == c.owner) return false
        if (getMe().pub == c.owner) return true
        // A member with no role is treated as a plain member.
        return c.roleOf(getMe().pub) == "admin" && c.roleOf(pubkey).ifEmpty { "member" } == "member"
    }
}
