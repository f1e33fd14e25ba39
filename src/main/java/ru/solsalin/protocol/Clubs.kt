package ru.solsalin.protocol

import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Clubs(
    private val m: Messenger,
    private val sql: Sql,
    private val na: Sodium,
) {
    companion object {
        const val CHUNK = 114688L
        const val FILE_LIMIT = 5242880L
        const val HISTORY_LETTER = 122880
        const val HISTORY_LIMIT = 2000
        const val MAX_MEMBERS = 20

        private val FILE_KINDS = setOf("image", "video", "audio", "voice", "file")
        private val LOCAL_FIELDS = setOf("author", "sig", "дослал", "со_слов", "недоставлено")
        private val HISTORY_KINDS = setOf("text", "стикер")

        // Month names in the genitive case, for dates
        private val MONTHS = listOf(
            "января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря",
        )
    }

    @Volatile
    var downloads: (() -> File)? = null
    val keys: SenderKeys = SenderKeys(sql, m.me, na)
    private val askedKey = HashMap<Pair<String, String>, Double>()
    private val MEMBERS_LIMIT = 20
    private val AVATAR_LIMIT = 49152

    @Volatile
    var myFace: () -> String = { "" }

    private val me: Identity get() = m.me

    /**
     * Unix time in seconds, with a fractional part.
     */
    private fun now() = System.currentTimeMillis() / 1000.0

    fun roomPass(cid: String, ch: String): RoomPass {
        val club = club(cid) ?: throw ProtocolException("такого клуба нет")
        if (club.state != "member") throw ProtocolException("Вы не в этом клубе.")

        val voice = club.channels.any { str(it, "id") == ch && str(it, "kind") == "voice" }
        if (!voice) throw ProtocolException("Такой голосовой комнаты нет.")

        // Without the secret no room name can be derived.
        if (!club.secret.matches(Regex("[0-9a-f]{64}")))
            throw ProtocolException("У клуба ещё нет ключа комнат: его заведёт хозяин или админ, войдя в комнату с компьютера.")
        val name = roomName(club.secret, ch)

        val reply = m.relay.request("GET", "/sfu/$name")
        if (!reply.ok) throw ProtocolException("Сервер голосовых комнат сейчас недоступен.")

        // The media key is derived locally from the secret. The relay supplies only the url and
        // token.
        return RoomPass(str(reply.body, "url"), str(reply.body, "token"), roomKey(club.secret, ch))
    }

    fun club(cid: String): Club? {
        val row = row(sql, "SELECT * FROM clubs WHERE id=?", cid) ?: return null
        // Members come oldest first. A member with no club_away row gets since 0 and so counts as
        // not away.
        val members = sql.rows("SELECT m.pubkey, m.role, m.name, m.nickname, m.added_at, COALESCE(a.since, 0) away FROM club_members m LEFT JOIN club_away a ON a.club = m.club AND a.pubkey = m.pubkey WHERE m.club=? ORDER BY m.added_at", cid).map {
            Member(s(it, "pubkey"), s(it, "role"), s(it, "name"), s(it, "nickname"), d(it, "added_at"), d(it, "away") > 0)
        }
        // An empty column means no channels. Stored text that is not a JSON array makes the cast
        // throw.
        val channels = (Envelope.json.parseToJsonElement(s(row, "channels").ifEmpty { "[]" }) as JsonArray).map { val o = it.jsonObject
            // Voice channels carry their normalized settings.
            if (str(o, "kind") == "voice") JsonObject(o + ("settings" to roomSettings(o["settings"])))
            else o
        }
        // Stored text must parse to a JSON object, otherwise jsonObject throws.
        val rules = Envelope.json.parseToJsonElement(s(row, "rules").ifEmpty { "{}" }).jsonObject

        return Club(
            id = s(row, "id"),
            name = s(row, "name"),
            avatar = s(row, "avatar"),
            owner = s(row, "owner"),
            version = l(row, "version"),
            fingerprint = s(row, "fingerprint"),
            state = s(row, "state"),
            invitedBy = s(row, "invited_by"),
            channels = channels,
            secret = s(row, "secret"),
            mutes = times(rules["mutes"]),
            bans = times(rules["bans"]),
            modlog = rules["modlog"] as? JsonArray ?: JsonArray(emptyList()),
            general = str(rules, "general"),
            members = members,
        )
    }

    /**
     * A club whose row vanishes between the two queries is skipped rather than failing the list.
     */
    fun list(): List<Club> = sql.rows("SELECT id FROM clubs ORDER BY updated_at DESC").mapNotNull { club(s(it, "id")) }

    /**
     * Only shared club state is written. fingerprint, state, invitedBy and each member's addedAt
     * and away flag stay out.
     */
    fun document(c: Club) = buildJsonObject {
        put("id", c.id)
        put("name", c.name)
        put("avatar", c.avatar)
        put("owner", c.owner)
        put("version", c.version)
        put("channels", JsonArray(c.channels))
        put("secret", c.secret)
        put("mutes", buildJsonObject { c.mutes.forEach { (k, v) -> put(k, v) } })
        put("bans", buildJsonObject { c.bans.forEach { (k, v) -> put(k, v) } })
        put("modlog", c.modlog)
        put("general", c.general)
        put("members", buildJsonArray { c.members.forEach { m ->
            add(buildJsonObject {
                put("pubkey", m.pubkey); put("role", m.role)
                put("name", m.name); put("nickname", m.nickname)
            })
        } })
    }

    /**
     * At most 200 entries are read and keys are cut to 64 characters. Non-numeric values are
     * dropped, and two keys that share their first 64 characters collapse into one, with the later
     * entry winning.
     */
    private fun times(e: JsonElement?): Map<String, Double> = (e as? JsonObject)
        ?.entries?.take(200)
        ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.doubleOrNull?.let { k.take(64) to it } }
        ?.toMap() ?: emptyMap()

    // Sanction: 0 — forever, >0 — until that moment
    fun active(until: Double?, at: Double = now()) = until != null && (until == 0.0 || until > at)

    // Display name without a server request: friend's name, then the member's name or @nickname, then a pubkey prefix
    fun displayName(c: Club?, pubkey: String): String {
        if (pubkey == me.pub) return "Вы"
        val friend = m.db.friend(pubkey)
        if (friend != null && friend.displayName.isNotEmpty()) return friend.displayName
        c?.members?.find { it.pubkey == pubkey }?.let {
            if (it.name.isNotEmpty()) return it.name
            if (it.nickname.isNotEmpty()) return "@${it.nickname}"
        }
        row(sql, "SELECT name, nickname FROM club_names WHERE pubkey=?", pubkey)?.let {
            if (s(it, "name").isNotEmpty()) return s(it, "name")
            if (s(it, "nickname").isNotEmpty()) return "@${s(it, "nickname")}"
        }
        // With no name known, for example "a1b2c3d4…".
        return pubkey.take(8) + "…"
    }

    // Normalizes a voice room's settings.
    private fun roomSettings(raw: JsonElement?): JsonObject {
        val o = raw as? JsonObject ?: JsonObject(emptyMap())

        return buildJsonObject {
            // Accepts a JSON boolean, or any other non-empty primitive other than "0" as true, so
            // "1" and "yes" turn push-to-talk on.
            put("ptt", (o["ptt"] as? JsonPrimitive)?.let { it.booleanOrNull ?: (it.content.isNotEmpty() && it.content != "0") } ?: false)
            // Below 2 becomes 0, otherwise capped at 20.
            put("limit", (o["limit"]?.jsonPrimitive?.intOrNull ?: 0).let { if (it >= 2) Math.min(it, 20) else 0 })
            // Any value outside the three known modes falls back to "all".
            put("video", (str(o, "video")).let { if (it in listOf("all", "admins", "none")) it else "all" })
            // 0 is read as 1, then the count is clamped to 1..4, so 9 gives 4 and -3 gives 1.
            put("screens", Math.max(1, Math.min((o["screens"]?.jsonPrimitive?.intOrNull ?: 1).let { if (it == 0) 1 else it }, 4)))
        }
    }

}
