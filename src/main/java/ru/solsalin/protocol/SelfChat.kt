/*
 * Keeps a notes chat whose peer is the user's own public key and carries text notes and files
 * between that user's devices. A text note goes into the local message store, is passed to m.sync,
 * and triggers a notification. A file is stored the same way, optionally copied to disk with a
 * files row, and, when there are at least two devices, sent as self_file chunks through
 * sendPersonal. On the receiving side, chunkArrived collects chunks in club_file_parts inside one
 * transaction, reassembles them once all have arrived, checks size and SHA-256, then saves the
 * file to downloads and adds the message under the sender's mid.
 */
package ru.solsalin.protocol

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.NoSuchAlgorithmException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * «Мои устройства» — чат пользователя с самим собой. Собеседник — собственный публичный ключ.
 */
class SelfChat(private val m: Messenger, private val sql: Sql) {

    companion object { const val NAME = "Мои устройства" }

    /** Публичный ключ пользователя = id его «чата с самим собой». */
    val me: String get() = m.me.pub

    /**
     * Fractional epoch seconds: 1500 ms becomes 1.5.
     */
    private fun now(): Double = System.currentTimeMillis() / 1000.0
    /**
     * 32 hex characters, used both as message ids and as files row ids.
     */
    private fun newId(): String = java.util.UUID.randomUUID().toString().replace("-", "")

    /**
     * Добавить заметку от этого устройства: пишется локально и уходит в sync.
     * [meta] — дополнительные поля заметки.
     */
    fun sendText(text: String, kind: String = "text", meta: Map<String, Any?> = emptyMap()): String {
        val mid = newId(); val ts = now()
        // meta как JsonObject ТОЛЬКО внутри метода; наружу возвращается id
        val metaJson = JsonObject(meta.mapValues { (_, value) -> toJson(value) })
        m.db.addMessage(Message(mid, me, "out", kind, text, ts, "sent", meta = metaJson))
        // sync receives the raw meta map, while the local store above gets its JSON form.
        m.sync("out", mapOf("peer" to me, "id" to mid, "text" to text, "kind" to kind, "meta" to meta, "ts" to ts))
        m.notify("message.sent", mapOf("pubkey" to me, "id" to mid))
        return mid
    }

    /**
     * Файл в «Мои устройства» (до 5 МБ). [copy] — куда сохранить копию файла (или null).
     * Если устройств не меньше двух, файл рассылается на них кусками self_file.
     * Возвращает mid.
     */
    @Throws(NoSuchAlgorithmException::class, ProtocolException::class)
    fun sendFile(bytes: ByteArray, name: String, mime: String, kind: String,
                 extraMeta: Map<String, Any?>, copy: File?): String {
        if (bytes.isEmpty()) throw ProtocolException("Пустой файл.")
        if (bytes.size > 5242880L) throw ProtocolException("Через сервер — до 5 МБ.")
        val mid = newId(); val sha = Clubs.sha256Hex(bytes)
        val fname = Clubs.safeFileName(name)
        val meta = extraMeta + mapOf("file" to fname, "size" to bytes.size.toLong())
        // The copy is written before the message row, so a failed write throws before anything is
        // stored.
        if (copy != null) copy.writeBytes(bytes)
        val metaJson = JsonObject(meta.mapValues { (_, value) -> toJson(value) })
        m.db.addMessage(Message(mid, me, "out", kind, "", now(), "sent", meta = metaJson))
        // The files row exists only when a copy was saved; it is marked done with received equal
        // to size.
        if (copy != null) addFileRow(mid, copy, mime, bytes.size.toLong(), sha)
        m.notify("message.sent", mapOf("pubkey" to me, "id" to mid))

        // Несколько устройств — рассылаем файл кусками по 114688 байт.
        val deviceCount = m.deviceCount
        if (deviceCount >= 2) {
            // Ceiling division: 200000 bytes gives (200000+114687)/114688 = 2 parts, and exactly
            // 114688 gives 1.
            val parts = ((bytes.size + 114687L) / 114688L).toInt()
            val base = mapOf("id" to mid, "file_name" to fname, "mime" to mime, "вид" to kind,
                "meta" to meta, "size" to bytes.size, "sha256" to sha, "parts" to parts)
            for (n in 0 until parts) {
                // The end is clamped to the file size: part 1 of 200000 bytes covers
                // 114688..200000, which is 85312 bytes.
                val part = bytes.copyOfRange((n * 114688L).toInt(), ((n + 1) * 114688L).toInt().coerceAtMost(bytes.size))
                m.sendPersonal(me, "self_file", base + mapOf("n" to n, "data" to B64.std(part)), "$mid.$n")
            }
        }
        return mid
    }

