/*
 * Keeps per-sender symmetric hash chains for club messages in four tables: the user's own chain,
 * chains received from others, kept keys of skipped messages, and envelopes still waiting for a
 * key. seal steps the user's own chain once per message and signs the result. It reports which
 * recipients have not yet been handed the chain; myKey and notGiven add to or take from that
 * handed-out set. acceptKey stores a chain received from another member. open verifies the
 * signature, then either walks that chain forward or uses a kept skipped key, and throws NoKey so
 * the caller can postpone the envelope and retry it through postponed.
 */
package ru.solsalin.protocol

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// Ключи отправителей для клуба: у каждого отправителя своя HMAC-цепочка.
class SenderKeys(private val sql: Sql, private val me: Identity, private val na: Sodium) {

    companion object {
        const val VERSION = 1
        /**
         * At most this many message keys just below the opened index are kept for late arrivals.
         */
        const val MAX_SKIPPED = 2000L
        /**
         * Largest forward gap open will walk, which bounds the HMAC work for one message.
         */
        const val MAX_JUMP = 1000000L
        /**
         * Eight days in seconds, used both as the expiry of pending envelopes and as the largest
         * accepted message age.
         */
        const val WAIT_FOR_KEY = 8 * 24 * 3600.0
        const val KEEP_KEYS = 24 // сколько старых ключей помним от одного отправителя

        /**
         * Envelopes built by seal carry g = 1.
         */
        fun isGroup(e: JsonObject): Boolean = e["g"]?.jsonPrimitive?.longOrNull == 1L
    }

    private val kidRegex = Regex("[0-9a-f]{32}")

    init {
        // Pending envelopes whose key never arrived within WAIT_FOR_KEY are dropped whenever an
        // instance is created.
        sql.exec("DELETE FROM club_pending WHERE got < ?", nowSeconds() - WAIT_FOR_KEY)
    }

    private fun nowSeconds(): Double = System.currentTimeMillis() / 1000.0

