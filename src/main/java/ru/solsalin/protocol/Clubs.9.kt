package ru.solsalin.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class Clubs(
    private val messenger: Messenger,
    private val sql: Sql,
) {

    companion object {
        private val HISTORY_KINDS = setOf("text", "стикер")
    }

    /** Sets or clears the readonly flag of channel [channelId] in the profile copy [d]. */
    private fun setReadonlyChannel(channelId: String, readonly: Boolean, d: MutableMap<String, JsonElement>) {
        val ch = (d["channels"] as JsonArray).map { it as JsonObject }
        // Only the matching channel changes. Clearing the flag removes the key rather than setting
        // it to false.
        d["channels"] = JsonArray(ch.map { if (str(it, "id") == channelId) if (readonly) JsonObject(it + ("readonly" to JsonPrimitive(true))) else JsonObject(it - "readonly") else it })
    }

    /**
     * Досылка администратором истории клуба участнику [pubkey] личным сообщением.
     *   [ch] == null — все текстовые каналы, иначе только [ch];
     *   [ids] != null — только сообщения с этими идентификаторами,
     *                   иначе — начиная с [since], без системных.
     *
     * Файлы досылаются только упоминанием, без данных.
     *
     * Возвращает количество досланных сообщений.
     */
    @Throws(ProtocolException::class)
    fun sendHistory(cid: String, pubkey: String, ch: String? = null,
                    since: Double = 0.0, ids: List<String>? = null): Int {
        val clb = needAdmin(cid)
        if (pubkey == me.pub ||
            clb.members.none { it.pubkey == pubkey }) throw ProtocolException("Дослать можно только участнику клуба.")
        // The empty id is always listed as a text channel, so the general channel can be chosen
        // and is included when ch is null.
        val text = (listOf("") + clb.channels.filter { str(it, "kind") == "text" }.map { str(it, "id") })
        val chosen = ch?.let { listOf(it) } ?: text
        for (c in chosen) {
            if (c !in text) throw ProtocolException("Такого текстового канала нет.")
        }
        val items = chosen
            .flatMap { c -> messenger.db.history(conversation(cid, c), 2000).filter {
                // When ids is given, since and the system-message filter do not apply.
                if (ids != null) it.id in ids else it.ts >= since && it.kind != "система" }
                .map { c to it } }
            .sortedBy { it.second.ts }
            .takeLast(2000)
        var buf = mutableListOf<JsonObject>()
        var bytes = 0
        var sent = 0

        fun flush() {
            if (buf.isEmpty()) return
            messenger.sendPersonal(pubkey, "club_history", mapOf("club_id" to cid, "items" to JsonArray(buf)))
            buf = mutableListOf()
            bytes = 0
        }
        for ((channel, m) in items) {
            val author = if (m.direction == "out") me.pub else str(m.meta, "author")
            if (author.isNullOrEmpty() || author == pubkey) continue   // no author, or the recipient's own message
            val item =
                if (m.kind in HISTORY_KINDS)
                    buildJsonObject {
                        put("id", JsonPrimitive(m.id)); put("ch", JsonPrimitive(channel)); put("ts", JsonPrimitive(m.ts))
                        put("text", JsonPrimitive(m.body)); put("kind", JsonPrimitive(m.kind))
                        put("reply_to", m.replyTo?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("author", JsonPrimitive(author))
                        put("sig", JsonPrimitive(str(m.meta, "sig")))
                        put("meta", JsonObject(m.meta.filterKeys { it !in LOCAL_FIELDS }))
                    }
                else {
                    // other kinds: only a text mention of the file with its name and size
                    val size = m.meta["size"]?.jsonPrimitive?.longOrNull ?: 0L
                    buildJsonObject {
                        put("id", JsonPrimitive(m.id)); put("ch", JsonPrimitive(channel)); put("ts", JsonPrimitive(m.ts))
                        put("kind", JsonPrimitive("text")); put("author", JsonPrimitive(author))
                        // A mention carries an empty sig, so the receiver stores it as unsigned,
                        // marked with who sent it.
                        put("sig", JsonPrimitive(""))
                        put("text", JsonPrimitive("Файл «${str(m.meta, "file").ifEmpty { m.body.ifEmpty { "файл" } }}», ${sizeText(size)} — досылается только упоминание"))
                        put("meta", JsonObject(emptyMap()))
                    }
                }
            val n = item.toString().toByteArray().size
            // Each batch stays within 122880 bytes (120 KiB) of serialized JSON. An item larger
            // than that could never fit a batch, so it is dropped and does not count toward the
            // result.
            if (n > 122880) continue           // a single item over the limit is skipped
            // Flush before adding when the item would overflow. For example, with 100000 bytes
            // buffered, a 30000-byte item starts a new batch.
            if (bytes + n > 122880) flush()
            buf.add(item); bytes += n; sent++
        }
        flush()
        return sent
    }

    private fun sizeText(n: Long) = when {
        // Examples: 1572864 gives "1,5 МБ". 1536 gives "1 КБ", because whole kilobytes are
        // truncated.
        n >= 1048576 -> "%.1f МБ".format(n / 1048576.0).replace('.', ',')
        n >= 1024 -> "${n / 1024} КБ"
        else -> "$n Б"
    }

    // ---------------------------------------------------------------- приём
    /**
     * Вливание пришедшей от администратора истории с проверкой подписи автора каждого пункта.
     * Пункт с сошедшейся подписью принимается от имени автора; пункт без подписи
     * помечается «со слов» с указанием досылающего; пункт с несошедшейся подписью отбрасывается.
     */
    private fun historyArrived(from: String, body: JsonObject) {
        val cid = str(body, "club_id")
        val clb = club(cid)
        if (clb == null || clb.state != "member" ||
            !isAdmin(clb, from)) return   // только админ, и только в свой клуб

        val channels = (listOf("") + clb.channels.filter { str(it, "kind") == "text" }.map { str(it, "id") }).toSet()
        val added = mutableMapOf<String, Int>()
        // At most 2000 items are processed. A body without an items array is ignored.
        for (op in (body["items"] as? JsonArray)?.take(2000) ?: return) {
            val it = op as? JsonObject ?: continue
            val mid = str(it, "id"); val ch = str(it, "ch"); val author = str(it, "author")
            val kind = str(it, "kind")
            val ts = it["ts"]?.jsonPrimitive?.doubleOrNull ?: continue
            // The id must be exactly 32 lowercase hex characters, and the channel must be one of
            // this club's text channels.
            if (!Regex("[0-9a-f]{32}").matches(mid) || ch !in channels || author.isNullOrEmpty() ||
                kind !in HISTORY_KINDS) continue          // unknown kinds are not accepted from history
            // Messages that are already stored are skipped, so re-sent history does not duplicate
            // them.
            if (row(sql, "SELECT 1 x FROM messages WHERE id=?", mid) != null) continue
            // fields received from the network are not trusted
            val meta = ((it["meta"] as? JsonObject) ?: JsonObject(emptyMap())).filterKeys { k -> k !in LOCAL_FIELDS }
            // The text is truncated before the signed object is built, so the check covers the
            // truncated text.
            val text = str(it, "text").take(20000)
            val signed = buildJsonObject {
                put("sig", JsonPrimitive(str(it, "sig"))); put("ts", JsonPrimitive(ts)); put("id", JsonPrimitive(mid))
                put("text", JsonPrimitive(text)); put("вид", JsonPrimitive(kind))
                it["reply_to"]?.let { v -> put("reply_to", v) }
            }
            val validSig = validSignature(author, cid, ch, signed, meta)
            // a signed item whose signature does not match is dropped
            if (str(it, "sig").isNotEmpty() && validSig.isEmpty()) continue
            val fullMeta = meta + ("author" to JsonPrimitive(author)) + ("дослал" to JsonPrimitive(from)) +
                (if (validSig.isNotEmpty()) "sig" to JsonPrimitive(validSig) else "со_слов" to JsonPrimitive(from))
            // Only messages that addMessage reports as added are counted.
            if (messenger.db.addMessage(Message(mid, conversation(cid, ch),
                    if (author == me.pub) "out" else "in", kind, text, ts,
                    "delivered", str(it, "reply_to").ifEmpty { null },
                    JsonObject(fullMeta)))) added[ch] = (added[ch] ?: 0) + 1
        }
        for ((ch, n) in added) {
            val name = clb.channels.firstOrNull { str(it, "id") == ch }?.let { str(it, "name") } ?: clb.general.ifEmpty { "общий" }
            system(conversation(cid, ch),
                "${displayName(clb, from)} досылает в «$name»: $n ${messagesWord(n)}")
        }
        // Listeners are notified only when at least one message was stored.
        if (added.isNotEmpty()) messenger.notify("club.changed", mapOf("club_id" to cid))
    }

}