    private fun addFileRow(mid: String, path: File, mime: String, size: Long, sha: String) {
        sql.exec(
            "INSERT OR REPLACE INTO files (id, message_id, peer, direction, name, mime, size, sha256, path, received, state, created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
            newId(), mid, me, "out", path.name, mime, size, sha, path.absolutePath, size, "done", now(),
        )
    }

    /**
     * Пришёл кусок self_file. Если дошли все — пишем файл в папку загрузок и ставим заметку
     * в ленту. Мусор и дубли молча игнорируем — ничего не роняем.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun chunkArrived(body: JsonObject) {
        val mid = body.str("id"); val size = body["size"]?.jsonPrimitive?.longOrNull ?: 0L
        val parts = body["parts"]?.jsonPrimitive?.intOrNull ?: 0
        val n = body["n"]?.jsonPrimitive?.intOrNull ?: -1
        // parts must equal the ceiling of size over the chunk length, as computed by sendFile, and
        // n must be within 0 until parts; otherwise the chunk is dropped.
        if (mid.isEmpty() || size !in 1L..5242880L || parts.toLong() != (size + 114687L) / 114688L || n !in 0 until parts) return
        val data = try { B64.fromStd(body.str("data")) } catch (_: Exception) { return }
        if (data.isEmpty() || data.size > 114688L) return

        // части собираются в одной транзакции
        val full = sql.transaction {
            // An existing message with this mid means the file is already assembled, so late or
            // repeated chunks stop here.
            if (sql.row("SELECT 1 x FROM messages WHERE id=?", mid) != null) return@transaction null
            sql.exec("INSERT OR IGNORE INTO club_file_parts (mid, n, data, got_at) VALUES (?,?,?,?)", mid, n, data, now())
            // Until the stored row count reaches parts, the transaction yields null and the elvis
            // below returns.
            if (sql.row("SELECT COUNT(*) c FROM club_file_parts WHERE mid=?", mid)!!.l("c") < parts) return@transaction null
            val out = ByteArrayOutputStream(size.toInt())
            // ORDER BY n joins the chunks in sending order.
            for (p in sql.rows("SELECT data FROM club_file_parts WHERE mid=? ORDER BY n", mid)) out.write(p["data"] as ByteArray)
            sql.exec("DELETE FROM club_file_parts WHERE mid=?", mid)
            out.toByteArray()
        } ?: return
        // On a size or hash mismatch the file is dropped silently, and its parts were already
        // deleted above.
        if (full.size.toLong() != size || Clubs.sha256Hex(full) != body.str("sha256")) return

        // Without clubs or a downloads folder, the assembled file is not saved.
        val copy = m.clubs?.downloads?.invoke() ?: return
        val fileName = Clubs.safeFileName(body.str("file_name").ifEmpty { "файл" })
        val mime = body.str("mime").take(100)
        // The sender's kind is kept only if it is a known file kind; otherwise it is derived from
        // the MIME type.
        val kind = body.str("вид"); val fileKind = if (kind in Clubs.FILE_KINDS) kind else Clubs.kindOf(mime)
        val out = Clubs.uniqueFile(copy, fileName); out.writeBytes(full)
        val metaIn = body["meta"] as? JsonObject ?: JsonObject(emptyMap())
        // The meta file field is set to the name actually written, which Clubs.uniqueFile may have
        // changed.
        val meta = JsonObject(metaIn + mapOf("file" to JsonPrimitive(out.name), "size" to JsonPrimitive(size)))
        // Keeps the sender's timestamp so the note sorts the same on every device, falling back to
        // the local time.
        val ts = body["ts"]?.jsonPrimitive?.doubleOrNull ?: now()
        val self = me
        val added = m.db.addMessage(
            Message(mid, self, "out", fileKind, "", ts, "sent", null, meta)
        )
        // The files row and the notification follow only when addMessage reports a new row.
        if (added) {
            addFileRow(mid, out, mime, size, body.str("sha256"))
            m.notify("message.sent", mapOf("pubkey" to me, "id" to mid))
        }
    }

}
