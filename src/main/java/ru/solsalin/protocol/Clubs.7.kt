package ru.solsalin.protocol

import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Клуб как список участников.
 * Админ правит список, и документ клуба разъезжается участникам.
 */
class Clubs(
    private val messenger: Messenger,
    private val MEMBERS_LIMIT: Int,
    private val AVATAR_LIMIT: Int,
) {
    /** Журнал модерации — хранятся последние 50 действий. */
    private fun logEntry(d: MutableMap<String, JsonElement>, act: String, who: String, until: JsonPrimitive = JsonNull) {
        val old = (d["modlog"] as? JsonArray) ?: JsonArray(emptyList())
        val entry = buildJsonObject {
            put("by", me.pub); put("who", who); put("act", act)
            put("until", until)
            put("ts", now().roundToLong())
        }
        // Only the newest 50 entries are kept. For example, 50 stored plus 1 new drops the oldest.
        d["modlog"] = JsonArray((old + entry).takeLast(50))
    }

    /**
     * Assumes "members" is an array of objects. Anything else fails the cast.
     */
    private fun membersOf(d: Map<String, JsonElement>): List<JsonObject> =
        (d["members"] as JsonArray).map { it as JsonObject }

    /**
     * Применяет правку к документу и разносит его.
     *
     * Общий хвост всех правок — версия на +1, участникам новый документ, выбывшим — он же без секрета.
     * Различается только сама правка, поэтому она приходит функцией.
     */
    @Throws(ProtocolException::class)
    private fun edit(c: Club, newcomers: Collection<String> = emptyList(), change: (MutableMap<String, JsonElement>) -> Unit): Club {
        val d: MutableMap<String, JsonElement> = document(c).toMutableMap()
        val olds = c.members.map { it.pubkey }

        change(d)
        // The version comes from the stored club, not from d, so a change cannot set it. It is
        // applied after the change so it always ends up one higher.
        d["version"] = JsonPrimitive(c.version + 1L)

        val after = membersOf(d).map { it.str("pubkey") }.toSet()
        // Выбыл кто-то — секрет меняем.
        val dropped = olds - after
        // A new secret is set only when someone left. Pure additions or role changes keep the old
        // one.
        if (dropped.isNotEmpty()) d["secret"] = JsonPrimitive(hex(32))

        // The limit is checked on the edited member set and before write, so an oversized edit
        // throws with nothing stored or sent.
        if (after.size > MEMBERS_LIMIT) throw ProtocolException("В клубе пока до $MEMBERS_LIMIT человек.")

        val doc = JsonObject(d)
        // If the change removed self, this device stores the club as "left".
        write(doc, if (after.contains(me.pub)) "member" else "left")

        toOwnDevices(c.id)
        // This is the union of old and new members, so dropped members still get the final
        // document and learn they are out. Duplicates are removed, and self is skipped.
        for (p in (olds + after).distinct()) {
            if (p == me.pub) continue
            // Выбывшие получают документ с пустым секретом.
            val sent = if (p in after) doc else JsonObject(doc + ("secret" to JsonPrimitive("")))
            // Only pubkeys passed as newcomers get club_invite. Everyone else, including dropped
            // members, gets club_update.
            messenger.sendPersonal(p, if (p in newcomers) "club_invite" else "club_update",
                mapOf("club" to sent) + aboutMe())
        }
        messenger.notify("club.changed", mapOf("club_id" to c.id))
        return club(c.id)!!
    }

    // ── создать ──

    @Throws(ProtocolException::class)
    fun create(name: String, people: List<String>, avatar: String = ""): Club {
        val n = name.trim().take(48)
        if (n.isEmpty()) throw ProtocolException("Назовите клуб.")
        // Blank entries, repeats and self are dropped, so self is listed once, as owner.
        val others = people.distinct().filter { it.isNotEmpty() && it != me.pub }
        // The +1 counts self. With MEMBERS_LIMIT 10, at most 9 others.
        if (others.size + 1 > MEMBERS_LIMIT) throw ProtocolException("В клубе пока до $MEMBERS_LIMIT человек.")
        // With AVATAR_LIMIT 3000, up to 4004 characters are allowed.
        if (avatar.length > AVATAR_LIMIT * 4 / 3 + 4) throw ProtocolException("Аватарка слишком большая.")

        val about = aboutMe()
        val doc = buildJsonObject {
            put("id", "club-${hex(8)}"); put("name", n); put("avatar", avatar); put("owner", me.pub)
            put("version", 1)
            put("channels", JsonArray(listOf(buildJsonObject {
                put("id", "golos"); put("name", "Голосовая"); put("kind", "voice")
            })))
            put("secret", hex(32))
            put("members", JsonArray(
                listOf(buildJsonObject {
                    put("pubkey", me.pub); put("role", "owner")
                    put("name", about["name"] ?: ""); put("nickname", about["nickname"] ?: "")
                }) + others.map { member(it, "member") }
            ))
        }
        val cid = doc.str("id")
        write(doc, "member")
        system(cid, "Клуб «$n» создан")

        toOwnDevices(cid)

        for (p in others) {
            messenger.sendPersonal(p, "club_invite", mapOf("club" to doc) + about)
            messenger.watchPeer(p)
        }
        messenger.notify("club.changed", mapOf("club_id" to cid))
        return club(cid)!!
    }

    // ── позвать ──

    fun invite(cid: String, people: List<String>): Club {
        val c0 = needAdmin(cid)
        val known = c0.members.map { it.pubkey }.toSet()
        // Existing members and self are filtered out. An empty result means nobody new was asked
        // for.
        val fresh = people.distinct().filter { it.isNotEmpty() && it !in known && it != me.pub }
        if (fresh.isEmpty()) throw ProtocolException("Эти люди уже в клубе.")

        // Забаненного не зовут, пока бан не снят.
        fresh.firstOrNull { active(c0.bans[it]) }?.let { pub ->
            throw ProtocolException("${displayName(c0, pub)} в бане. Сначала снимите бан — в настройках клуба, раздел «В бане».")
        }

        // Passing fresh makes these people receive club_invite instead of club_update.
        val c = edit(c0, fresh) { d ->
            d["members"] = JsonArray(membersOf(d) + fresh.map { member(it, "member") })
        }
        for (p in fresh) messenger.watchPeer(p)
        system(cid, "Позваны: " + fresh.joinToString(", ") { displayName(c, it) })
        return c
    }

    // ── исключить ──

    fun kick(cid: String, pubkey: String): Club {
        val c0 = needAdmin(cid)
        if (pubkey == me.pub) throw ProtocolException("Себя не исключают — из клуба выходят.")
        if (pubkey == c0.owner) throw ProtocolException("Хозяина клуба исключить нельзя.")
        if (c0.members.none { it.pubkey == pubkey }) throw ProtocolException("Его и так нет в клубе.")
        if (!canTouch(c0, pubkey)) throw ProtocolException("Админа исключает только хозяин клуба.")
        // Имя берём до правки, пока он ещё в списке.
        val shown = displayName(c0, pubkey)
        val c = edit(c0) { d ->
            d["members"] = JsonArray(membersOf(d).filter { it.str("pubkey") != pubkey })
            logEntry(d, "kick", pubkey)
        }
        system(cid, "$shown больше не в клубе")
        return c
    }

    // ── роль ──

    fun setRole(cid: String, pubkey: String, role: String): Club {
        val c0 = needAdmin(cid)
        // Only "admin" and "member" can be set. The owner role is never assigned here.
        if (role !in listOf("admin", "member")) throw ProtocolException("Роль — админ или участник.")
        if (pubkey == c0.owner) throw ProtocolException("Хозяин и так может всё.")
        val c = edit(c0) { d ->
            d["members"] = JsonArray(membersOf(d).map { m ->
                if (m.str("pubkey") == pubkey) JsonObject(m + ("role" to JsonPrimitive(role))) else m
            })
        }
        system(cid, "${displayName(c, pubkey)} — ${if (role == "admin") "админ" else "участник"}")
        return c
    }

    // ── имя ──

    fun renameClub(cid: String, name: String): Club {
        val c0 = needAdmin(cid)
        val n = name.trim().take(48)
        if (n.isEmpty()) throw ProtocolException("Название не может быть пустым.")
        val c = edit(c0) { d -> d["name"] = JsonPrimitive(n) }
        system(cid, "Клуб теперь называется «$n»")
        return c
    }
}
