package ru.solsalin.protocol

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class Clubs(
    private val messenger: Messenger,
    private val sql: Sql,
    private val keys: SenderKeys,
) {
    /** Слово «сообщение» в форме, согласованной с числом n. */
    private fun messagesWord(n: Int): String {
        // Russian plural agreement: 1, 21 and 101 take "сообщение"; 2–4 and 22–24 take
        // "сообщения"; 11–14, 0 and 5–9 take "сообщений".
        val i = n % 10
        if (i == 1 && n % 100 != 11) return "сообщение"
        if (i in 2..4 && n % 100 !in 12..14) return "сообщения"
        return "сообщений"
    }

    /** Выйти из клуба. Владелец передаёт клуб преемнику: админу, а если админов нет — первому из остальных участников.
     *  Остальные участники получают уведомление club_leave.
     *  @param decline — удалить клуб и его сообщения у себя и на своих устройствах вместо пометки «вышел». */
    fun leave(cid: String, decline: Boolean = false) {
        val club = club(cid) ?: throw ProtocolException("такого клуба нет")
        val others = membersOf(document(club)).filter { it.str("pubkey") != me.pub }

        val isOwner = club.state == "member" && club.owner == me.pub
        if (isOwner && others.isNotEmpty()) {
            // владелец передаёт клуб преемнику: админу, иначе первому из остальных
            val heir = (others.firstOrNull { it.str("role") == "admin" } ?: others.first())
            val heirKey = heir.str("pubkey")
            edit(club) { doc ->
                doc["owner"] = kotlinx.serialization.json.JsonPrimitive(heirKey)
                // The new member list drops me and rewrites only the heir's role to "owner".
                doc["members"] = kotlinx.serialization.json.JsonArray(
                    membersOf(doc).filter { it.str("pubkey") != me.pub }.map { m ->
                        if (m.str("pubkey") == heirKey)
                            kotlinx.serialization.json.JsonObject(m + ("role" to kotlinx.serialization.json.JsonPrimitive("owner")))
                        else m
                    }
                )
            }
        } else if (club.state in listOf("member", "invited")) {
            // остальным участникам — уведомление о выходе
            for (m in club.members.filter { it.pubkey != me.pub })
                messenger.sendPersonal(m.pubkey, "club_leave", mapOf("club_id" to cid))
        }

        if (decline) {
            sql.exec("DELETE FROM clubs WHERE id=?", cid)
            sql.exec("DELETE FROM club_members WHERE club=?", cid)
            // The LIKE pattern also removes channel conversations stored as "cid.channel".
            sql.exec("DELETE FROM messages WHERE peer=? OR peer LIKE ?", cid, "$cid.%")
            messenger.sync("club_del", mapOf("cid" to cid))
        } else {
            sql.exec("UPDATE clubs SET state='left', updated_at=? WHERE id=?", now(), cid)
            system(cid, "Вы вышли из клуба")

            toOwnDevices(cid)
        }
        messenger.notify("club.changed", mapOf("club_id" to cid))
    }

    /** Отправить сообщение в канал клуба. peer — id клуба или «клуб.канал». */
    @Throws(ProtocolException::class)
    fun send(peer: String, text: String, kind: String = "text", meta: Map<String, Any> = emptyMap()): String {
        val channel = if (peer.contains(".")) peer.substringAfter(".") else ""
        val cid = peer.substringBefore(".")
        val club = club(cid) ?: throw ProtocolException("такого клуба нет")

        if (club.state != "member") throw ProtocolException("Писать в этот клуб нельзя: вы не в нём.")
        if (active(club.mutes[me.pub])) throw ProtocolException("Вам запретили писать в этот клуб.")
        // An unknown or non-text channel falls back to "", the club's main conversation.
        val validChannel = channel.takeIf { ch -> club.channels.any { it.str("id") == ch && it.str("kind") == "text" } } ?: ""
        if (readonly(club, validChannel) && !isAdmin(club, me.pub))
            throw ProtocolException("В этот канал пишут только админы.")

        val mid    = UUID.randomUUID().toString().replace("-", "")
        // Одно и то же округлённое время — и в поля сообщения, и в подписываемый текст.
        val tsec   = Math.round(now() * 1000.0) / 1000.0

        val stamp  = meta.mapValues { toJson(it.value) }
        // The signature covers meta without "sig"; "sig" is added to the stored meta afterwards.
        val sig    = B64.std(me.sign(signedText(cid, validChannel, mid, tsec, text, kind, null, stamp)))

        val others = club.members.filter { it.pubkey != me.pub && !it.away }.map { it.pubkey }
        // With no recipients left there is nothing to deliver, so the message is stored as already
        // sent.
        messenger.db.addMessage(Message(mid, conversation(cid, validChannel), "out", kind, text, tsec,
            status = if (others.isEmpty()) "sent" else "queued",
            meta = JsonObject(stamp + ("sig" to kotlinx.serialization.json.JsonPrimitive(sig)))))

        toClub(club, others, conversation(cid, validChannel), "club_msg", mapOf(
            "club_id" to cid, "channel" to validChannel, "text" to text, "вид" to kind, "meta" to meta,
            "reply_to" to null, "ts" to tsec, "sig" to sig,
        ) + aboutMe(), mid)
        return mid
    }

    private fun toClub(c: Club, to: List<String>, conv: String, kind: String, body: Map<String, Any?>, mid: String, entry: String = mid) {
        // при нескольких устройствах сообщение идёт и себе — на свои устройства
        var recipients = to
        if (messenger.deviceCount > 1) recipients = (recipients + me.pub).distinct()
        if (recipients.isEmpty()) return
        val sealed = keys.seal(c.id, c.members.map { it.pubkey }, recipients, JsonObject(
            mapOf("type" to JsonPrimitive(kind), "ts" to JsonPrimitive(now()), "id" to JsonPrimitive(mid))
                + body.mapValues { toJson(it.value) }))
        // Each key message gets its own id from the entry, e.g. "m1.k0", "m1.k1".
        for ((i, member) in sealed.giveTo.withIndex())
            messenger.sendPersonal(member, "club_skey", mapOf("club_id" to c.id) + sealed.key,
                "$entry.k$i")
        messenger.sendGroup(conv, recipients, sealed.envelope, entry)
    }

    private fun toOwnDevices(cid: String) {
        // A single device has nothing to sync.
        if (messenger.deviceCount >= 2) {
            val club = club(cid) ?: return
            messenger.sync("club", mapOf("doc" to document(club), "state" to club.state, "invited_by" to club.invitedBy))
        }
    }

    fun fromOwn(p: JsonObject) {
        when (p.str("op")) {
            "club_del" -> {
                // Ids without the "club-" prefix are ignored rather than deleted.
                val cid = p.str("cid").takeIf { it.startsWith("club-") } ?: return
                sql.exec("DELETE FROM clubs WHERE id=?", cid)
                sql.exec("DELETE FROM club_members WHERE club=?", cid)
                sql.exec("DELETE FROM messages WHERE peer=? OR peer LIKE ?", cid, "$cid.%")
                keys.forgetClub(cid)
                messenger.notify("club.changed", mapOf("club_id" to cid))
            }

            else -> {
                val doc = validDocument(p["doc"]) ?: return
                val state = p.str("state").takeIf { it in listOf("member", "invited", "left") } ?: return
                club(doc.str("id"))?.let { cur ->
                    if (cur.version > (doc["version"]!!.jsonPrimitive.longOrNull ?: 0L) && cur.state == state) return
                }

                write(doc, state, p.str("invited_by"))
                val pubkeys = doc["members"]!!.jsonArray.map { it.jsonObject.str("pubkey") }
                for (pubkey in pubkeys.filter { it != me.pub })
                    messenger.watchPeer(pubkey)
                messenger.notify("club.changed", mapOf("club_id" to doc.str("id")))
            }
        }
    }

    /** Ключи участников клубов, где я состою или куда приглашён, кроме моего. */
    fun peopleToWatch(): List<String> =
        sql.rows(
            "SELECT DISTINCT m.pubkey FROM club_members m JOIN clubs k ON k.id = m.club " +
            "WHERE k.state IN ('member','invited') AND m.pubkey != ?", me.pub,
        ).map { s(it, "pubkey") }
}
