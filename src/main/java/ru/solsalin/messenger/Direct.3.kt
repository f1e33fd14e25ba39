package ru.solsalin.messenger

import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.solsalin.protocol.row

object Direct {
	private lateinit var app: Lina
	private val io = Executors.newCachedThreadPool { Thread(it, "lina-direct") }
	private val timer = Timer("lina-timer", true)
	// счётчики повтора
	private val retries = ConcurrentHashMap<String, Int>()

	private fun deliver(peer: String, fileId: String, onError: ((String) -> Unit)? = null) {
		// Runs on the io pool, so timer callbacks never block the timer thread.
		io.execute { deliverNow(peer, fileId, onError) }
	}

	private fun deliverNow(peer: String, fileId: String, onError: ((String) -> Unit)?) {
		val db = app.db ?: return
		val f = db.sql.row("SELECT message_id, path, mime, name, state FROM files WHERE id=?", fileId) ?: return
		if (f["state"] == "done") return
		if (f["state"] == "offered") return
		val mid = f["message_id"].toString()
		val path = f["path"].toString()
		val mime = f["mime"]?.toString() ?: ""
		val name = f["name"].toString()
		val m = db.history(peer).firstOrNull { it.id == mid }
		val meta = mutableMapOf<String, Any>()
		m?.meta?.get("duration")?.jsonPrimitive?.intOrNull?.let {
			meta["voice"] = true
			meta["duration"] = it
		}
		m?.meta?.get("batch")?.jsonPrimitive?.takeIf { it.isString }?.content?.let { meta["batch"] = it }

		var lk: Link? = null
		try {
			val file = File(path)
			if (!file.exists()) {
				throw Refused("Файла больше нет на телефоне — отправьте заново.")
			}
			if (peer != app.me?.pub && db.friend(peer)?.online != true) {
				if (deliverViaRelay(file, peer, fileId, db, mid, name, mime, m, meta, "друг не в сети")) return
			}
			// большой файл самому себе — сначала через relay
			if (peer == app.me?.pub && file.length() > 5_242_880L) {
				if (deliverViaRelay(file, peer, fileId, db, mid, name, mime, m, meta, "себе")) return
			}
			// Reached when relay was not used, so the generic catch tries relay again, then
			// pauses.
			if (peer != app.me?.pub && db.friend(peer)?.online != true) {
				throw IllegalStateException("друг не в сети")
			}
			db.sql.exec("UPDATE files SET state='sending' WHERE id=?", fileId)
			app.post("message.sent", mapOf("pubkey" to peer, "id" to mid))
			val li = link(peer)
			lk = li
			// A Silent peer gets one reset and one resend; a second Silent falls through to the
			// pause-and-retry path.
			try {
				li.send(fileId, mid, file, name, mime, meta, false)
			} catch (x: Silent) {
				log("друг молчит — пересобираю соединение")
				li.reset()
				li.send(fileId, mid, file, name, mime, meta, false)
			}
			retries.remove(fileId)
			if (peer != app.me?.pub && m != null) {
				app.messenger?.sync("out", mapOf("peer" to peer, "id" to mid, "text" to "", "kind" to m.kind, "meta" to m.meta, "ts" to m.ts))
			}
		} catch (r: Refused) {
			retries.remove(fileId)
			db.setState(mid, "failed")
			db.sql.exec("UPDATE files SET state='failed' WHERE id=?", fileId)
			app.post("message.failed", mapOf("pubkey" to peer, "id" to mid))
			app.onMain { onError?.invoke(r.message ?: "файл не ушёл") }
		} catch (e: Exception) {
			lk?.reset()
			if (deliverViaRelay(File(path), peer, fileId, db, mid, name, mime, m, meta, e.message ?: "прямой канал не встал")) return
			log("«$name» на паузе: ${e.message}")
			lk?.reset()
			db.setState(mid, "queued")
			db.sql.exec("UPDATE files SET state='paused' WHERE id=?", fileId)
			app.post("message.sent", mapOf("pubkey" to peer, "id" to mid))
			val n = retries.merge(fileId, 1) { a, _ -> a + 1 } ?: 1
			// Backoff in seconds doubles from 20 and the shift stops at 4, so tries 1 to 5 wait
			// 20, 40, 80, 160, then 300 (320 capped), and 300 from then on.
			val d = minOf(20L shl (n - 1).coerceAtMost(4), 300L)
			timer.schedule(object : TimerTask() {
				// Re-sends only if the file is still paused, so a file that finished or failed in
				// the meantime is left alone.
				override fun run() { if (app.db?.sql?.row("SELECT state FROM files WHERE id=?", fileId)?.get("state") == "paused") deliver(peer, fileId) }
			}, d * 1000)
		}
	}

	private class Refused(msg: String) : IllegalStateException(msg)
	private class Silent : IllegalStateException("Друг не ответил")
}
