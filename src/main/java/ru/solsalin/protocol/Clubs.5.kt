package ru.solsalin.protocol

import java.io.File
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Клубы. Клуб — групповой чат. Эта часть — приём: заход и уход
 * участников, конверты club_skey / club_msg / club_file, которые
 * разворачиваются SenderKey-механикой из [SenderKeys].
 */
class Clubs(
    private val messenger: Messenger,
    private val sql: Sql,
    private val keys: SenderKeys,
    private val askedKey: HashMap<Pair<String, String>, Double>,
) {

    /** Папка загрузок; пока не задана, файлы клуба не сохраняются. */
    @Volatile
    var downloads: (() -> File?)? = null

    private fun joined(from: String, body: JsonObject) {
        val clubId = str(body, "club_id")
        val club = club(clubId) ?: return
        if (club.members.none { it.pubkey == from }) return
        // Senders whose ban is active are ignored.
        if (active(club.bans[from])) return
        rename(clubId, from, str(body, "name"),
            str(body, "nickname"))
        // The club is read again so that the name set just above is used.
        val who = displayName(club(clubId), from)
        system(clubId, "$who теперь в клубе",
            body["ts"]?.jsonPrimitive?.doubleOrNull)
        messenger.notify("club.changed",
            mapOf("club_id" to clubId))
    }

    /** Участник покинул клуб; владелец так уйти не может. */
    private fun left(from: String, body: JsonObject) {
        val clubId = str(body, "club_id")
        val club = club(clubId) ?: return
        if (from == club.owner) return
        if (club.members.none { it.pubkey == from }) return
        // The name is looked up before the member row is deleted.
        val who = displayName(club, from)
        sql.exec("DELETE FROM club_members WHERE club=? AND pubkey=?",
            clubId, from)
        keys.forgetPerson(clubId, from)
        system(clubId, "$who покидает клуб",
            body["ts"]?.jsonPrimitive?.doubleOrNull)
        messenger.notify("club.changed",
            mapOf("club_id" to clubId))
    }

    // === приватный чат клуба: SenderKey-механика ===

    private fun keyArrived(from: String, body: JsonObject) {
        val clubId = str(body, "club_id")
        val club = club(clubId) ?: return
        if (club.state !in listOf("member", "invited")) return
        if (club.members.none { it.pubkey == from }) return
        if (!keys.acceptKey(clubId, from, body)) return
        // пришёл ключ – расшифровываем конверты, что ждали его
        for ((blobId, env) in keys.postponed(clubId, from)) {
            val inner = try {
                keys.open(from, env)
            } catch (_: SenderKeys.NoKey) {
                continue
            } catch (_: ProtocolException) {
                // An envelope that fails to open for any other reason is discarded.
                keys.dropPostponed(blobId)
                continue
            }
            keys.dropPostponed(blobId)
            // Only club_msg is replayed from postponed envelopes; club_file is not.
            if (str(inner, "type") == "club_msg") {
                letter(from, "club_msg", inner)
            }
        }
    }

    private fun keyRequested(from: String, body: JsonObject) {
        val clubId = str(body, "club_id")
        val club = club(clubId) ?: return
        // Only a full member hands out its key; an invited member does not.
        if (club.state != "member") return
        if (club.members.none { it.pubkey == from }) return
        val mine = keys.myKey(clubId, from) ?: return
        messenger.sendPersonal(from, "club_skey",
            mapOf("club_id" to clubId) + mine)
    }

    /** Зашифрованный конверт клуба: открыть ключом автора или отложить до ключа. */
    fun group(blobId: String, from: String, envelope: JsonObject) {
        val clubId = str(envelope, "club")
        val club = club(clubId) ?: return
        if (club.state !in listOf("member", "invited")) return
        if (club.members.none { it.pubkey == from }) return
        val inner = try {
            keys.open(from, envelope)
        } catch (_: SenderKeys.NoKey) {
            keys.postpone(blobId, clubId, from, envelope)
            // ключа нет – просим его у автора не чаще раза в час
            val last = askedKey[clubId to from] ?: 0.0
            // The time is recorded before the request is scheduled, so more envelopes within the
            // window schedule nothing.
            if (now() - last > 3600) {
                askedKey[clubId to from] = now()
                messenger.later(20) {
                    // If the key arrived during the delay, nothing is left postponed and no
                    // request is sent.
                    if (keys.postponed(clubId, from).isNotEmpty()) {
                        messenger.sendPersonal(from,
                            "club_skey_req",
                            mapOf("club_id" to clubId))
                    }
                }
            }
            return
        } catch (_: ProtocolException) {
            return
        }
        val type = str(inner, "type")
        if (type == "club_msg" || type == "club_file") {
            letter(from, type, inner)
        }
    }

    // === каналы клуба и статус «только чтение» ===

    /** Канал конверта; недопустимое имя – базовый канал. */
    private fun channelOf(body: JsonObject): String {
        val channel = str(body, "channel")
        // The channel must be 1 to 12 characters from a-z and 0-9. Anything else, including an
        // empty value, means the base channel.
        return if (Regex("[a-z0-9]{1,12}").matches(channel)) channel else ""
    }

    /** Имя беседы канала; базовый канал – голый id клуба. */
    fun conversation(cid: String, ch: String): String =
        if (ch.isEmpty()) cid else "$cid.$ch"

    /** Канал помечен «только чтение». */
    private fun readonly(club: Club, channel: String): Boolean =
        club.channels.any {
            str(it, "id") == channel &&
                    (it["readonly"] as? JsonPrimitive)?.booleanOrNull == true
        }

    /** Право писать в канал с «только чтение» – у владельца и админов. */
    private fun isAdmin(club: Club, pub: String): Boolean =
        club.members.firstOrNull { it.pubkey == pub }?.role in
                listOf("owner", "admin")

    // === входящий клубный текст ===

    private fun messageArrived(from: String, body: JsonObject) {
        val clubId = str(body, "club_id")
        val club = club(clubId) ?: return
        if (club.state !in listOf("member", "invited")) return
        if (club.members.none { it.pubkey == from }) return
        if (active(club.mutes[from])) return // молчит – тихо дропаем
        val channel = channelOf(body)
        // In a read-only channel, only owners and admins may post.
        if (readonly(club, channel)
            && !isAdmin(club, from)) return
        rename(clubId, from, str(body, "name"),
            str(body, "nickname"))
        // meta – под подпись автора; author подмешиваем локально,
        // в подписанных meta его нет
        val wireMeta = (body["meta"] as? JsonObject) ?: JsonObject(emptyMap())
        // Fields from LOCAL_FIELDS are removed before the signature check, so locally added keys
        // never take part in it.
        val metaForSig = wireMeta.filterKeys { it !in LOCAL_FIELDS }
        val sig = validSignature(from, clubId, channel,
            body, metaForSig)
        // The author always comes from the sender's key and overrides any author key in meta. Sig
        // is added only when validSignature returns a non-empty string.
        val stored = JsonObject(metaForSig + ("author" to JsonPrimitive(from)) +
                (if (sig.isNotEmpty()) mapOf("sig" to JsonPrimitive(sig)) else emptyMap()))
        // Our own messages coming back are stored as outgoing and sent.
        val mine = from == me.pub
        val m = Message(
            id = str(body,
                "id").ifEmpty { UUID.randomUUID().toString().replace("-", "") },
            pubkey = conversation(clubId, channel),
            direction = if (mine) "out" else "in",
            kind = str(body, "вид", "text").take(20),
            text = str(body, "text"),
            ts = body["ts"]?.jsonPrimitive?.doubleOrNull ?: now(),
            status = if (mine) "sent" else "delivered",
            replyTo = str(body, "reply_to").ifEmpty { null },
            meta = stored,
        )
        if (messenger.db.addMessage(m)) {
            messenger.notify(
                if (mine) "message.sent" else "message.received",
                mapOf(
                    "pubkey" to conversation(clubId, channel), // беседа
                    "club" to true,
                    "author" to from,
                    "text" to str(body, "text"),
                ),
            )
        }
    }

    // === входящий фрагмент клубного файла ===

    private fun fileChunkArrived(from: String, body: JsonObject) {
        val clubId = str(body, "club_id")
        val mid = str(body, "id")
        val club = club(clubId) ?: return
        if (club.state !in listOf("member", "invited")) return
        if (mid.isEmpty()) return
        if (club.members.none { it.pubkey == from }) return
        if (active(club.mutes[from])) return
        val channel = channelOf(body)
        if (readonly(club, channel)
            && !isAdmin(club, from)) return
        // файл до 5 МиБ, фрагменты по 112 КиБ
        val size = body["size"]?.jsonPrimitive?.longOrNull ?: 0L
        val parts = body["parts"]?.jsonPrimitive?.intOrNull ?: 0
        val seq = body["n"]?.jsonPrimitive?.intOrNull ?: -1
        val okSizes = size in 1L..5_242_880L &&
                parts.toLong() == (size + 114_687) / 114_688
        // A missing "n" becomes -1 and is rejected here with any number outside 0..parts-1.
        if (!okSizes || seq < 0 || seq >= parts) return
        val data = try {
            B64.fromStd(str(body, "data"))
        } catch (_: Exception) {
            return
        }
        if (data.isEmpty() || data.size > 114_688) return
        // фрагмент в базу; целый файл – лишь когда собраны все части
        val whole = sql.transaction {
            sql.exec("INSERT OR REPLACE INTO file_chunks(file_id, part, parts, size, data) VALUES(?,?,?,?,?)",
                mid, seq, parts, size, data)
            val chunks = sql.rows("SELECT data FROM file_chunks WHERE file_id=? ORDER BY part",
                mid).map { it["data"] as ByteArray }
            if (chunks.size != parts) return@transaction null
            // The chunks are deleted before the size, hash and folder checks, so a file that fails
            // them is not kept.
            sql.exec("DELETE FROM file_chunks WHERE file_id=?", mid)
            chunks.fold(ByteArray(0)) { acc, chunk -> acc + chunk }
        } ?: return
        // The joined chunks must add up to exactly the declared size.
        if (whole.size.toLong() != size) return
        val digest = sha256Hex(whole)
        if (digest != str(body, "sha256")) return // побили по дороге
        // With no downloads folder the assembled file is dropped here and no message is stored.
        val downloads = this.downloads?.invoke() ?: return // папка загрузок не задана
        val fname = safeFileName(
            str(body, "file_name").ifEmpty { "файл" })
        val mime = str(body, "mime").take(100)
        // A kind outside FILE_KINDS is ignored and derived from the mime type instead.
        val kind = str(body, "вид").takeIf { it in FILE_KINDS }
            ?: kindOf(mime)
        val f = uniqueFile(downloads, fname)
        f.writeBytes(whole) // на диск только одним куском, только целиком
        rename(clubId, from, str(body, "name"),
            str(body, "nickname"))
        val mine = from == me.pub
        val convKey = conversation(clubId, channel)
        // author подмешиваем локально
        val wireMeta = (body["meta"] as? JsonObject) ?: JsonObject(emptyMap())
        // In a map plus the right side wins, so file, size, author and batch replace any
        // sender-supplied keys of the same name. Batch is kept only when it is a string.
        val meta = JsonObject(
            wireMeta
                + ("file" to JsonPrimitive(f.name))
                + ("size" to JsonPrimitive(size))
                + ("author" to JsonPrimitive(from))
                + ((body["batch"] as? JsonPrimitive)?.takeIf { it.isString }
                    ?.let { mapOf("batch" to it) } ?: emptyMap())
        )
        // When addMessage returns false, no file row is added and nothing is notified, but the
        // file written above stays on disk.
        if (!messenger.db.addMessage(
                Message(
                    id = mid,
                    pubkey = convKey,
                    direction = if (mine) "out" else "in",
                    kind = kind,
                    text = "",
                    ts = body["ts"]?.jsonPrimitive?.doubleOrNull ?: now(),
                    status = if (mine) "sent" else "delivered",
                    replyTo = null,
                    meta = meta,
                )
            )
        ) return
        addFileRow(mid, convKey,
            if (mine) "out" else "in", f, mime, size,
            str(body, "sha256"))
        messenger.notify(
            if (mine) "message.sent" else "message.received",
            mapOf(
                "pubkey" to convKey, // беседа
                "club" to true,
                "author" to from,
                "id" to mid,
                "text" to "",
                "kind" to kind,
            ),
        )
    }

    companion object {
        /** Допустимые значения «вид» у файла. */
        private val FILE_KINDS = setOf("image", "video", "audio", "voice", "file")
    }
}
