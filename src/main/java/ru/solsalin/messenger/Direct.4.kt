package ru.solsalin.messenger

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.HashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RtpSender
import ru.solsalin.protocol.Message
import ru.solsalin.protocol.row

object Direct {

    private lateinit var app: Lina

    private fun deliverViaRelay(
        file: File, peer: String, fileId: String, db: SqliteStorage, messageId: String,
        name: String, mime: String, message: Message?, offer: Map<String, Any?>, batchId: String,
    ): Boolean {
        val rf = app.messenger?.relayFiles ?: return false
        if (!file.exists()) return false
        val big = file.length() > 5L * 1024 * 1024
        // Files over 5 MiB go through bigSend and are capped at 100 MiB. Smaller files are read
        // whole into memory for send.
        if (big && (file.length() > 100L * 1024 * 1024 || !rf.canBig(peer))) return false
        // Only the small path refuses the own key as the peer.
        if (!big && (peer == app.me?.pub || !rf.can(peer))) return false
        // Одну и ту же большую закачку дважды не запускаем. Проверка до обновления состояния,
        // иначе повторный вызов затёр бы state='uploading' у уже идущей загрузки.
        if (big && !uploading.add(fileId)) return true
        val mkind = message?.kind ?: "file"
        val mmeta = message?.meta ?: JsonObject(emptyMap())
        val batch = offer["batch"] as? String
        try {
            if (big) {
                // Большой — по файлу, без буфера всего файла в памяти; прогресс — по чанкам.
                db.sql.exec("UPDATE files SET state='uploading', received=0 WHERE id=?", fileId)
                app.post("message.sent", mapOf("pubkey" to peer, "id" to messageId))
                var last = -1L
                rf.bigSend(peer, messageId, file, name, mime, mkind, mmeta, batch) { done, total ->
                    val pct = done * 100 / total
                    if (pct / 5 != last / 5) { // ~шаг 5%
                        last = pct
                        // Stored progress is scaled to the file size. For a 40 MiB file with
                        // done/total = 1/4, received becomes 10 MiB.
                        db.sql.exec("UPDATE files SET received=? WHERE id=?", file.length() * done / total, fileId)
                        app.post("message.sent", mapOf("pubkey" to peer, "id" to messageId))
                    }
                }
            } else rf.send(peer, messageId, file.readBytes(), name, mime, mkind, mmeta, batch)
            // The retry count is cleared only after a successful send.
            retries.remove(fileId)
            db.sql.exec("UPDATE files SET state='done', received=size WHERE id=?", fileId)
            db.setState(messageId, "sent")
            app.post("message.sent", mapOf("pubkey" to peer, "id" to messageId))
            log("«$name» ушёл через сервер ($batchId)")
            return true
        } catch (e: Exception) {
            log("через сервер не вышло: ${e.message}")
            // A failed big upload drops back to 'sending' so resume picks it up again.
            // received=size is written on this path too.
            if (big) db.sql.exec("UPDATE files SET state='sending', received=size WHERE id=?", fileId)
            return false
        } finally {
            // Only big uploads are added to uploading, so only they are removed here.
            if (big) uploading.remove(fileId)
        }
    }

    /**
     * Daemon threads do not keep the process alive at exit.
     */
    private val io: ExecutorService = Executors.newCachedThreadPool { runnable -> Thread(runnable).apply { isDaemon = true } }
    /** Счётчик повторов отправки по id файла. */
    private val retries = ConcurrentHashMap<String, Int>()

    /** id файлов, чья большая закачка через bigSend уже идёт. */
    private val uploading: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Одну и ту же версию профиля у пира спрашиваем не чаще раза в 10 минут.
    private const val PROFILE_ASK_WINDOW_MS = 600_000L
    // peer -> (запрошенная версия, время запроса в мс).
    private val profileAsked = HashMap<String, Pair<Int, Long>>()

