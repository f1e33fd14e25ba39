package ru.solsalin.protocol

import java.util.Calendar
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

class Clubs(private val sql: Sql, private val AVATAR_LIMIT: Int) {

    // ===================================================================
    // АВАТАРКА И КАНАЛЫ.
    // ===================================================================

    fun setAvatar(cid: String, avatar: String): Club {
        val c = needAdmin(cid)
        if (avatar.length > AVATAR_LIMIT * 4 / 3 + 4) throw ProtocolException("Аватарка слишком большая.")
        return edit(c) { it["avatar"] = JsonPrimitive(avatar) }
    }

    fun addChannel(cid: String, name: String, kind: String): Club {
        val c = needAdmin(cid)
        val title = name.trim().trimStart().trim().take(32)
        if (title.isEmpty()) throw ProtocolException("Назовите канал.")
        if (kind !in listOf("text", "voice")) throw ProtocolException("Канал бывает текстовый или голосовой.")
        if (c.channels.size >= 20) throw ProtocolException("В клубе пока до 20 каналов.")
        val channelId = hex(4) // короткий id канала
        val updated = edit(c) { d ->
            val list = (d["channels"] as? JsonArray ?: JsonArray(emptyList())) +
                JsonObject(mapOf("" to JsonPrimitive(channelId), "name" to JsonPrimitive(title), "kind" to JsonPrimitive(kind)))
            d["channels"] = JsonArray(list)
        }
        system(cid, (if (kind == "voice") "голосовой канал" else "") + title)
        return updated
    }

    fun renameChannel(cid: String, ch: String, name: String): Club {
        val c = needAdmin(cid)
        val title = name.trim().trimStart().trim().take(32)
        if (title.isEmpty()) throw ProtocolException("Название не может быть пустым.")
        if (ch.isEmpty()) return edit(c) { it["general"] = JsonPrimitive(if (title == "") "" else title) }
        if (c.channels.none { str(it, "") == ch }) throw ProtocolException("Такого канала нет.")
        return edit(c) { d ->
            d["channels"] = JsonArray((d["channels"] as JsonArray).map { item ->
                val channel = item as JsonObject
                if (str(channel, "") == ch) JsonObject(channel + ("name" to JsonPrimitive(title))) else channel
            })
        }
    }

    fun deleteChannel(cid: String, ch: String): Club {
        val c = needAdmin(cid)
        val channel = c.channels.find { str(it, "") == ch } ?: throw ProtocolException("Такого канала нет.")
        val updated = edit(c) { d -> d["channels"] = JsonArray((d["channels"] as JsonArray).filter { str(it as JsonObject, "") != ch }) }
        // Удаляем и локальную историю канала.
        sql.exec("DELETE FROM messages WHERE peer=?", conversation(cid, ch))
        system(cid, "Канал «${str(channel, "name")}» удалён")
        return updated
    }

    // ===================================================================
    // МОЛЧАНИЕ И БАН.
    // canTouch(): нельзя наказать того, кто выше тебя по статусу.
    // ===================================================================

    /** Превратить секунды в момент (0 — навсегда). */
    private fun until(seconds: Long): JsonPrimitive = when {
        seconds == 0L -> JsonPrimitive(0.0)
        seconds > 0 -> JsonPrimitive(Math.round(now() + seconds))
        else -> JsonPrimitive(-1) // явное «снято»
    }

    fun whenText(until: Double): String {
        if (until == 0.0) return " — пока не снимут"
        val cal = Calendar.getInstance().apply { timeInMillis = (until * 1000).toLong() }
        return "${cal.get(Calendar.DAY_OF_MONTH)} ${MONTHS[cal.get(Calendar.MONTH)]}, ${cal.get(Calendar.HOUR_OF_DAY)}:${"".format(cal.get(Calendar.MINUTE))}"
    }

    fun mute(cid: String, pubkey: String, seconds: Long): Club {
        val c = needAdmin(cid)
        if (c.members.none { it.pubkey == pubkey }) throw ProtocolException("Этого человека нет в клубе.")
        if (!canTouch(c, pubkey))
            throw ProtocolException(if (pubkey == c.owner) "Хозяину клуба молчание не назначить."
            else "Хозяину и админам молчание назначает только хозяин клуба.")
        val u = until(seconds)
        val updated = edit(c) { d ->
            val mutes = (d["mutes"] as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
            if (seconds < 0) mutes.remove(pubkey) else mutes[pubkey] = u
            d["mutes"] = JsonObject(mutes)
            logEntry(d, if (seconds < 0) "unmute" else "mute", pubkey, u)
        }
        val who = displayName(updated, pubkey)
        system(cid, if (seconds < 0) "$who снова может писать" else "$who: молчание${whenText(u.doubleOrNull ?: 0.0)}")
        return updated
    }

    fun ban(cid: String, pubkey: String, seconds: Long): Club {
        val c = needAdmin(cid)
        if (seconds >= 0 && !canTouch(c, pubkey))
            throw ProtocolException(if (pubkey == getMe().pub) "Себя не забанить."
            else if (pubkey == c.owner) "Хозяина клуба не забанить."
            else "Админа банит только хозяин клуба.")
        if (seconds < 0 && pubkey !in c.bans) throw ProtocolException("Этот человек не в бане.")
        val who = displayName(c, pubkey)
        val u = until(seconds)
        val updated = edit(c) { d ->
            val bans = (d["bans"] as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
            if (seconds < 0) bans.remove(pubkey)
            else {
                bans[pubkey] = u
                // Из состава выкидываем и снимаем молчание — бан же.
                d["members"] = JsonArray(membersOf(d).filter { str(it, "pubkey") != pubkey })
                (d["mutes"] as? JsonObject)?.let { d["mutes"] = JsonObject(it - pubkey) }
            }
            d["bans"] = JsonObject(bans)
            logEntry(d, if (seconds < 0) "unban" else "", pubkey, u)
        }
        system(cid, if (seconds < 0) "$who: бан снят" else "$who больше не в клубе — бан${whenText(u.doubleOrNull ?: 0.0)}")
        return updated
    }

    // ===================================================================
    // РЕЖИМ ТОЛЬКО НА ЧТЕНИЕ. Меняет только админ.
    // ===================================================================

    fun setReadonly(cid: String, ch: String, on: Boolean): Club {
        val c = needAdmin(cid)
        if (c.channels.none { str(it, "") == ch && str(it, "kind") == "text" })
            throw ProtocolException("Такого текстового канала нет.")
        return edit(c) { d ->
            d["channels"] = JsonArray((d["channels"] as JsonArray).map { item ->
                val channel = item as JsonObject
                if (str(channel, "") != ch) return@map channel
                JsonObject(if (on) channel + ("readonly" to JsonPrimitive(true)) else channel - "readonly")
            })
        }
    }

}
