/*
 * Moves files between peers through the relay server in two ways. Payloads up to 5 MB are cut into
 * 114688-byte pieces and sent as personal messages. The receiver gathers them in club_file_parts
 * inside one transaction, checks size and SHA-256, and writes the file to the downloads folder.
 * Files up to 100 MB are sealed in 512 KB chunks with a fresh random key, uploaded by offset to
 * /files, and announced with a file_big message carrying key, nonce prefix and plaintext hash. The
 * receiver fetches such a file on one background thread into a hidden .part file, resuming from
 * the last whole chunk, then verifies it and records it; backups sent to the own key land in a
 * per-device folder instead.
 */
package ru.solsalin.protocol

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Файлы через сервер. Мелкий файл (до 5 МБ) уходит частями по 112 КБ как file_chunk
 * в личных сообщениях. Большой (до 100 МБ) шифруется чанками по 512 КБ, грузится на
 * сервер через /files, а другу уходит file_big с ключом. Нонс чанка — 16-байтный
 * префикс + 8-байтный индекс, big-endian.
 */
class RelayFiles(
    private val m: Messenger,
    private val sql: Sql,
    private val na: Sodium,
) {
    /** Папка для принятых резервных копий; null — копии не принимаются. */
    @Volatile var backups: (() -> File?)? = null

    /**
     * Epoch milliseconds until which bigSend throws NoSubscription without contacting the server;
     * set 30 minutes ahead after a 403.
     */
    @Volatile private var noSubUntil = 0L
    /**
     * One thread, so big downloads run one after another in the order they were queued.
     */
    private val bigPool = Executors.newSingleThreadExecutor()
    /**
     * Ids of big messages queued or downloading; add returns false for a repeated announcement, so
     * one id never gets two downloads at once.
     */
    private val bigBusy = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Seconds as a Double, the unit used for message ts fallback and files.created_at.
     */
    private fun now() = System.currentTimeMillis() / 1000.0

    /**
     * Capability flags are settings "fc:<peer>" and "fb:<peer>" with value "1", written only by
     * learn.
     */
    fun can(peer: String): Boolean = m.db.setting("fc:$peer") == "1"
    /**
     * The own key always passes, so backups to self do not depend on learned capabilities.
     */
    fun canBig(peer: String): Boolean =
        peer == m.me.pub || m.db.setting("fb:$peer") == "1"

    /**
     * Reads the "умеет" array; a missing or non-array value changes nothing, and flags are only
     * ever set to "1", never cleared.
     */
    fun learn(peer: String, p: JsonObject) {
        val caps = p["умеет"] as? JsonArray ?: return
        val list = caps.mapNotNull { (it as? JsonPrimitive)?.content }
        if (KIND in list && !can(peer)) m.db.setSetting("fc:$peer", "1")
        if (KIND_BIG in list && m.db.setting("fb:$peer") != "1")
            m.db.setSetting("fb:$peer", "1")
    }

    /** Шифрует файл чанками, грузит на сервер и шлёт другу file_big. */
    fun bigSend(
        peer: String, mid: String, file: File, name: String, mime: String,
        kind: String, meta: JsonObject, batch: String?,
        extra: Map<String, Any?> = emptyMap(),
        progress: (sent: Long, total: Long) -> Unit = { _, _ -> },
    ) {
        val size = file.length()
        // Empty files are rejected as well as those over BIG_LIMIT.
        if (size <= 0L || size > BIG_LIMIT) throw ProtocolException("Через сервер — до 100 МБ.")
        if (!canBig(peer)) {
            throw ProtocolException("У друга Лина старее — большой файл уйдёт только напрямую.")
        }
        if (System.currentTimeMillis() < noSubUntil) throw NoSubscription()

        val key = na.random(32)
        val prefix = na.random(16)
        // Ceiling division: 1,200,000 bytes gives 3 chunks (524288, 524288, 151424), and with 16
        // bytes of box overhead per chunk sealedSize is 1,200,048.
        val nChunks = (size + BIG_CHUNK - 1) / BIG_CHUNK
        val sealedSize = size + nChunks * 16
        val resp = m.relay.request(
            "POST", "/files",
            buildJsonObject {
                put("size", JsonPrimitive(sealedSize))
                put("to", JsonArray(listOf(JsonPrimitive(peer))))
            },
        )
        // Only 403 starts the cooldown; 413 reports the limit but lets the next attempt reach the
        // server.
        if (resp.code == 403) { noSubUntil = System.currentTimeMillis() + 1_800_000L }
        if (resp.code == 403 || resp.code == 413) {
            // For 413 the server text after "too_big: " is shown, the whole error if that marker
            // is absent, and the default text if the result is empty.
            throw NoSubscription(
                if (resp.code == 413) resp.error.substringAfter("too_big: ").ifEmpty { "Файл больше предела вашей подписки." }
                else "Файлы больше 5 МБ через сервер — в подписке «Поддержка» и выше."
            )
        }
        if (!resp.ok) throw ProtocolException(resp.error)
        val fid = resp.body.str("id")

        // The hash covers plaintext, which is what the receiver checks after decrypting.
        val digest = MessageDigest.getInstance("SHA-256")
        var sealedSent = 0L
        FileInputStream(file).use { inp ->
            val buf = ByteArray(BIG_CHUNK)
            var idx = 0L
            while (idx < nChunks) {
                var read = 0
                // Fills the buffer completely because read may return fewer bytes; so every chunk
                // but the last is exactly BIG_CHUNK, which the receiver's resume offsets rely on.
                while (read < BIG_CHUNK) {
                    val r = inp.read(buf, read, BIG_CHUNK - read)
                    if (r < 0) break
                    read += r
                }
                val plain = buf.copyOf(read)
                digest.update(plain)
                // 24-byte nonce of the 16-byte prefix and the chunk index as 8 big-endian bytes;
                // the receiver rebuilds it from the index, so chunks must be uploaded in order.
                val nonce = prefix + ByteBuffer.allocate(8).putLong(idx).array()
                val box = na.secretboxSeal(plain, nonce, key)
                // До четырёх попыток с растущей паузой.
                var tries = 0
                while (true) {
                    if (tries >= 4) throw ProtocolException("связь с сервером рвётся — отправьте файл снова")
                    // A thrown exception becomes null and is retried; any HTTP response ends the
                    // retry loop.
                    val r = try {
                        m.relay.upload("/files/$fid", "?offset=$sealedSent", box)
                    } catch (_: Exception) { null }
                    if (r != null) {
                        var ok = false
                        // A 409 whose "received" equals this offset plus this box means an earlier
                        // attempt landed but its reply was lost; e.g. offset 524304 and box 524304
                        // expect 1048608.
                        if (r.code == 409) {
                            val match = Regex("\"received\":\\s*(\\d+)").find(r.error)
                            // Сервер уже получил этот чанк.
                            if (match?.groupValues?.get(1)?.toLongOrNull() == sealedSent + box.size) {
                                ok = true
                            }
                        }
                        // Any other failed response aborts the whole send.
                        if (!ok && !r.ok) throw ProtocolException(r.error)
                        break
                    }
                    // Failed attempts sleep 2, 4, 6 and 8 seconds; after the fourth the next pass
                    // throws.
                    tries++
                    Thread.sleep(tries * 2000L)
                }
                sealedSent += box.size
                // Progress counts sealed bytes, so its total is sealedSize, not the file size.
                progress(sealedSent, sealedSize)
                idx++
            }
        }

        val sha = digest.digest().hex()
        // Sent only after every chunk is uploaded; the key travels inside this personal message,
        // and entries in extra replace same-named keys.
        m.sendPersonal(
            peer, KIND_BIG,
            mapOf(
                "id" to mid, "big" to fid, "key" to B64.std(key), "prefix" to B64.std(prefix),
                "chunk" to BIG_CHUNK, "size" to size, "sha256" to sha,
                "file_name" to name, "mime" to mime, "вид" to kind,
                "meta" to JsonObject(meta + ("через_сервер" to JsonPrimitive(true))),
                "batch" to batch,
            ) + extra,
            mid,
        )
    }

    /** Грузит копию базы в ЛИЧНЫЙ канал с назначением backup: только себе. */
    fun backupSend(
        file: File, device: String,
        progress: (sent: Long, total: Long) -> Unit = { _, _ -> },
    ) {
        // The name check runs before any upload; the message goes to the own key with a random
        // 32-hex id and the device label cut to 60 characters.
        if (!BACKUP_NAME.matches(file.name)) throw ProtocolException("Это не резервная копия Лины.")
        val me = m.me.pub
        val mid = UUID.randomUUID().toString().replace("-", "")
        bigSend(
            me, mid, file, file.name, "application/octet-stream", "file",
            JsonObject(emptyMap()), null,
            extra = mapOf("назначение" to "backup", "устройство" to device.take(60)),
            progress = progress,
        )
    }

    /** Шлёт файл до 5 МБ частями по 112 КБ как file_chunk. */
    fun send(
        peer: String, mid: String, bytes: ByteArray, name: String, mime: String,
        kind: String, meta: JsonObject, batch: String?,
    ) {
        // Example: 300,000 bytes gives 3 parts of 114688, 114688 and 70624 bytes.
        if (bytes.isEmpty() || bytes.size > 5 * 1024 * 1024) throw ProtocolException("Через сервер — до 5 МБ.")
        if (!can(peer)) throw ProtocolException("У друга Лина старее — такой файл уйдёт только напрямую.")
        val digest = Clubs.sha256Hex(bytes)
        val parts = (bytes.size + 114688 - 1) / 114688
        val common = mapOf(
            "id" to mid, "file_name" to name, "mime" to mime, "вид" to kind,
            "meta" to JsonObject(meta + ("через_сервер" to JsonPrimitive(true))),
            "batch" to batch, "size" to bytes.size, "sha256" to digest, "parts" to parts,
        )
        for (n in 0 until parts) {
            val part = bytes.copyOfRange(n * 114688, minOf(bytes.size, (n + 1) * 114688))
            // Each part has its own message id "<mid>.<n>" and repeats all common fields, so the
            // receiver can validate any single part on its own.
            m.sendPersonal(
                peer, KIND, common + mapOf("n" to n, "data" to B64.std(part)),
                "$mid.$n",
            )
        }
    }

    // ---- приём ---------------------------------------------------------------

    fun bigArrived(from: String, body: JsonObject, own: Boolean) {
        // Every failed check below returns silently; chunk must equal BIG_CHUNK because download
        // resume offsets are computed from it.
        val mid = body.str("id"); val big = body.str("big")
        val size = body["size"]?.jsonPrimitive?.longOrNull ?: 0L
        val chunk = body["chunk"]?.jsonPrimitive?.intOrNull ?: 0
        val key = try { B64.fromStd(body.str("key")) } catch (_: Exception) { return }
        val prefix = try { B64.fromStd(body.str("prefix")) } catch (_: Exception) { return }
        if (mid.isEmpty() || mid.length > 64 || !Regex("[0-9a-f]{32}").matches(big) ||
            size !in 1..BIG_LIMIT || chunk != BIG_CHUNK ||
            key.size != 32 || prefix.size != 16) return
        // A backup is accepted only from the own key, with a backup file name and a configured
        // folder, and not when bk:<mid> marks it as already saved.
        if (own && body.str("назначение") == BACKUP) {
            // Копию принимаем только с именем бэкапа и только один раз.
            if (!BACKUP_NAME.matches(body.str("file_name")) || backups == null) return
            if (m.db.setting("bk:$mid").isNotEmpty()) return
        }
        // Skips ids that already have a message or a files row.
        if (sql.row("SELECT 1 x FROM messages WHERE id=?", mid) != null ||
            sql.row("SELECT 1 x FROM files WHERE message_id=?", mid) != null) return
        if (bigBusy.add(mid)) {
            bigPool.execute {
                try { bigDownload(from, mid, big, size, key, prefix, body, own) }
                catch (_: Exception) { }
                finally { bigBusy.remove(mid) }
            }
        }
    }

    private fun bigDownload(
        from: String, mid: String, fid: String, size: Long, key: ByteArray,
        prefix: ByteArray, body: JsonObject, own: Boolean,
    ) {
        // Backups go to a per-device subfolder; a null backups or downloads folder ends the
        // download quietly.
        val toBackup = own && body.str("назначение") == BACKUP
        val dir: File
        if (toBackup) {
            dir = File(backups?.invoke() ?: return, deviceDir(body.str("устройство"))).also { it.mkdirs() }
        } else {
            dir = m.clubs?.downloads?.invoke() ?: return
        }
        val name = Clubs.safeFileName(body.str("file_name").ifEmpty { "файл" })
        // The hidden name depends only on mid, so retries and later announcements reuse what is
        // already on disk.
        val part = File(dir, ".$mid.part")

        for (tries in 0..4) {
            // В .part лежит расшифрованное; докачиваем с последнего целого чанка.
            val done = if (part.exists()) part.length() / BIG_CHUNK else 0L
            RandomAccessFile(part, "rw").use { it.setLength(done * BIG_CHUNK) }
            val status = try {
                m.relay.download("/files/$fid", "?start=${done * (BIG_CHUNK + 16)}") { input ->
                    writeChunks(part, BIG_CHUNK + 16, done, key, prefix, input)
                }
            } catch (e: ProtocolException) { throw e } catch (_: Exception) { -1 }

            if (status == 200) {
                // Size or hash mismatch deletes the .part and gives up without retry.
                if (part.length() != size) { part.delete(); return }
                if (sha256File(part) != body.str("sha256")) { part.delete(); return }
                if (toBackup) {
                    val final = File(dir, name)
                    // If a backup with that name already exists the new copy is dropped, and the
                    // id is still marked as received.
                    if (final.exists()) part.delete()
                    else if (!part.renameTo(final)) return
                    m.db.setSetting("bk:$mid", "1")
                    // Backup names embed date and time digits, so a descending name sort puts the
                    // newest first and all but BACKUP_KEEP are deleted from this device's folder.
                    val old = dir.listFiles()?.filter { BACKUP_NAME.matches(it.name) }
                        ?.sortedByDescending { it.name } ?: emptyList()
                    old.drop(BACKUP_KEEP).forEach { it.delete() }
                    m.notify("backup.arrived", mapOf("device" to dir.name, "file" to name))
                    return
                }
                // uniqueFile keeps an existing download from being overwritten.
                val target = Clubs.uniqueFile(dir, name)
                if (!part.renameTo(target)) return
                val mime = body.str("mime").take(100)
                // An unknown kind falls back to one derived from the mime type.
                val kind = body.str("вид").takeIf { it in Clubs.FILE_KINDS } ?: Clubs.kindOf(mime)
                val batch = body.str("batch").take(40).ifEmpty { null }
                val meta = JsonObject((body["meta"] as? JsonObject ?: JsonObject(emptyMap())) + mapOf(
                    "file" to JsonPrimitive(target.name), "size" to JsonPrimitive(size),
                ) + (batch?.let { mapOf("batch" to JsonPrimitive(it)) } ?: emptyMap()))
                // With own set the message is recorded as outgoing with status "sent".
                val direction = if (own) "out" else "in"
                // When addMessage returns false no files row is written and no notification goes
                // out.
                if (!m.db.addMessage(Message(
                        mid, from, direction, kind,
                        "", body["ts"]?.jsonPrimitive?.doubleOrNull ?: now(),
                        if (own) "sent" else "delivered", null, meta,
                    ))
                ) return
                sql.exec(
                    "INSERT OR REPLACE INTO files (id, message_id, peer, direction, name, mime, size, sha256, path, received, state, created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                    UUID.randomUUID().toString().replace("-", ""), mid, from, direction,
                    target.name, mime, size, body.str("sha256"), target.absolutePath, size,
                    "done", now(),
                )
                m.notify(
                    if (own) "message.sent" else "message.received",
                    mapOf("pubkey" to from, "id" to mid, "text" to "", "kind" to kind),
                )
                return
            }
            if (status in 400..499) return             // сервер отказал — не повторяем
            // Pauses 3, 6, 9, 12 and 15 seconds; after five failed passes the .part is deleted.
            Thread.sleep((tries + 1) * 3000L)          // сеть ушла — продолжим с того же файла
        }
        part.delete()
    }

    /**
     * Reads sealed chunks of sealedMax bytes, opens each with the nonce for its index starting at
     * firstIdx, and appends plaintext to the .part; a failed open deletes the file and throws.
     */
    private fun writeChunks(
        part: File, sealedMax: Int, firstIdx: Long, key: ByteArray, prefix: ByteArray,
        body: InputStream,
    ) {
        var idx = firstIdx
        FileOutputStream(part, true).use { out ->
            val buf = ByteArray(sealedMax)
            while (true) {
                var read = 0
                while (read < buf.size) {
                    val r = body.read(buf, read, buf.size - read); if (r < 0) break; read += r
                }
                // Zero bytes means the stream ended exactly on a chunk boundary.
                if (read == 0) break
                val nonce = prefix + ByteBuffer.allocate(8).putLong(idx).array()
                val plain = na.secretboxOpen(buf.copyOf(read), nonce, key)
                    ?: run { part.delete(); throw ProtocolException("подмена на сервере") }
                out.write(plain)
                idx++
                if (read < buf.size) break          // последний чанк короткий
            }
        }
    }

    /**
     * Streams the file in 64 KB blocks and returns a hex digest to compare with the announced
     * sha256.
     */
    private fun sha256File(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val buf = ByteArray(65536)
            var n = s.read(buf)
            while (n >= 0) { d.update(buf, 0, n); n = s.read(buf) }
        }
        return d.digest().hex()
    }

    /**
     * Parts must agree on size and count: parts has to equal ceil(size / 114688), n lies in 0
     * until parts, and data is 1 to 114688 bytes.
     */
    fun chunkArrived(from: String, body: JsonObject) {
        val mid = body.str("id")
        val size = body["size"]?.jsonPrimitive?.longOrNull ?: 0L
        val total = body["parts"]?.jsonPrimitive?.intOrNull ?: 0
        val n = body["n"]?.jsonPrimitive?.intOrNull ?: -1
        if (mid.isEmpty() || mid.length > 64 || size !in 1..5L * 1024 * 1024 ||
            total.toLong() != (size + 114688 - 1) / 114688 || n !in 0 until total
        ) return
        val data = try { B64.fromStd(body.str("data")) } catch (_: Exception) { return }
        if (data.isEmpty() || data.size > 114688) return

        // Only the call that stores the last missing part gets the assembled bytes; every other
        // call gets null.
        val whole = sql.transaction { storePart(mid, n, data, total, size) } ?: return
        // The collected parts are already deleted, so a size or hash mismatch saves nothing.
        if (whole.size.toLong() != size || Clubs.sha256Hex(whole) != body.str("sha256")) return
        val dir = m.clubs?.downloads?.invoke() ?: return
        val name = Clubs.safeFileName(body.str("file_name").ifEmpty { "файл" })
        val mime = body.str("mime").take(100)
        val kind = body.str("вид").takeIf { it in Clubs.FILE_KINDS } ?: Clubs.kindOf(mime)
        val target = Clubs.uniqueFile(dir, name)
        target.writeBytes(whole)
        val batch = body.str("batch").take(40).ifEmpty { null }
        val meta = JsonObject((body["meta"] as? JsonObject ?: JsonObject(emptyMap())) + mapOf(
            "file" to JsonPrimitive(target.name), "size" to JsonPrimitive(size),
        ) + (batch?.let { mapOf("batch" to JsonPrimitive(it)) } ?: emptyMap()))
        if (!m.db.addMessage(Message(
                mid, from, "in", kind, "",
                body["ts"]?.jsonPrimitive?.doubleOrNull ?: now(),
                "delivered", null, meta,
            ))
        ) return
        sql.exec(
            "INSERT OR REPLACE INTO files (id, message_id, peer, direction, name, mime, size, sha256, path, received, state, created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
            UUID.randomUUID().toString().replace("-", ""), mid, from, "in",
            target.name, mime, size, body.str("sha256"), target.absolutePath, size,
            "done", now(),
        )
        m.notify(
            "message.received",
            mapOf("pubkey" to from, "id" to mid, "text" to "", "kind" to kind),
        )
    }

    /**
     * Runs inside the caller's transaction, so the count check and assembly see all parts stored
     * so far.
     */
    private fun storePart(mid: String, n: Int, data: ByteArray, total: Int, size: Long): ByteArray? {
        // Уже принятое сообщение заново не собираем.
        if (sql.row("SELECT 1 x FROM messages WHERE id=?", mid) != null) return null
        // OR IGNORE skips a row that conflicts with a table constraint instead of failing.
        sql.exec(
            "INSERT OR IGNORE INTO club_file_parts (mid, n, data, got_at) VALUES (?,?,?,?)",
            mid, n, data, now(),
        )
        if (sql.row("SELECT COUNT(*) c FROM club_file_parts WHERE mid=?", mid)!!.l("c") < total) return null
        val out = ByteArrayOutputStream(size.toInt())
        // Concatenated in order of n; individual part sizes are not checked here, and the caller's
        // size and hash check covers the result.
        for (r in sql.rows("SELECT data FROM club_file_parts WHERE mid=? ORDER BY n", mid))
            out.write(r["data"] as ByteArray)
        sql.exec("DELETE FROM club_file_parts WHERE mid=?", mid)
        return out.toByteArray()
    }

    companion object {
        const val KIND = "file_chunk"
        const val KIND_BIG = "file_big"
        /**
         * Both kinds whose names learn looks for in a peer's capability list.
         */
        val CAN = listOf(KIND, KIND_BIG)
        const val BACKUP = "backup"
        const val BACKUP_KEEP = 3
        const val BIG_CHUNK = 512 * 1024
        const val BIG_LIMIT = 100L * 1024 * 1024

        /** Имя файла резервной копии. */
        val BACKUP_NAME = Regex("^lina-backup-\\d{4}-\\d{2}-\\d{2}-\\d{4}(-\\d+)?\\.linabak$")

        /**
         * Keeps letters, digits, spaces and "-_()", so "Phone/../X" becomes "PhoneX"; an empty
         * result falls back to a fixed folder name.
         */
        fun deviceDir(name: String): String =
            name.filter { it.isLetterOrDigit() || it in " -_()" }.take(60).trim()
                .ifEmpty { "Другое устройство" }
    }

    /**
     * Thrown for the local cooldown and for 403 or 413 replies; the default text is the message
     * used for the 403 case.
     */
    class NoSubscription(why: String = "Файлы больше 5 МБ через сервер — в подписке «Поддержка» и выше.") :
        ProtocolException(why)
}