    /**
     * Only the low 8 bits of i go into the MAC, and step only passes 1 or 2.
     */
    private fun hmac(key: ByteArray, i: Int): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(byteArrayOf(i.toByte()))
        }

    // Шаг цепочки: ключ сообщения и следующее звено.
    private fun step(chain: ByteArray): Pair<ByteArray, ByteArray> = hmac(chain, 1) to hmac(chain, 2)

    // Подписывается всё, кроме подписи: метка протокола, клуб, kid, номер, nonce и шифртекст.
    private fun signed(cid: String, kid: String, i: Long, n: ByteArray, ct: ByteArray): ByteArray =
        ("lina.club.v$VERSION|$cid|$kid|$i|").toByteArray(Charsets.UTF_8) + n + ct

    // Готовый конверт, кому ещё надо выдать ключ, и сам ключ.
    data class Sealed(val envelope: ByteArray, val giveTo: List<String>, val key: JsonObject)

    /**
     * Runs in one transaction. The returned key holds the chain and index from before stepping, so
     * a holder can derive this message's key and every later one. The stored row moves to the next
     * link and i + 1. For example, a stored i of 5 sends message 5 and leaves 6.
     */
    fun seal(cid: String, members: List<String>, recipients: List<String>, payload: JsonObject): Sealed =
        sql.transaction {
            val memberSet = members.toSet()
            /**
             * Recipients are deduplicated and sorted, so giveTo comes out in a stable order.
             */
            val giveTo = recipients.toSortedSet().toList()
            val myRow = sql.row("SELECT * FROM club_my_skeys WHERE club=?", cid)
            var given = myRow?.s("given")?.let {
                (Envelope.json.parseToJsonElement(it) as JsonArray).map { e -> e.jsonPrimitive.content }.toSet()
            } ?: emptySet()
            // Если кто-то из получивших ключ выбыл из клуба, ключ заводится заново.
            val keyAlive = myRow != null && (given - memberSet).isEmpty()
            /**
             * If any holder has left the club, the chain is rebuilt at index 0 with a new kid, and
             * given is cleared so every recipient needs the new key.
             */
            val (kid, chain, i) = if (keyAlive) {
                Triple(myRow!!.s("kid"), myRow.b("chain"), myRow.l("i"))
            } else {
                given = emptySet()
                Triple(na.random(16).hex(), na.random(32), 0L)
            }

            /**
             * Recipients in need are written into given before the caller delivers the key;
             * notGiven can take one back out.
             */
            val need = giveTo.filterNot { it in given }
            val key = buildJsonObject {
                put("kid", kid); put("chain", B64.url(chain)); put("i", i)
            }

            val (mk, next) = step(chain)
            // Пока kid тот же, время создания ключа сохраняется.
            val created = if (myRow != null && myRow.s("kid") == kid) myRow.d("created") else nowSeconds()
            sql.exec(
                "INSERT OR REPLACE INTO club_my_skeys VALUES (?,?,?,?,?,?)",
                cid, kid, next, i + 1, PyJson.dumps((given + need).sorted(), false), created,
            )

            val nonce = na.random(24)
            val ct = na.secretboxSeal(payload.toString().toByteArray(Charsets.UTF_8), nonce, mk)
            /**
             * The signature covers the protocol label, club, kid, index, nonce and ciphertext, so
             * none of them can be changed without open rejecting the envelope.
             */
            val sig = me.sign(signed(cid, kid, i, nonce, ct))
            val envelope = buildJsonObject {
                put("v", VERSION); put("g", 1); put("from", me.pub); put("club", cid)
                put("kid", kid); put("i", i)
                put("n", B64.url(nonce)); put("ct", B64.url(ct)); put("sig", B64.url(sig))
            }.toString().toByteArray(Charsets.UTF_8)
            Sealed(envelope, need, key)
        }

    /**
     * The pubkey is dropped from given, so the next seal lists it in giveTo again; with no own
     * chain nothing happens.
     */
    fun notGiven(cid: String, pubkey: String) {
        val given = sql.row("SELECT given FROM club_my_skeys WHERE club=?", cid)?.s("given") ?: return
        val old = (Envelope.json.parseToJsonElement(given) as JsonArray).map { it.jsonPrimitive.content }.toSet()
        sql.exec("UPDATE club_my_skeys SET given=? WHERE club=?", PyJson.dumps((old - pubkey).sorted(), false), cid)
    }

    // Отдаёт свой ключ и помечает, что он выдан `to`.
    fun myKey(cid: String, to: String): JsonObject? {
        // Hands out the current chain position, which is the next unsent index, so the receiver
        // can open only messages from that index on.
        val row = sql.row("SELECT * FROM club_my_skeys WHERE club=?", cid) ?: return null
        val old = (Envelope.json.parseToJsonElement(row.s("given")) as JsonArray).map { it.jsonPrimitive.content }.toSet()
        sql.exec("UPDATE club_my_skeys SET given=? WHERE club=?", PyJson.dumps((old + to).sorted(), false), cid)
        return buildJsonObject {
            put("kid", row.s("kid")); put("chain", B64.url(row.b("chain")))
            put("i", row.l("i"))
        }
    }

    /**
     * Returns false on malformed input and true once the key is stored or was already known.
     */
    fun acceptKey(cid: String, sender: String, body: JsonObject): Boolean {
        val kid = body.str("kid")
        val chain = try {
            B64.fromUrl(body.str("chain"))
        } catch (e: Exception) {
            return false
        }
        val i = body["i"]?.jsonPrimitive?.longOrNull ?: return false
        // kid must be 32 lowercase hex characters, the chain 32 bytes, and i in [0, 10^9).
        if (!kidRegex.matches(kid) || chain.size != 32 || 0 > i || i >= 1_000_000_000L) return false

        sql.transaction {
            // INSERT OR IGNORE keeps an existing row for the same kid, so a repeated key never
            // rewinds an advanced chain.
            sql.exec("INSERT OR IGNORE INTO club_skeys VALUES (?,?,?,?,?,?)", cid, sender, kid, chain, i, nowSeconds())
            // Хвосты — чтобы не складывать чужие ключи до конца света.
            val stale = sql.rows(
                "SELECT kid FROM club_skeys WHERE club=? AND sender=? ORDER BY got DESC LIMIT -1 OFFSET ?",
                cid, sender, KEEP_KEYS,
            )
            // Only the newest KEEP_KEYS rows by receipt time survive; older kids lose their
            // skipped keys too.
            for (old in stale) {
                sql.exec("DELETE FROM club_skeys WHERE club=? AND sender=? AND kid=?", cid, sender, old.s("kid"))
                sql.exec("DELETE FROM club_skipped WHERE club=? AND sender=? AND kid=?", cid, sender, old.s("kid"))
            }
        }
        return true
    }

    // Прочитать присланное. NoKey значит «ключа ещё нет».
    @Throws(ProtocolException::class)
    fun open(sender: String, e: JsonObject): JsonObject {
        // Signature and sender checks come before any database access, so a forged envelope
        // touches no state.
        val cid = e.str("club"); val kid = e.str("kid")
        val i = e["i"]?.jsonPrimitive?.longOrNull ?: throw ProtocolException("в конверте клуба нет номера")
        val nonce = B64.fromUrl(e.str("n")); val ct = B64.fromUrl(e.str("ct"))
        val sig = B64.fromUrl(e.str("sig"))
        if (e.str("from") != sender) throw ProtocolException("отправитель в конверте не тот, что назвал релей")
        if (!na.verify(sig, signed(cid, kid, i, nonce, ct), B64.fromUrl(sender))) {
            throw ProtocolException("подпись отправителя не сходится")
        }

        // Without a stored chain for this kid, NoKey is thrown and the caller may postpone the
        // envelope.
        val obj = sql.transaction {
            val key = sql.row("SELECT chain, i FROM club_skeys WHERE club=? AND sender=? AND kid=?", cid, sender, kid)
                ?: throw NoKey()
            var chain = key.b("chain")
            val start = key.l("i")

            val skippedHere: List<Pair<Long, ByteArray>>
            val mk: ByteArray
            val newChain: ByteArray?
            if (i < start) {
                // Старее и непрочитано — открыть можно, если ключ пропущенного письма ещё хранится.
                val keptRow = sql.row("SELECT mk FROM club_skipped WHERE club=? AND sender=? AND kid=? AND i=?", cid, sender, kid, i)
                    ?: throw ProtocolException("письмо уже прочитано или слишком старое")
                mk = keptRow.b("mk"); newChain = null; skippedHere = emptyList()
            } else {
                // A gap larger than MAX_JUMP is refused before any stepping.
                if (i - start > MAX_JUMP) throw ProtocolException("номер письма убежал вперёд")
                val pending = mutableListOf<Pair<Long, ByteArray>>()
                // Walks from the stored index to i and keeps only the last MAX_SKIPPED keys. For
                // example, start 0 and i 2500 keep the keys for 500 through 2499.
                var n = start
                while (n < i) {
                    val (k, next) = step(chain); chain = next
                    if (n >= i - MAX_SKIPPED) pending.add(n to k)
                    n += 1
                }
                val (k, next) = step(chain)
                mk = k; newChain = next; skippedHere = pending
            }

            // Decryption failure throws before any write, so the stored chain stays where it was.
            val plain = na.secretboxOpen(ct, nonce, mk) ?: throw ProtocolException("письмо клуба не расшифровывается")

            if (newChain == null) {
                // Ключ пропущенного письма годится один раз.
                sql.exec("DELETE FROM club_skipped WHERE club=? AND sender=? AND kid=? AND i=?", cid, sender, kid, i)
            } else {
                // After a successful decrypt the chain moves past i, the skipped keys are saved,
                // and any kept key below i - MAX_SKIPPED is pruned.
                sql.exec("UPDATE club_skeys SET chain=?, i=? WHERE club=? AND sender=? AND kid=?", newChain, i + 1, cid, sender, kid)
                for ((k, v) in skippedHere) sql.exec("INSERT OR IGNORE INTO club_skipped VALUES (?,?,?,?,?,?)", cid, sender, kid, k, v, nowSeconds())
                sql.exec("DELETE FROM club_skipped WHERE club=? AND sender=? AND kid=? AND i < ?", cid, sender, kid, i - MAX_SKIPPED)
            }

            Envelope.json.parseToJsonElement(plain.decodeToString()).jsonObject
        }
        // The inner club id must match the outer one. A ts older than WAIT_FOR_KEY or more than
        // 300 seconds ahead is rejected, and a missing ts skips the age check.
        if (obj.str("club_id") != cid) throw ProtocolException("внутри письма другой клуб")
        obj["ts"]?.jsonPrimitive?.doubleOrNull?.let {
            val age = nowSeconds() - it
            if (age > WAIT_FOR_KEY || age < -300) throw ProtocolException("письмо клуба протухло или из будущего")
        }
        // _sender is added so callers see who sent it.
        return JsonObject(obj + ("_sender" to JsonPrimitive(sender)))
    }

    class NoKey : Exception()

    // Отложенно: ключ придёт обменом, и письмо доберётся до прочтения.
    // Но от одного отправителя копится не больше 500 писем.
    fun postpone(blobId: String, cid: String, sender: String, envelope: JsonObject) {
        /**
         * Once this club and sender reach 500 pending rows, further envelopes are dropped without
         * notice.
         */
        val pileCount =
            sql.row("SELECT COUNT(*) n FROM club_pending WHERE club=? AND sender=?", cid, sender)?.l("n") ?: 0L
        if (pileCount >= 500) return
        sql.exec("INSERT OR IGNORE INTO club_pending VALUES (?,?,?,?,?)", blobId, cid, sender, envelope.toString(), nowSeconds())
    }

    /**
     * Returned oldest first, so envelopes are retried in arrival order.
     */
    fun postponed(cid: String, sender: String): List<Pair<String, JsonObject>> =
        sql.rows("SELECT id, raw FROM club_pending WHERE club=? AND sender=? ORDER BY got", cid, sender)
            .map { it.s("id") to (Envelope.json.parseToJsonElement(it.s("raw")).jsonObject) }

    fun dropPostponed(blobId: String) {
        sql.exec("DELETE FROM club_pending WHERE id=?", blobId)
    }

    // Всё о клубе стирается.
    fun forgetClub(cid: String) {
        for (table in listOf("club_my_skeys", "club_skeys", "club_skipped", "club_pending")) {
            // Table names come only from the fixed list, never from input.
            sql.exec("DELETE FROM $table WHERE club=?", cid)
        }
    }

    // Своя цепочка не трогается.
    fun forgetPerson(cid: String, pubkey: String) {
        // The given list in the user's own row is left as is.
        for (table in listOf("club_skeys", "club_skipped", "club_pending")) {
            sql.exec("DELETE FROM $table WHERE club=? AND sender=?", cid, pubkey)
        }
    }
}
