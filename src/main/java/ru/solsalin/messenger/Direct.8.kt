package ru.solsalin.messenger

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.PeerConnection
import ru.solsalin.protocol.Clubs
import ru.solsalin.protocol.row

object Direct {

    private lateinit var app: Lina

    /** Связь с одним пиром. */
    class Link(private val peer: String) {
        /**
         * Read on every pass of the send loop and set from another thread, hence volatile.
         */
        @Volatile
        var aborted = false

        @Volatile
        var channel: DataChannel? = null
        var pc: PeerConnection? = null

        @Volatile
        var reply: CompletableFuture<JsonObject>? = null

        private var incoming: Incoming? = null
        private val sending = ReentrantLock()

        /** Завершает приём: проверяет размер и хеш, затем отмечает файл принятым или сбойным. */
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun finishReceive() {
            val inc = incoming ?: return
            // Cleared before closing, so a repeated call returns at once instead of finishing the
            // same file twice.
            incoming = null
            inc.out.close()
            val db = app.db ?: return
            // The size must match exactly; an empty expected hash skips the hash check.
            if (inc.part.length() == inc.size && (inc.sha.isEmpty() || sha256(inc.part) == inc.sha)) {
                val file = Clubs.uniqueFile(inc.part.parentFile!!, inc.name)
                inc.part.renameTo(file)
                db.sql.exec(
                    "UPDATE files SET state='done', path=?, name=?, received=? WHERE id=?",
                    file.absolutePath, file.name, inc.size, inc.fileRow,
                )
                log("принят ${file.name}, ${inc.size} Б")
                app.post("file.done", mapOf("pubkey" to peer, "id" to inc.mid))
                return
            }
            inc.part.delete()
            db.sql.exec("UPDATE files SET state='failed' WHERE id=?", inc.fileRow)
            log("файл ${inc.name} не сошёлся: ${inc.part.length()} из ${inc.size}")
            app.post("message.failed", mapOf("pubkey" to peer, "id" to inc.mid))
        }

        /** Прерывает приём, запоминая, сколько байт уже получено. */
        fun dropIncoming() {
            val inc = incoming ?: return
            // Cleared first for the same reason as in finishReceive.
            incoming = null
            try {
                inc.out.close()
            } catch (_: Exception) {
                // ошибка закрытия не мешает отложить приём
            }
            // The part file is kept, and its current length is stored as the received count.
            app.db?.sql?.exec(
                "UPDATE files SET state='paused', received=? WHERE id=?", inc.part.length(), inc.fileRow,
            )
            log("приём «${inc.name}» прерван на ${inc.part.length()} из ${inc.size}")
            app.post("file.paused", mapOf("pubkey" to peer, "id" to inc.mid))
        }

        fun send(
            fileId: String, mid: String, file: File, name: String, mime: String,
            extra: Map<String, Any?> = emptyMap(), requested: Boolean = false,
        ) {
            // Файлы одного получателя идут друг за другом.
            sending.withLock { sendNow(fileId, mid, file, name, mime, extra, requested) }
        }