    /** Догнать версию профиля пира: если версия из записи друга не совпадает с синхронизированной
     *  у аватаров — просим профиль у пира по каналу. */
    fun syncProfileIfNeeded(peer: String) = io.execute {
        val db = app.db ?: return@execute
        val f = db.friend(peer) ?: return@execute
        if (f.status != "accepted" || peer == app.me?.pub) return@execute
        val have = Avatars.syncedVersion(peer)
        val want = f.profileVersion
        // A matching version is trusted only when it is above 0. With version 0 the profile is
        // always requested, subject to the window.
        if (have != null && have == want && want > 0) return@execute
        val now = System.currentTimeMillis()
        // profileAsked is a plain HashMap and io runs tasks in parallel, so every access holds
        // this lock. The key pairs the version with the time, so a newer version is asked at once,
        // even inside the window.
        synchronized(profileAsked) {
            val prev = profileAsked[peer]
            if (prev != null && prev.first == want && now - prev.second < PROFILE_ASK_WINDOW_MS) return@execute
            profileAsked[peer] = want to now
        }
        // The request is made outside the lock.
        link(peer).requestProfile()
    }

    /** Догнать исходящие передачи пиру, стоящие на паузе или в отправке. */
    fun resume(peer: String) {
        val db = app.db ?: return
        db.sql.rows(
            "SELECT id FROM files WHERE peer=? AND direction='out' AND state IN ('paused','sending','uploading')", peer,
        )?.forEach { row -> row["id"]?.toString()?.let { retries.remove(it); deliver(peer, it) } }
    }

    /** Повторить исходящую передачу файла из сообщения. */
    fun retry(peer: String, messageId: String) {
        val db = app.db ?: return
        val id = db.sql.row("SELECT id FROM files WHERE message_id=? AND direction='out'", messageId)
            ?.get("id")?.toString() ?: return
        // Only 'failed' rows move to 'paused'. Transfers in any other state keep their state.
        app.db?.sql?.exec("UPDATE files SET state='paused' WHERE id=? AND state='failed'", id)
        retries.remove(id); deliver(peer, id)
    }

    /** Попросить пира выслать файл по его id. */
    fun request(peer: String, remoteId: String, onError: (String) -> Unit) = io.execute {
        try {
            val ch = link(peer).openChannel()
            ch.sendText(buildJsonObject { put("op", "file-request"); put("id", remoteId) })
        } catch (e: Exception) { app.onMain { onError("Не вышло попросить файл: ${e.message ?: "канал не открылся"}") } }
    }

    private fun jsonOf(v: Any?): JsonPrimitive = when (v) {
        // Numbers and booleans keep their JSON type; any other value is sent as its toString().
        null -> JsonNull
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }

    private fun DataChannel.sendText(o: JsonObject): Boolean =
        send(DataChannel.Buffer(ByteBuffer.wrap(o.toString().toByteArray()), false))

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { stream ->
            val buf = ByteArray(65536)
            while (true) {
                val read = stream.read(buf)
                if (read < 0) break
                md.update(buf, 0, read)
            }
        }
        // Lowercase hex, 64 characters for SHA-256.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Входящий файл, принимаемый во временный part-файл. */
    private class Incoming(val fileRow: String, val mid: String, val part: File, val out: FileOutputStream,
                           val size: Long, val sha: String, val name: String) {
        var received: Long = 0
    }

    internal class Link(private val peer: String) {
        private val sending = java.util.concurrent.locks.ReentrantLock()

        @Volatile private var channel: DataChannel? = null
        @Volatile private var reply: CompletableFuture<JsonObject>? = null
        private var incoming: Incoming? = null
        @Volatile private var dev: String? = null

        private var pc: PeerConnection? = null
        private var channelReady: CompletableFuture<DataChannel>? = null
        private var pendingVersion = 0
        private var polite = false
        private var camSender: RtpSender? = null
        private var micSender: RtpSender? = null
        private var makingOffer = false
        private var ignoreOffer = false
        private var assetIn: java.io.ByteArrayOutputStream? = null
        private var assetOffer: JsonObject? = null

        @Volatile private var aborted = false
    }
}