        /** Предлагает файл через file-offer, ждёт ответа и передаёт байты блоками. */
        private fun sendNow(
            fileId: String, mid: String, file: File, name: String, mime: String,
            extra: Map<String, Any?>, requested: Boolean,
        ) {
            val dc = openChannel()
            val answer = CompletableFuture<JsonObject>()
            // The future is published before the offer goes out, so an answer that arrives at once
            // still finds it.
            reply = answer
            sendText(dc, buildJsonObject {
                put("op", "file-offer")
                put("name", name)
                put("size", file.length())
                put("mime", mime)
                put("sha256", sha256(file))
                put("batch", JsonNull)
                put("id", fileId)
                put("requested", requested)
                for ((k, v) in extra) put(k, jsonOf(v))
            })

            // Ждём ответа на предложение не дольше 10 секунд.
            val resp = try {
                answer.get(10, TimeUnit.SECONDS)
            } catch (_: TimeoutException) {
                throw Silent()
            } catch (e: ExecutionException) {
                // The wrapped cause is rethrown so the caller sees the original exception.
                throw (e.cause ?: e)
            } finally {
                // Cleared in every case, so a late answer cannot complete a future nobody waits
                // on.
                reply = null
            }

            val db = app.db ?: return
            val from = when (str(resp, "op")) {
                // Получатель отклонил явно.
                "file-error" -> throw Refused(
                    "У друга: " + str(resp, "reason").ifEmpty { "неизвестно" }
                )
                // Отложил приём: сообщение помечаем отправленным, файл — предложенным.
                "file-defer" -> {
                    db.setState(mid, "sent")
                    db.sql.exec("UPDATE files SET state='offered' WHERE id=?", fileId)
                    app.post("message.sent", mapOf("pubkey" to peer, "id" to mid))
                    return
                }
                else -> (resp["from"]?.jsonPrimitive?.longOrNull ?: 0L)
            }

            // Reset before the loop so an abort flag left by an earlier transfer does not stop
            // this one.
            aborted = false
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(from)
                val buf = ByteArray(262144)
                var pos = from
                // Resumes from the offset the receiver asked for. For a 600000-byte file from 0,
                // three blocks go out: 262144, 262144 and 75712 bytes.
                while (pos < file.length()) {
                    if (aborted) error("Друг прервал приём")
                    val dw = dc
                    val dead = dw.state() != DataChannel.State.OPEN ||
                        pc?.connectionState() in listOf(
                            PeerConnection.PeerConnectionState.FAILED,
                            PeerConnection.PeerConnectionState.CLOSED,
                        )
                    if (dead) error("Связь оборвалась")

                    // Буфер канала растёт в памяти: ждём, пока в нём не станет меньше 2 МБ.
                    if (dw.bufferedAmount() > 2097152L) {
                        // Continue skips the read, so no bytes are taken from the file until the
                        // buffer drains; the channel is polled every 40 ms.
                        Thread.sleep(40); continue
                    }
                    val n = raf.read(buf)
                    if (n <= 0) break
                    // copyOf(n) trims the block to the bytes actually read, so a short last block
                    // carries no stale tail from the reused buffer.
                    dw.send(DataChannel.Buffer(ByteBuffer.wrap(buf.copyOf(n)), true))
                    pos += n
                }
            }
            // Дожидаемся, пока канал дошлёт всё, что ещё висит в буфере.
            while (dc.bufferedAmount() > 0 && dc.state() == DataChannel.State.OPEN) Thread.sleep(50)

            sendText(dc, buildJsonObject { put("op", "file-end") })
            db.setState(mid, "sent")
            db.sql.exec(
                "UPDATE files SET state='done', sha256=? WHERE id=?", sha256(file), fileId,
            )
            app.post("message.sent", mapOf("pubkey" to peer, "id" to mid))
            log("отправлен $name")
        }

        /** Отдать файл по просьбе получателя. */
        fun serve(id: String, dc: DataChannel) {
            val db = app.db
            val row = db?.sql?.let {
                it.row(
                    "SELECT message_id, path, mime, name FROM files WHERE id=? AND peer=? AND direction='out'",
                    id, peer,
                )
            }
            val file = row?.get("path")?.toString()?.let(::File)?.takeIf { it.exists() }
            // A missing row, missing database or missing file is answered with file-error rather
            // than silence.
            if (row == null || file == null) {
                sendText(dc, buildJsonObject {
                    put("op", "file-error")
                    put("reason", "файл больше недоступен, попросите отправить заново")
                })
                return
            }
            // Для голосового сообщения передаём пометку и длительность.
            val meta = app.db?.let { it.history(peer)?.find { m -> m.id == row["message_id"].toString() } }?.meta
            val extra = buildMap<String, Any> {
                val duration = meta?.get("duration")?.jsonPrimitive?.intOrNull
                // Marked as voice only when the stored duration is an integer.
                if (duration != null) { put("voice", true); put("duration", duration) }
            }
            // Failures are logged here and not passed to the caller.
            try {
                send(id, row["message_id"].toString(), file,
                    row["name"]?.toString() ?: file.name, row["mime"]?.toString() ?: "",
                    extra, requested = true)
            } catch (e: Exception) {
                log("по просьбе не отдал: ${e.message}")
            }
        }
    }

    /** Получатель отклонил файл. */
    private class Refused(msg: String) : IllegalStateException(msg)

    /** Получатель не ответил на предложение. */
    private class Silent : IllegalStateException("Друг не ответил")
}
