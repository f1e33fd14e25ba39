/*
 * Keeps group chats called clubs. A club is a versioned JSON document holding the members and
 * their roles, the channels, mutes, bans, a moderation log and a room secret, and it is stored
 * across the clubs, club_members and club_names tables. Admin actions pass through needAdmin and
 * then edit, which bumps the version, calls write, syncs to my other devices and sends club_update
 * or club_invite to every affected person. Incoming letters reach letter() and go to their
 * handlers; documentArrived checks a document with validDocument and accepts it only if it has a
 * higher version, or the same version with a greater fingerprint. Texts and file chunks are sealed
 * with sender keys in toClub. On receipt, group() opens them, or postpones them until keyArrived
 * brings the author's key, and file chunks are collected in club_file_parts until storeFileChunk
 * can assemble them.
 */
package ru.solsalin.protocol

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.UUID
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Works through three collaborators given at construction: messenger (sending, notifications,
 * settings and message storage), sql (the club tables) and na, which is handed to SenderKeys and
 * whose verify checks message signatures. The only in-memory state is askedKey and the two
 * volatile hooks myFace and downloads.
 */
class Clubs(
    private val messenger: Messenger,
    private val sql: Sql,
    private val na: Sodium,
) {
    /**
     * Constants and helpers that never use messenger or sql; uniqueFile is the only one that
     * touches the file system.
     */
    companion object {
        /**
         * Byte size of each file part. sendFile slices files by it, and fileChunkArrived requires
         * parts == ceil(size / CHUNK), so sender and receiver must use the same value.
         */
        const val CHUNK = 114688L
        /**
         * Largest club file in bytes. It is checked in sendFile, for each incoming chunk, and
         * again in storeFileChunk.
         */
        const val FILE_LIMIT = 5242880L
        /**
         * Byte budget for one club_history letter. sendHistory flushes its buffer before an item
         * would push the JSON total past it, and skips any single item that alone is larger.
         */
        const val HISTORY_LETTER = 122880
        /**
         * Caps how many messages sendHistory reads per conversation and sends in total, and how
         * many items historyArrived takes from one letter.
         */
        const val HISTORY_LIMIT = 2000
        /**
         * Member bound that validDocument applies to incoming documents. Local changes check the
         * instance field MEMBERS_LIMIT instead, which holds the same number.
         */
        const val MAX_MEMBERS = 20

        /**
         * Meta keys that only this side sets on receipt. They are stripped before signing and
         * before verifying, and incoming copies are dropped in messageArrived, historyArrived and
         * sendHistory, so only locally written values of these keys are kept.
         */
        private val LOCAL_FIELDS = setOf("author", "sig", "дослал", "со_слов", "недоставлено")

        // Month names in the genitive case, for dates
        private val MONTHS = listOf(
            "января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря",
        )
        // ---------- файлы / каналы / комнаты ----------

        /** Допустимые значения «вид» у файла. */
        val FILE_KINDS = setOf("image", "video", "audio", "voice", "file")

        /**
         * Kinds that sendHistory forwards with full text and signature, and the only kinds
         * historyArrived accepts. Any other kind is sent as a plain "text" mention of the file.
         */
        val HISTORY_KINDS = setOf("text", "стикер")

        /** Тип вложения по MIME. */
        fun kindOf(mime: String): String = when {
            // Only the MIME prefix is checked. For example, "image/png" gives "image", and
            // "application/pdf" or an empty string gives "file"; "voice" from FILE_KINDS is never
            // produced here.
            mime.startsWith("image/") -> "image"
            mime.startsWith("video/") -> "video"
            mime.startsWith("audio/") -> "audio"
            else -> "file"
        }

        /** Сделать имя файла безопасным для ФС. */
        fun safeFileName(raw: String): String =
            raw.trim().replace(Regex("""[\\/:*?"<>|\u0000-\u001F]"""), "_")
                .trimStart('.', ' ').take(120).ifEmpty { "file" }

        /**
         * Не перезаписать существующий файл: «имя (2).ext» и т.п.
         */
        fun uniqueFile(dir: File, name: String): File {
            // Creates the folder first so the exists() probes below and the caller's writeBytes
            // have a directory to work in; the mkdirs result is not checked.
            dir.mkdirs()
            // The requested name is used unchanged when nothing exists at that path yet.
            val first = File(dir, name); if (!first.exists()) return first
            // Splits at the last dot. For "photo.jpg" the candidates become "photo (1).jpg",
            // "photo (2).jpg" and so on; dot > 0 keeps a name that starts with its only dot as the
            // whole base.
            val dot = name.lastIndexOf('.')
            val (base, ext) = if (dot > 0) name.substring(0, dot) to name.substring(dot) else name to ""
            // Tries suffixes 1 to 999 in order and returns the first free name.
            for (i in 1 until 1000) {
                val f = File(dir, "$base ($i)$ext"); if (!f.exists()) return f
            }
            // практически недостижимо: тысяча «(n)» уже занято. last-resort — без перебора.
            return File(dir, "$base (${System.currentTimeMillis()})$ext")
        }

        /** Имя комнаты канала: хэш секрета клуба и канала. */
        @Throws(NoSuchAlgorithmException::class)
        fun roomName(secret: String, ch: String): String =
            sha256Hex("lina-komnata\n$secret\n$ch".toByteArray())

        /** Ключ комнаты канала: хэш секрета клуба и канала (отдельный домен). */
        @Throws(NoSuchAlgorithmException::class)
        fun roomKey(secret: String, ch: String): String =
            sha256Hex("lina-klyuch\n$secret\n$ch".toByteArray())

        /**
         * Lowercase hex with two digits per byte, so the result is always 64 characters long.
         */
        @Throws(NoSuchAlgorithmException::class)
        fun sha256Hex(b: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

        /**
         * 32 lowercase hex characters with the dashes removed, the same shape historyArrived
         * requires of message ids.
         */
        private fun newId(): String = UUID.randomUUID().toString().replace("-", "")

        /** Является ли собеседник клубом. */
        fun isClub(peer: String): Boolean = peer.startsWith("club-")
    }

    /**
     * Sender-key store for this user's identity. left() clears one person's state and
     * delete()/fromOwn clear a whole club.
     */
    val keys: SenderKeys = SenderKeys(sql, messenger.me, na)
    /**
     * Time in seconds when a key request was last scheduled for each (club, author) pair. group()
     * reads it to ask at most once per hour per pair. It lives in memory only and starts empty on
     * each new instance.
     */
    private val askedKey = HashMap<Pair<String, String>, Double>()
    /**
     * Member cap enforced by create and edit on local changes.
     */
    private val MEMBERS_LIMIT = 20
    /**
     * Avatars are compared by string length against AVATAR_LIMIT * 4 / 3 + 4 = 65540 characters,
     * the same cap validDocument applies to incoming avatars.
     */
    private val AVATAR_LIMIT = 49152

    /** The avatar thumbnail we publish. */
    @Volatile var myFace: () -> String = { "" }

    /** Папка загрузок; пока не задана, файлы клуба не сохраняются. */
    @Volatile
    var downloads: (() -> File?)? = null

    /**
     * Read through messenger on every access, so it always reflects messenger.me.
     */
    private val me: Identity get() = messenger.me

    /**
     * Seconds since the epoch as a Double. Every ts, mute, ban and added_at value in this class
     * uses this unit.
     */
    private fun now() = System.currentTimeMillis() / 1000.0

    fun roomPass(cid: String, ch: String): RoomPass {
        val club = club(cid) ?: throw ProtocolException("такого клуба нет")
        if (club.state != "member") throw ProtocolException("Вы не в этом клубе.")

        // A text channel with the same id does not qualify; the channel must be a voice channel.
        val voice = club.channels.any { it.str("id") == ch && it.str("kind") == "voice" }
        if (!voice) throw ProtocolException("Такой голосовой комнаты нет.")

        // Without the secret no room name can be derived.
        if (!club.secret.matches(Regex("[0-9a-f]{64}")))
            throw ProtocolException("У клуба ещё нет ключа комнат: его заведёт хозяин или админ, войдя в комнату с компьютера.")
        // Only the hashed name is sent to the relay. The room key is computed locally and returned
        // with the server's url and token.
        val name = roomName(club.secret, ch)

        val reply = messenger.relay.request("GET", "/sfu/$name")
        if (!reply.ok) throw ProtocolException("Сервер голосовых комнат сейчас недоступен.")

        return RoomPass(reply.body.str("url"), reply.body.str("token"), roomKey(club.secret, ch))
    }

    /**
     * Rebuilds a Club from the clubs row, from club_members joined with club_away (a member counts
     * as away when since > 0), and from the JSON columns channels and rules. Returns null when no
     * row exists; parsing of the stored JSON is not guarded here.
     */
    fun club(cid: String): Club? {
        val row = sql.row("SELECT * FROM clubs WHERE id=?", cid) ?: return null
        // Members are ordered by added_at. leave() relies on this order when it picks
        // others.first() as heir.
        val members = sql.rows("SELECT m.pubkey, m.role, m.name, m.nickname, m.added_at, COALESCE(a.since, 0) away FROM club_members m LEFT JOIN club_away a ON a.club = m.club AND a.pubkey = m.pubkey WHERE m.club=? ORDER BY m.added_at", cid).map {
            Member(it.s("pubkey"), it.s("role"), it.s("name"), it.s("nickname"), it.d("added_at"), it.d("away") > 0)
        }
        // An empty column means no channels. Voice entries are rebuilt so their settings always
        // pass through roomSettings.
        val channels = (Envelope.json.parseToJsonElement(row.s("channels").ifEmpty { "[]" }) as JsonArray).map { val o = it.jsonObject
            // Voice channels carry their normalized settings.
            if (o.str("kind") == "voice") JsonObject(o + ("settings" to roomSettings(o["settings"])))
            else o
        }
        // rules holds mutes, bans, modlog, general and slow together in the one JSON object that
        // write() stores.
        val rules = Envelope.json.parseToJsonElement(row.s("rules").ifEmpty { "{}" }).jsonObject

        return Club(
            id = row.s("id"),
            name = row.s("name"),
            avatar = row.s("avatar"),
            owner = row.s("owner"),
            version = row.l("version"),
            fingerprint = row.s("fingerprint"),
            state = row.s("state"),
            invitedBy = row.s("invited_by"),
            channels = channels,
            secret = row.s("secret"),
            mutes = times(rules["mutes"]),
            bans = times(rules["bans"]),
            modlog = rules["modlog"] as? JsonArray ?: JsonArray(emptyList()),
            general = rules.str("general"),
            members = members,
            slow = (rules["slow"] as? JsonPrimitive)?.longOrNull ?: 0L,
        )
    }

    /**
     * Newest updated_at first. An id whose row disappears between the two queries gives null and
     * is skipped by mapNotNull.
     */
    fun list(): List<Club> = sql.rows("SELECT id FROM clubs ORDER BY updated_at DESC").mapNotNull { club(it.s("id")) }

    /**
     * Turns a Club back into the wire document that validDocument accepts. Local fields
     * (fingerprint, state, invitedBy, addedAt, away) are left out. edit() mutates this shape, and
     * toOwnDevices syncs it.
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
        put("slow", c.slow)
        put("members", buildJsonArray { c.members.forEach { m ->
            add(buildJsonObject {
                put("pubkey", m.pubkey); put("role", m.role)
                put("name", m.name); put("nickname", m.nickname)
            })
        } })
    }

    /**
     * Reads a pubkey-to-time object, keeping at most the first 200 entries, cutting keys to 64
     * characters and dropping non-numeric values. For example, {"ab": 0, "cd": "x"} gives {"ab":
     * 0.0}. Any input that is not an object gives an empty map.
     */
    private fun times(e: JsonElement?): Map<String, Double> = (e as? JsonObject)
        ?.entries?.take(200)
        ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.doubleOrNull?.let { k.take(64) to it } }
        ?.toMap() ?: emptyMap()

    // Sanction: 0 — forever, >0 — until that moment
    fun active(until: Double?, at: Double = now()) = until != null && (until == 0.0 || until > at)

    // Display name without a server request: friend's name, then the member's name or @nickname, then a pubkey prefix
    fun displayName(c: Club?, pubkey: String): String {
        // The local user is always shown as "Вы", ahead of any friend or roster name.
        if (pubkey == me.pub) return "Вы"
        // Order of preference: a friend's display name, then the member's name or @nickname in c,
        // then the club_names cache, then the first 8 characters of the pubkey.
        val friend = messenger.db.friend(pubkey)
        if (friend != null && friend.displayName.isNotEmpty()) return friend.displayName
        c?.members?.find { it.pubkey == pubkey }?.let {
            if (it.name.isNotEmpty()) return it.name
            if (it.nickname.isNotEmpty()) return "@${it.nickname}"
        }
        // club_names is keyed only by pubkey and is never cleared by roster rewrites, so people
        // who have left still get a name.
        sql.row("SELECT name, nickname FROM club_names WHERE pubkey=?", pubkey)?.let {
            if (it.s("name").isNotEmpty()) return it.s("name")
            if (it.s("nickname").isNotEmpty()) return "@${it.s("nickname")}"
        }
        // Last resort when no name is known at all, e.g. "a1b2c3d4…".
        return pubkey.take(8) + "…"
    }

    // Normalizes a voice room's settings.
    private fun roomSettings(raw: JsonElement?): JsonObject {
        // Any value that is not an object is treated as empty, giving ptt false, limit 0, video
        // "all" and screens 1.
        val o = raw as? JsonObject ?: JsonObject(emptyMap())

        return buildJsonObject {
            // A JSON boolean is used as is. Any other primitive counts as true when its content is
            // non-empty and not "0": "1" gives true, "0" gives false, and a missing key gives
            // false.
            put("ptt", (o["ptt"] as? JsonPrimitive)?.let { it.booleanOrNull ?: (it.content.isNotEmpty() && it.content != "0") } ?: false)
            // Below 2 becomes 0, otherwise capped at 20.
            put("limit", (o["limit"]?.jsonPrimitive?.intOrNull ?: 0).let { if (it >= 2) Math.min(it, 20) else 0 })
            // Only "all", "admins" or "none" are kept; anything else becomes "all".
            put("video", (o.str("video")).let { if (it in listOf("all", "admins", "none")) it else "all" })
            // A missing or zero value becomes 1, then the result is clamped to 1..4. For example,
            // 7 gives 4 and -3 gives 1.
            put("screens", Math.max(1, Math.min((o["screens"]?.jsonPrimitive?.intOrNull ?: 1).let { if (it == 0) 1 else it }, 4)))
        }
    }

    /**
     * Roles accepted in incoming documents.
     */
    private val ROLES = listOf("owner", "admin", "member")
    /**
     * Channel kinds accepted by validChannels.
     */
    private val CH_KINDS = listOf("text", "voice")

    // ── Валидация документов ─────────────────────────────────────

    fun validDocument(raw: JsonElement?): JsonObject? {
        val d = raw as? JsonObject ?: return null
        if (!d.str("id").startsWith("club-")) return null
        val membersIn = d["members"] as? JsonArray ?: return null
        // Both an empty roster and more than MAX_MEMBERS entries reject the whole document.
        if (membersIn.size !in 1..MAX_MEMBERS) return null
        val members = mutableListOf<JsonObject>()
        for (m in membersIn) {
            val mo = m as? JsonObject ?: return null
            val role = mo.str("role")
            // pubkey must be a JSON primitive; its content is cut to 64 characters below.
            if (role !in ROLES || mo["pubkey"] !is JsonPrimitive) return null
            members += buildJsonObject {
                put("pubkey", mo.str("pubkey").take(64))
                put("role", role)
                put("name", mo.str("name").take(48))
                put("nickname", mo.str("nickname").take(40))
            }
        }
        // Exactly one owner entry is required; none or two reject the document.
        if (members.filter { it.str("role") == "owner" }.size != 1) return null
        // The owner field has to name the same pubkey as the owner member.
        if ((members.first { it.str("role") == "owner" }).str("pubkey") != d.str("owner")) return null
        val channels = validChannels(d["channels"]) ?: return null
        var secret = d.str("secret")
        // A secret that is not exactly 64 lowercase hex characters is stored as "", which roomPass
        // then reports as no room key yet.
        if (!Regex("[0-9a-f]{64}").matches(secret)) secret = ""
        var avatar = d.str("avatar")
        // 65540 is the same length cap setAvatar and create derive from AVATAR_LIMIT.
        if (avatar.length > 65540) avatar = ""
        // журнал модерации: только понятные записи, не больше 50
        val modlogIn = ((d["modlog"] as? JsonArray)?.toList() ?: emptyList()).takeLast(50)
        val modlog = modlogIn.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            // Only the five moderation actions that edit() can log are kept.
            if (o.str("act") !in listOf("mute", "unmute", "ban", "unban", "kick")) return@mapNotNull null
            buildJsonObject {
                put("by", o.str("by").take(64))
                put("who", o.str("who").take(64))
                put("act", o.str("act"))
                // A missing or non-numeric until becomes -1.0, and ts becomes 0.
                put("until", o["until"]?.jsonPrimitive?.doubleOrNull ?: -1.0)
                put("ts", o["ts"]?.jsonPrimitive?.doubleOrNull?.toLong() ?: 0L)
            }
        }
        return buildJsonObject {
            put("id", d.str("id").take(40))
            // An empty name becomes "Клуб".
            put("name", if (d.str("name").isEmpty()) "Клуб" else d.str("name").take(48))
            put("avatar", avatar)
            put("owner", d.str("owner"))
            put("version", d["version"]?.jsonPrimitive?.longOrNull ?: 0L)
            put("members", JsonArray(members))
            put("channels", JsonArray(channels))
            put("secret", secret)
            // mutes and bans go through times(), so the 200-entry and 64-character caps apply here
            // too.
            put("mutes", JsonObject(times(d["mutes"]).mapValues { JsonPrimitive(it.value) }))
            put("bans", JsonObject(times(d["bans"]).mapValues { JsonPrimitive(it.value) }))
            put("modlog", JsonArray(modlog))
            put("general", d.str("general").trim().take(32))
            // slow is clamped to 0..86400 seconds, the range slowMode accepts locally.
            put("slow", ((d["slow"] as? JsonPrimitive)?.longOrNull ?: 0L).coerceIn(0L, 86400L))
        }
    }

    /**
     * Returns an empty list for a missing or null field, and null for any other invalid shape:
     * more than 20 entries, an id not of 1..12 lowercase letters and digits, an unknown kind, or a
     * repeated id.
     */
    private fun validChannels(raw: JsonElement?): List<JsonObject>? {
        if (raw == null || raw is JsonNull) return emptyList()
        val arr = raw as? JsonArray ?: return null
        if (arr.size > 20) return null
        val ids = HashSet<String>()
        val out = mutableListOf<JsonObject>()
        for (c in arr) {
            val co = c as? JsonObject ?: return null
            val cid = co.str("id"); val kind = co.str("kind")
            // ids.add returns false for an id already seen, so this one check also rejects
            // duplicates.
            if (!Regex("[a-z0-9]{1,12}").matches(cid) || kind !in CH_KINDS || !ids.add(cid)) return null
            out += buildJsonObject {
                put("id", cid)
                // An empty name becomes "канал", cut to 32 characters like the others.
                put("name", co.str("name").ifEmpty { "канал" }.take(32))
                put("kind", kind)
                // Voice channels always get normalized settings. readonly is kept only on text
                // channels, and only when it is the boolean true.
                if (kind == "voice") put("settings", roomSettings(co["settings"]))
                else if (((co["readonly"] as? JsonPrimitive)?.booleanOrNull == true))
                    put("readonly", true)
            }
        }
        return out
    }

    /**
     * Hashes a canonical subset of the document so that two documents with the same version can be
     * ordered. documentArrived accepts an equal-version update only when this hex string compares
     * greater than the stored one. Members count by pubkey and role only, sorted, so a name change
     * alone leaves it unchanged, while channel order does change it.
     */
    fun fingerprint(d: JsonObject): String {
        val core = mutableMapOf<String, Any?>().apply {
            // Keys missing from the document are put as null, which keeps the set of keys fixed.
            for (k in listOf("id", "name", "avatar", "owner", "version", "secret")) put(k, d[k])
        }
        // The !! relies on members being present, which validDocument and document() both ensure.
        core["members"] = d["members"]!!.jsonArray
            .map { it.jsonObject.str("pubkey") to it.jsonObject.str("role") }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .map { listOf(it.first, it.second) }
        // порядок и тип каналов — тоже состояние документа
        core["channels"] = d["channels"]!!.jsonArray
            .map { c -> val o = c.jsonObject
                // Each channel adds its id, name, kind, settings sorted by key, and readonly flag
                // as a fixed-order list.
                listOf(o.str("id"), o.str("name"), o.str("kind"),
                    // сортировка записей по строковому ключу
                    (o["settings"] as? JsonObject)?.entries?.sortedBy { it.key }
                        ?.map { listOf<Any?>(it.key, it.value) } ?: emptyList<Any>(),
                    (o["readonly"] as? JsonPrimitive)?.booleanOrNull == true) }
        // The base channel's name counts as state as well.
        core["general"] = d.str("general")
        // модерация тоже состояние документа
        for (k in listOf("mutes", "bans")) {
            // сортировка записей по строковому ключу
            core[k] = ((d[k] as? JsonObject)?.entries?.sortedBy { it.key }
                ?.map { listOf<Any?>(it.key, it.value) }) ?: emptyList<Any>()
        }
        // Only the number of moderation log entries counts, not their content.
        core["modlog"] = (d["modlog"] as? JsonArray)?.size ?: 0
        // The map is serialized with PyJson.dumps and then hashed with SHA-256.
        val body = PyJson.dumps(core, false).toByteArray()
        return MessageDigest.getInstance("SHA-256").digest(body).hex()
    }

    // ── the shared document ────────────────────────────────────────────
    // ── Хранение ─────────────────────────────────────────────────
    fun write(obj: JsonObject, state: String, invitedBy: String = "") {
        // Inserts or updates the clubs row and replaces the roster in one transaction, so readers
        // never see a club without its members.
        sql.transaction {
            val cid = obj.str("id")
            val t = now()
            // Stored names and join times of known members survive the roster rewrite.
            val garnish = sql.rows("SELECT * FROM club_members WHERE club=?", cid)
                .associateBy { it.s("pubkey") }
            // The moderation part goes into a single rules column; missing pieces get empty
            // defaults.
            val rules = buildJsonObject {
                put("mutes", obj["mutes"] ?: buildJsonObject { })
                put("bans", obj["bans"] ?: buildJsonObject { })
                put("modlog", obj["modlog"] ?: JsonArray(emptyList()))
                put("general", JsonPrimitive(obj.str("general")))
                put("slow", obj["slow"] ?: JsonPrimitive(0))
            }
            // The ON CONFLICT list leaves out created_at and invited_by, so both keep the values
            // from the first insert.
            sql.exec(
                "INSERT INTO clubs (id, name, avatar, owner, version, fingerprint, state, invited_by, created_at, updated_at, channels, secret, rules) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?) " +
                "ON CONFLICT(id) DO UPDATE SET name=excluded.name, avatar=excluded.avatar, " +
                "owner=excluded.owner, version=excluded.version, fingerprint=excluded.fingerprint, " +
                "state=excluded.state, updated_at=excluded.updated_at, channels=excluded.channels, " +
                "secret=excluded.secret, rules=excluded.rules",
                cid, obj.str("name"), obj.str("avatar"), obj.str("owner"),
                obj["version"]!!.jsonPrimitive.longOrNull ?: 0L, fingerprint(obj), state, invitedBy,
                t, t, PyJson.dumps(obj["channels"], false), obj.str("secret"), PyJson.dumps(rules, false),
            )
            // The roster is rewritten in full: anyone missing from the document loses their row,
            // and everyone else is reinserted below.
            sql.exec("DELETE FROM club_members WHERE club=?", cid)
            // The !! relies on members being present, as validDocument and document() ensure.
            for (member in obj["members"]!!.jsonArray.map { it.jsonObject }) {
                val pub = member.str("pubkey")
                val g = garnish[pub]
                // Names shared in the roster are also kept in club_names.
                if (member.str("name").isNotEmpty() || member.str("nickname").isNotEmpty()) {
                    sql.exec(
                        "INSERT INTO club_names VALUES (?,?,?) ON CONFLICT(pubkey) DO UPDATE SET " +
                        "name=COALESCE(NULLIF(excluded.name,''),name), nickname=COALESCE(NULLIF(excluded.nickname,''),nickname)",
                        pub, member.str("name").take(48), member.str("nickname").take(40),
                    )
                }
                // For known members the stored name, nickname and added_at win unless the stored
                // text is empty; new members get the document's names and the current time.
                sql.exec(
                    "INSERT INTO club_members VALUES (?,?,?,?,?,?)",
                    cid, pub, member.str("role"),
                    g?.let { it.s("name") }?.ifEmpty { null } ?: member.str("name"),
                    g?.let { it.s("nickname") }?.ifEmpty { null } ?: member.str("nickname"),
                    g?.let { it.d("added_at") } ?: t,
                )
            }
        }
    }

    /** Records a system notice in the club's chat. */
    private fun system(cid: String, text: String, ts: Double? = null) {
        // The fourth argument is the message kind. sendHistory leaves out messages of this kind
        // when it sends history by time.
        messenger.db.addMessage(Message(
            UUID.randomUUID().toString().replace("-", ""),
            cid, "in", "система",
            text, ts ?: now(), "read",
        ))
    }

    /** Stores a member's new name and nickname; empty values keep the old ones. */
    private fun rename(cid: String, pubkey: String, name: String, nick: String) {
        // With both values empty there is nothing to store, so no query runs.
        if (name.isEmpty() && nick.isEmpty()) return
        // Updates this club's member row and the shared club_names cache. NULLIF and COALESCE keep
        // each old value when its new one is empty, so a name-only update leaves the nickname
        // alone.
        sql.exec(
            "UPDATE club_members SET name=COALESCE(NULLIF(?,''),name), " +
            "nickname=COALESCE(NULLIF(?,''),nickname) WHERE club=? AND pubkey=?",
            name.take(48), nick.take(40), cid, pubkey,
        )
        sql.exec(
            "INSERT INTO club_names VALUES (?,?,?) ON CONFLICT(pubkey) DO UPDATE SET " +
            "name=COALESCE(NULLIF(excluded.name,''),name), nickname=COALESCE(NULLIF(excluded.nickname,''),nickname)",
            pubkey, name.take(48), nick.take(40),
        )
    }

    /** My display name and nickname from the settings. */
    private fun aboutMe(): Map<String, String> = mapOf(
        "name" to messenger.db.setting("display_name"),
        "nickname" to messenger.db.setting("nickname"),
    )

    /**
     * Entry point for club letters, dispatched by kind; unknown kinds are ignored. Letters from a
     * friend with status "blocked" are dropped before anything else.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun letter(from: String, kind: String, body: JsonObject) {
        val friend = messenger.db.friend(from)
        if (friend?.status == "blocked") return
        // Letters from myself are only handled for messages, files and keys.
        if (from == me.pub
            && kind !in listOf("club_msg", "club_file", "club_skey", "club_skey_req")) return
        // My own letters reach here as copies for my other devices, since toClub adds me.pub to
        // the recipients when deviceCount > 1. group() also routes opened envelopes here.
        when (kind) {
            "club_invite" -> documentArrived(from, kind, body)
            "club_update" -> documentArrived(from, kind, body)
            "club_join" -> joined(from, body)
            "club_face" -> faceArrived(from, body)
            "club_history" -> historyArrived(from, body)
            "club_leave" -> left(from, body)
            "club_skey" -> keyArrived(from, body)
            "club_skey_req" -> keyRequested(from, body)
            "club_msg" -> messageArrived(from, body)
            "club_file" -> fileChunkArrived(from, body)
        }
    }

    // ── faces ──────────────────────────────────────────────────────────

    fun face(pubkey: String): ByteArray? =
        sql.row("SELECT thumb FROM club_faces WHERE pubkey=?", pubkey)?.let { it.b("thumb") }
            ?.takeIf { it.isNotEmpty() }

    /** Sends my avatar thumbnail to the given peers, except myself. */
    fun sendFace(to: List<String>, ask: Boolean) {
        // myFace is called once and the same thumbnail goes to every recipient.
        val thumb = myFace()
        // Repeated keys and my own key are removed before sending.
        for (p in to.distinct().filter { it != me.pub }) {
            messenger.sendPersonal(p, "club_face", mapOf(
                "thumb" to thumb,
                if (ask) "ask" to true else "ask" to false,
            ))
        }
    }

    /** When my own profile version changes, re-publish my face to my peers. */
    fun facesByVersion() {
        // Publishes at most once per profile version: faces_sent stores the last version sent. ask
        // is true only when faces_sent was empty, so the first publish also asks peers for their
        // faces.
        val version = messenger.db.setting("profile_version").ifEmpty { "0" }
        val sent = messenger.db.setting("faces_sent")
        if (sent == version) return
        // Saved before sending, so this version is not published again even if sending stops
        // partway through.
        messenger.db.setSetting("faces_sent", version)
        val names = peopleToWatch()
        if (names.isNotEmpty()) sendFace(names, ask = sent.isEmpty())
    }

    private fun faceArrived(from: String, body: JsonObject) {
        // Faces are accepted only from people who share a club with me in member or invited state.
        if (from !in peopleToWatch()) return
        val thumb = body.str("thumb")
        // An empty thumb removes the stored face.
        if (thumb.isEmpty()) {
            sql.exec("DELETE FROM club_faces WHERE pubkey=?", from)
        } else {
            // A thumb that B64.fromStd rejects ends the handling, so no ask reply and no
            // notification follow.
            val data = try { B64.fromStd(thumb) } catch (e: IllegalArgumentException) { return }
            // Decoded thumbnails larger than 16384 bytes are ignored.
            if (data.size > 16384) return
            sql.exec(
                "INSERT INTO club_faces (pubkey, thumb, ts) VALUES (?,?,?) " +
                "ON CONFLICT(pubkey) DO UPDATE SET thumb=excluded.thumb, ts=excluded.ts",
                from, data, now(),
            )
        }
        // The ask flag counts only when its content is "true". The reply is sent with ask = false,
        // so the exchange stops after one round.
        if ((body["ask"] as? JsonPrimitive)?.content == "true") sendFace(listOf(from), ask = false)
        messenger.notify("club.face", mapOf("pubkey" to from))
    }
    /** Handles a club document sent by [from]: an invite to a new club or an update of a known one. */
    private fun documentArrived(from: String, kind: String, body: JsonObject) {
        val doc = validDocument(body["club"]) ?: return
        val cid = doc.str("id")
        val docMembers = doc["members"]!!.jsonArray.map { it.jsonObject }
        val senderMember = docMembers.firstOrNull { it.str("pubkey") == from }
        val senderRole = senderMember?.let { it.str("role") } ?: ""
        val current = club(cid)
        val ts = body["ts"]?.jsonPrimitive?.doubleOrNull

        // Left and removed clubs are treated like unknown ones, so only an invite can bring them
        // back.
        if (current == null || current.state == "left" || current.state == "removed") {
            // An invite must come from someone listed as owner or admin in the invite itself, and
            // it must list me.
            if (kind != "club_invite" || senderRole !in listOf("owner", "admin")) return
            if (docMembers.none { it.str("pubkey") == me.pub }) return
            val bansRaw = (doc["bans"] as? JsonObject)
            val myBan = bansRaw?.get(me.pub)?.jsonPrimitive?.doubleOrNull
            // With at = 0.0, active() is true for 0 and for any positive until, so this does not
            // compare against the current time.
            if (active(myBan, 0.0)) return
            // Stored as invited, with invitedBy set, until accept() turns it into member.
            write(doc, "invited", invitedBy = from)
            rename(cid, from, body.str("name"), body.str("nickname"))
            messenger.notify("club.invite", mapOf("club_id" to cid, "name" to doc.str("name"), "from" to from))
            return
        }

        // For an update, the sender's role is taken from the stored roster, not from the incoming
        // document.
        val senderInClub = current.members.firstOrNull { it.pubkey == from }
        val senderRoleCurrent = senderInClub?.role ?: ""
        if (senderRoleCurrent !in listOf("owner", "admin")) return
        val incomingVersion = doc["version"]!!.jsonPrimitive.longOrNull ?: 0L
        // An older version is rejected outright.
        if (incomingVersion < current.version) return
        // Equal versions are settled by fingerprint. For example, stored v5 with fingerprint "3a…"
        // accepts an incoming v5 "9c…" and drops a v5 "1f…", so every peer ends up with the same
        // document.
        if (incomingVersion == current.version && fingerprint(doc) <= current.fingerprint) return
        // Only the current owner may hand ownership to someone else.
        if (doc.str("owner") != current.owner && from != current.owner) return
        val incomingOwnerInMembers = docMembers.any { it.str("pubkey") == current.owner }
        // Anyone but the current owner must keep the current owner in the roster.
        if (!incomingOwnerInMembers && from != current.owner) return

        val incomingMutes = times(doc["mutes"])
        val incomingBans = times(doc["bans"])
        // A non-owner may not remove, mute or ban an owner or admin other than themselves; roles
        // are checked against the stored roster.
        if (from != current.owner) {
            val currentRoles = current.members.associate { it.pubkey to it.role }
            val newKeys = docMembers.map { it.str("pubkey") }.toSet()
            val removed = currentRoles.keys.filter { it !in newKeys }.toSet()
            // Only keys present in the incoming maps are compared, so a lifted mute or ban is not
            // counted as a target here.
            val muteChanged = incomingMutes.filterKeys { current.mutes[it] != incomingMutes[it] }
            val banChanged = incomingBans.filterKeys { current.bans[it] != incomingBans[it] }
            val targets = removed + muteChanged.keys + banChanged.keys
            if (targets.any { it != from && currentRoles[it] in listOf("owner", "admin") }) return
        }
        // A pubkey under an active ban can't be listed as a member.
        for (member in docMembers) {
            // The whole document is rejected if any listed member has a ban that counts as active
            // with at = 0.0.
            if (active(incomingBans[member.str("pubkey")], 0.0)) return
        }

        val stillMember = docMembers.any { it.str("pubkey") == me.pub }
        val oldKeys = current.members.map { it.pubkey }.toSet()
        val newKeys = docMembers.map { it.str("pubkey") }.toSet()
        val newState = if (stillMember) current.state else "removed"
        write(doc, newState)
        // Re-read after writing so newcomers' names come from the stored roster.
        val updated = club(cid)

        // System messages about the changes (only for clubs we actually belong to).
        if (!stillMember) {
            system(cid, "Вас исключили из клуба", ts)
        } else {
            // Every notice below compares the incoming document with the club as it was before
            // writing.
            if (doc.str("name") != current.name) system(cid, "Клуб теперь называется «${doc.str("name")}»", ts)
            val slow = doc["slow"]?.jsonPrimitive?.longOrNull ?: 0L
            if (slow != current.slow) system(cid, slowText(slow), ts)
            // New members are added to the peers the messenger watches and announced as invited by
            // the sender.
            for (pubkey in newKeys - oldKeys) {
                messenger.watchPeer(pubkey)
                system(cid, "${displayName(current, from)} зовёт в клуб: ${displayName(updated, pubkey)}", ts)
            }
            for ((pubkey, until) in incomingMutes) {
                // Only mutes that are new or changed and still active are announced.
                if (current.mutes[pubkey] != until && active(until, 0.0)) {
                    system(cid, "${displayName(current, pubkey)}: молчание${whenText(until)}", ts)
                }
            }
            for (pubkey in current.mutes.keys) {
                // A lifted mute is announced only for someone who is still in the club.
                if (pubkey !in incomingMutes && pubkey in newKeys) {
                    system(cid, "${displayName(current, pubkey)} снова может писать", ts)
                }
            }
            for (pubkey in current.bans.keys) {
                // A ban missing from the incoming map is announced as lifted.
                if (pubkey !in incomingBans) system(cid, "${displayName(current, pubkey)}: бан снят", ts)
            }
            for (pubkey in (oldKeys - newKeys)) {
                // The old owner is skipped here because the change of ownership gets its own
                // notice below.
                if (pubkey == current.owner) continue
                val ban = incomingBans[pubkey]
                val suffix = if (ban != null && active(ban, 0.0)) " — бан${whenText(ban)}" else ""
                system(cid, "${displayName(current, pubkey)} больше не в клубе$suffix", ts)
            }
            // Channels are compared by id, so a renamed channel produces no notice here.
            val oldChannels = current.channels.associateBy { it.str("id") }
            val newChannels = (doc["channels"] as? JsonArray)?.map { it.jsonObject }?.associateBy { it.str("id") } ?: emptyMap()
            for ((chid, ch) in newChannels) {
                if (chid !in oldChannels) {
                    val what = if (ch.str("kind") == "voice") "голосовой канал" else "канал"
                    system(cid, "Новый $what: «${ch.str("name")}»", ts)
                }
            }
            for ((chid, ch) in oldChannels) {
                if (chid !in newChannels) {
                    // A removed channel's local messages are deleted, as deleteChannel does on the
                    // admin's side.
                    sql.exec("DELETE FROM messages WHERE peer=?", conversation(cid, chid))
                    system(cid, "Канал «${ch.str("name")}» удалён", ts)
                }
            }
            if (doc.str("owner") != current.owner) {
                system(cid, "${displayName(current, current.owner)} покидает клуб. Теперь хозяин — ${displayName(updated, doc.str("owner"))}", ts)
            }
        }
        // Sent for every accepted update, including one that removed me.
        messenger.notify("club.changed", mapOf("club_id" to cid))
    }

    /**
     * Клубы. Клуб — групповой чат. Эта часть — приём: заход и уход
     * участников, конверты club_skey / club_msg / club_file, которые
     * разворачиваются SenderKey-механикой из [SenderKeys].
     */

    private fun joined(from: String, body: JsonObject) {
        // A join is accepted only from someone already in the stored roster who has no active ban.
        // It changes no roster, only names and a notice.
        val clubId = body.str("club_id")
        val club = club(clubId) ?: return
        if (club.members.none { it.pubkey == from }) return
        if (active(club.bans[from])) return
        rename(clubId, from, body.str("name"),
            body.str("nickname"))
        // Re-read so the name just stored by rename is the one shown.
        val who = displayName(club(clubId), from)
        system(clubId, "$who теперь в клубе",
            body["ts"]?.jsonPrimitive?.doubleOrNull)
        messenger.notify("club.changed",
            mapOf("club_id" to clubId))
    }

    /** Участник покинул клуб; владелец так уйти не может. */
    private fun left(from: String, body: JsonObject) {
        // A club_leave from the owner is ignored, because ownership is passed on through a
        // document edit instead. The version is not changed here.
        val clubId = body.str("club_id")
        val club = club(clubId) ?: return
        if (from == club.owner) return
        if (club.members.none { it.pubkey == from }) return
        // The name is taken before the member row is deleted.
        val who = displayName(club, from)
        sql.exec("DELETE FROM club_members WHERE club=? AND pubkey=?",
            clubId, from)
        // That person's sender-key state for this club is dropped along with the member row.
        keys.forgetPerson(clubId, from)
        system(clubId, "$who покидает клуб",
            body["ts"]?.jsonPrimitive?.doubleOrNull)
        messenger.notify("club.changed",
            mapOf("club_id" to clubId))
    }

    // === приватный чат клуба: SenderKey-механика ===

    private fun keyArrived(from: String, body: JsonObject) {
        // After the key is accepted, envelopes postponed for this author are opened again in turn.
        val clubId = body.str("club_id")
        val club = club(clubId) ?: return
        // Invited clubs accept keys as well, so messages from before accept() can be read.
        if (club.state !in listOf("member", "invited")) return
        if (club.members.none { it.pubkey == from }) return
        if (!keys.acceptKey(clubId, from, body)) return
        // пришёл ключ – расшифровываем конверты, что ждали его
        for ((blobId, env) in keys.postponed(clubId, from)) {
            val inner = try {
                keys.open(from, env)
            } catch (_: SenderKeys.NoKey) {
                continue
            } catch (_: ProtocolException) {
                keys.dropPostponed(blobId)
                continue
            }
            keys.dropPostponed(blobId)
            if (inner.str("type") == "club_msg") {
                // Replayed texts go through letter() just like live ones.
                letter(from, "club_msg", inner)
            }
        }
    }

    /**
     * Only full members answer key requests, and only to people in the roster.
     */
    private fun keyRequested(from: String, body: JsonObject) {
        val clubId = body.str("club_id")
        val club = club(clubId) ?: return
        if (club.state != "member") return
        if (club.members.none { it.pubkey == from }) return
        // Nothing is sent when myKey returns null for this club and requester.
        val mine = keys.myKey(clubId, from) ?: return
        messenger.sendPersonal(from, "club_skey",
            mapOf("club_id" to clubId) + mine)
    }

    /** Зашифрованный конверт клуба: открыть ключом автора или отложить до ключа. */
    fun group(blobId: String, from: String, envelope: JsonObject) {
        // The club id is read from the envelope's "club" field, not from club_id.
        val clubId = envelope.str("club")
        val club = club(clubId) ?: return
        if (club.state !in listOf("member", "invited")) return
        if (club.members.none { it.pubkey == from }) return
        val inner = try {
            keys.open(from, envelope)
        } catch (_: SenderKeys.NoKey) {
            // The envelope is stored so that keyArrived can open it once the author's key arrives.
            keys.postpone(blobId, clubId, from, envelope)
            // ключа нет – просим его у автора не чаще раза в час
            val last = askedKey[clubId to from] ?: 0.0
            // At most one request per hour per (club, author). The request is delayed and sent
            // only if envelopes are still waiting, so a key that arrives in the meantime makes it
            // unnecessary.
            if (now() - last > 3600) {
                askedKey[clubId to from] = now()
                messenger.later(20) {
                    if (keys.postponed(clubId, from).isNotEmpty()) {
                        messenger.sendPersonal(from,
                            "club_skey_req",
                            mapOf("club_id" to clubId))
                    }
                }
            }
            return
        } catch (_: ProtocolException) {
            // Envelopes that fail to open for other reasons are dropped without further action.
            return
        }
        val type = inner.str("type")
        // Only texts and file chunks are accepted from group envelopes; keys travel as personal
        // letters.
        if (type == "club_msg" || type == "club_file") {
            letter(from, type, inner)
        }
    }

    // === каналы клуба и статус «только чтение» ===

    /** Канал конверта; недопустимое имя – базовый канал. */
    private fun channelOf(body: JsonObject): String {
        // An id that does not fit 1..12 lowercase letters and digits falls back to "", the base
        // channel. Whether the channel exists is not checked here.
        val channel = body.str("channel")
        return if (Regex("[a-z0-9]{1,12}").matches(channel)) channel else ""
    }

    /** Имя беседы канала; базовый канал – голый id клуба. */
    fun conversation(cid: String, ch: String): String =
        if (ch.isEmpty()) cid else "$cid.$ch"

    /** Канал помечен «только чтение». */
    private fun readonly(club: Club, channel: String): Boolean =
        club.channels.any {
            // No channel has an empty id (validChannels requires at least one character), so the
            // base channel "" is never readonly.
            it.str("id") == channel &&
                    (it["readonly"] as? JsonPrimitive)?.booleanOrNull == true
        }

    /** Право писать в канал с «только чтение» – у владельца и админов. */
    private fun isAdmin(club: Club, pub: String): Boolean =
        club.members.firstOrNull { it.pubkey == pub }?.role in
                listOf("owner", "admin")

    // === входящий клубный текст ===

    private fun messageArrived(from: String, body: JsonObject) {
        // Order of checks: club and state, membership, mute, readonly; only then are names stored
        // and the signature verified.
        val clubId = body.str("club_id")
        val club = club(clubId) ?: return
        if (club.state !in listOf("member", "invited")) return
        if (club.members.none { it.pubkey == from }) return
        if (active(club.mutes[from])) return // молчит – тихо дропаем
        val channel = channelOf(body)
        if (readonly(club, channel)
            && !isAdmin(club, from)) return
        rename(clubId, from, body.str("name"),
            body.str("nickname"))
        // meta – под подпись автора; author подмешиваем локально,
        // в подписанных meta его нет
        val wireMeta = (body["meta"] as? JsonObject) ?: JsonObject(emptyMap())
        // Locally set keys are stripped before verifying, matching what signedText signs.
        val metaForSig = wireMeta.filterKeys { it !in LOCAL_FIELDS }
        // An empty result means no signature or a wrong one. Such messages are still stored, just
        // without sig.
        val sig = validSignature(from, clubId, channel,
            body, metaForSig)
        // author is always the envelope sender, and sig is stored only when it verified.
        val stored = JsonObject(metaForSig + ("author" to JsonPrimitive(from)) +
                (if (sig.isNotEmpty()) mapOf("sig" to JsonPrimitive(sig)) else emptyMap()))
        // My own messages arrive as copies from my other devices and are stored as outgoing.
        val mine = from == me.pub
        val m = Message(
            id = body.str("id").ifEmpty { UUID.randomUUID().toString().replace("-", "") },
            peer = conversation(clubId, channel),
            direction = if (mine) "out" else "in",
            kind = body.str("вид", "text").take(20),
            body = body.str("text"),
            ts = body["ts"]?.jsonPrimitive?.doubleOrNull ?: now(),
            state = if (mine) "sent" else "delivered",
            replyTo = body.str("reply_to").ifEmpty { null },
            meta = stored,
        )
        // The notification is sent only when addMessage reports true.
        if (messenger.db.addMessage(m)) {
            messenger.notify(
                if (mine) "message.sent" else "message.received",
                mapOf(
                    "pubkey" to conversation(clubId, channel), // беседа
                    "club" to true,
                    "author" to from,
                    "text" to body.str("text"),
                ),
            )
        }
    }

    // === входящий фрагмент клубного файла ===

    private fun fileChunkArrived(from: String, body: JsonObject) {
        // Checks membership, mute and readonly like messageArrived, and additionally requires a
        // non-empty message id, which identifies the file across its chunks.
        val clubId = body.str("club_id")
        val mid = body.str("id")
        val club = club(clubId) ?: return
        if (club.state !in listOf("member", "invited")) return
        if (mid.isEmpty()) return
        if (club.members.none { it.pubkey == from }) return
        if (active(club.mutes[from])) return
        val channel = channelOf(body)
        if (readonly(club, channel)
            && !isAdmin(club, from)) return
        // файл до 5 МиБ, фрагменты по 112 КиБ
        val size = body["size"]?.jsonPrimitive?.longOrNull ?: 0L
        val parts = body["parts"]?.jsonPrimitive?.intOrNull ?: 0
        val seq = body["n"]?.jsonPrimitive?.intOrNull ?: -1
        // parts must equal the ceiling of size / CHUNK. For example, size 200000 requires parts 2,
        // and size 114688 requires exactly 1.
        val okSizes = size in 1L..FILE_LIMIT &&
                parts.toLong() == (size + CHUNK - 1) / CHUNK
        // The chunk number must be within 0 until parts.
        if (!okSizes || seq < 0 || seq >= parts) return
        val data = try {
            B64.fromStd(body.str("data"))
        } catch (_: Exception) {
            return
        }
        // Each chunk must decode to 1..CHUNK bytes.
        if (data.isEmpty() || data.size > CHUNK) return
        // фрагмент в базу; целый файл – лишь когда собраны все части
        // The chunks are deleted before the size, hash and folder checks, so a file that fails
        // them is not kept.
        val whole = sql.transaction { storeFileChunk(mid, seq, data, parts, size) } ?: return
        // An assembled length different from the declared size discards the file.
        if (whole.size.toLong() != size) return
        // The hash of the whole file must match the sender's sha256 field.
        val digest = sha256Hex(whole)
        if (digest != body.str("sha256")) return // побили по дороге
        // Without a downloads folder the assembled bytes are dropped; the chunks were already
        // deleted by storeFileChunk.
        val downloads = this.downloads?.invoke() ?: return // папка загрузок не задана
        val fname = safeFileName(
            body.str("file_name").ifEmpty { "файл" })
        val mime = body.str("mime").take(100)
        // The declared kind is accepted only from FILE_KINDS; otherwise it is derived from the
        // MIME type.
        val kind = body.str("вид").takeIf { it in FILE_KINDS }
            ?: kindOf(mime)
        // An existing file is never overwritten; a free "(n)" name is chosen.
        val f = uniqueFile(downloads, fname)
        f.writeBytes(whole) // на диск только одним куском, только целиком
        rename(clubId, from, body.str("name"),
            body.str("nickname"))
        val mine = from == me.pub
        val convKey = conversation(clubId, channel)
        // author подмешиваем локально
        val wireMeta = (body["meta"] as? JsonObject) ?: JsonObject(emptyMap())
        // Map plus lets later entries win, so file, size and author replace any wire keys of the
        // same names.
        val meta = JsonObject(
            wireMeta
                + ("file" to JsonPrimitive(f.name))
                + ("size" to JsonPrimitive(size))
                + ("author" to JsonPrimitive(from))
                + ((body["batch"] as? JsonPrimitive)?.takeIf { it.isString }
                    ?.let { mapOf("batch" to it) } ?: emptyMap())
        )
        // The files row and the notification follow only when addMessage stores the message.
        if (!messenger.db.addMessage(
                Message(
                    id = mid,
                    peer = convKey,
                    direction = if (mine) "out" else "in",
                    kind = kind,
                    body = "",
                    ts = body["ts"]?.jsonPrimitive?.doubleOrNull ?: now(),
                    state = if (mine) "sent" else "delivered",
                    replyTo = null,
                    meta = meta,
                )
            )
        ) return
        addFileRow(mid, convKey,
            if (mine) "out" else "in", f, mime, size,
            body.str("sha256"))
        messenger.notify(
            if (mine) "message.sent" else "message.received",
            mapOf(
                "pubkey" to convKey, // беседа
                "club" to true,
                "author" to from,
                "id" to mid,
                "text" to "",
                "kind" to kind,
            ),
        )
    }

    /** Сохраняет кусок файла; когда пришли все куски, собирает их по порядку и чистит таблицу. */
    private fun storeFileChunk(
        mid: String,
        n: Int,
        data: ByteArray,
        parts: Int,
        size: Long,
    ): ByteArray? {
        // A message with this id already exists, so a late or repeated chunk is ignored.
        if (sql.row("SELECT 1 x FROM messages WHERE id=?", mid) != null) return null
        // Repeats the size checks; parts > size is rejected because every part holds at least one
        // byte.
        if (size !in 1L..FILE_LIMIT || parts < 1 || parts > size || n !in 0 until parts) return null
        // INSERT OR IGNORE keeps a chunk number that arrives twice from being counted twice.
        sql.exec(
            "INSERT OR IGNORE INTO club_file_parts (mid, n, data, got_at) VALUES (?,?,?,?)",
            mid, n, data, now(),
        )
        // Assembly waits until the count of stored chunks reaches parts.
        val c = sql.row("SELECT COUNT(*) c FROM club_file_parts WHERE mid=?", mid)!!
        if (c.l("c") < parts) return null

        // size.toInt() holds the value because size is at most FILE_LIMIT.
        val out = ByteArrayOutputStream(size.toInt())
        // Chunks are joined in ascending n, whatever order they arrived in.
        for (r in sql.rows("SELECT data FROM club_file_parts WHERE mid=? ORDER BY n", mid)) {
            val piece = r["data"] as ByteArray
            // If the chunks add up past the declared size, all of them are deleted and nothing is
            // returned.
            if (out.size().toLong() + piece.size > size) {
                sql.exec("DELETE FROM club_file_parts WHERE mid=?", mid)
                return null
            }
            out.write(piece)
        }
        // Chunks are deleted once the file is assembled.
        sql.exec("DELETE FROM club_file_parts WHERE mid=?", mid)
        return out.toByteArray()
    }

    private fun addFileRow(mid: String, conv: String, direction: String, path: File,
                           mime: String, size: Long, sha: String) {
        // Recorded as complete: received equals size and state is "done". Each row gets a fresh id
        // from newId().
        sql.exec(
            "INSERT OR REPLACE INTO files (id, message_id, peer, direction, name, mime, size, " +
                "sha256, path, received, state, created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
            newId(), mid, conv, direction, path.name, mime, size, sha, path.absolutePath,
            size, "done", now(),
        )
    }

    /**
     * Returns a path only for a completed files row whose file still exists on disk.
     */
    fun filePath(mid: String): File? {
        val r = sql.row("SELECT path FROM files WHERE message_id=? AND state='done'", mid)
            ?: return null
        val p = r.s("path")?.takeIf { it.isNotEmpty() } ?: return null
        val f = File(p)
        return if (f.exists()) f else null
    }

    /** Отправляет файл в канал клуба кусками; возвращает id сообщения. */
    @Throws(NoSuchAlgorithmException::class, ProtocolException::class)
    fun sendFile(
        peer: String, bytes: ByteArray, name: String, mime: String,
        kind: String = kindOf(mime), extraMeta: Map<String, Any?> = emptyMap(),
    ): String {
        // "club-x.ab1" gives cid "club-x" and ch "ab1"; a peer without a dot gives ch "".
        val cp = peer.substringBefore(".")
        val ch = if (peer.contains(".")) peer.substringAfter(".") else ""
        val c = club(cp) ?: throw ProtocolException("такого клуба нет")
        if (c.state != "member")
            throw ProtocolException("Писать в этот клуб нельзя: вы не в нём.")
        if (active(c.mutes[me.pub]))
            throw ProtocolException("Вам запретили писать в этот клуб.")
        // Канал берётся, только если он текстовый.
        val chId = if (c.channels.any { it.str("id") == ch && it.str("kind") == "text" }) ch else ""
        if (readonly(c, chId) && !isAdmin(c, me.pub))
            throw ProtocolException("В этот канал пишут только админы.")
        if (bytes.isEmpty()) throw ProtocolException("Пустой файл.")
        if (bytes.size > FILE_LIMIT)
            throw ProtocolException("В клуб — до 5 МБ. Большое отправьте лично с компьютера.")
        val mid = newId()
        val sha = sha256Hex(bytes)
        // Members marked away are not sent the file.
        val to = c.members.filter { m -> m.pubkey != me.pub && !m.away }.map { it.pubkey }
        val conv = conversation(cp, chId)
        val file = safeFileName(name)
        val dir = downloads?.invoke()
        // A local copy is written only when a downloads folder is set.
        val saved = dir?.let { uniqueFile(it, file).also { f -> f.writeBytes(bytes) } }
        val meta = extraMeta + mapOf("file" to file, "size" to bytes.size.toLong())
        // Stored as "sent" when nobody is there to receive it, otherwise as "queued".
        messenger.db.addMessage(Message(
            id = mid, peer = conv, direction = "out", kind = kind, body = "",
            ts = now(), state = if (to.isEmpty()) "sent" else "queued",
            meta = JsonObject(meta.mapValues { (_, v) -> toJson(v) }),
        ))
        if (saved != null) addFileRow(mid, conv, "out", saved, mime, bytes.size.toLong(), sha)

        // Куски по 112 КБ.
        // Ceiling division. For example, 200_000 bytes gives 2 parts (114_688 + 85_312), and
        // 5_242_880 bytes gives 46 parts.
        val parts = ((bytes.size + CHUNK - 1) / CHUNK).toInt()
        // These fields go with every chunk, so the receiver can check size, parts and sha256 on
        // whichever chunk arrives first.
        val base = mapOf(
            "club_id" to cp, "channel" to chId, "file_name" to file, "mime" to mime,
            "вид" to kind, "meta" to meta, "batch" to extraMeta["batch"],
            "size" to bytes.size, "sha256" to sha, "parts" to parts,
        ) + aboutMe()
        for (n in 0 until parts) {
            // The last piece is shorter. For 200000 bytes, n = 1 covers bytes 114688 until 200000.
            val piece = bytes.copyOfRange((n * CHUNK).toInt(), minOf(bytes.size, ((n + 1) * CHUNK).toInt()))
            // Each chunk gets its own entry id, "mid.n", while all share the message id.
            toClub(c, to, conv, "club_file", base + mapOf("n" to n, "data" to B64.std(piece)),
                mid = mid, entry = "$mid.$n")
        }
        return mid
    }

    /** Байты, которые подписывает автор сообщения клуба; локальные поля meta в подпись не входят. */
    fun signedText(
        cid: String, ch: String, mid: String, ts: Double, text: String, kind: String,
        replyTo: String?, meta: Map<String, JsonElement>,
    ): ByteArray {
        // The signed bytes are an ordered list: a fixed prefix, club, channel, id, ts, text, kind,
        // reply, and meta without local keys. send() and validSignature must build it from
        // identical values, or verification fails.
        return PyJson.dumps(
            listOf(
                "lina.club.msg.v1", cid, ch, mid, ts, text, kind,
                replyTo?.ifEmpty { null },
                meta.filterKeys { it !in LOCAL_FIELDS },
            )
        ).toByteArray(Charsets.UTF_8)
    }

    /** Подпись сообщения, если она верна для автора, иначе пустая строка. */
    private fun validSignature(
        author: String, cid: String, ch: String, body: JsonObject,
        meta: Map<String, JsonElement>,
    ): String {
        // A missing signature or non-numeric ts gives "" without verifying.
        val sig = body.str("sig")
        val ts = body["ts"]?.jsonPrimitive?.doubleOrNull
        if (sig.isEmpty() || ts == null) return ""
        // Any exception, such as bad base64 in the signature or the author key, counts as a failed
        // check.
        val ok = try {
            na.verify(
                B64.fromStd(sig),
                signedText(
                    cid, ch, body.str("id"), ts, body.str("text"), body.str("вид", "text"),
                    body.str("reply_to").ifEmpty { null }, meta,
                ),
                B64.fromUrl(author),
            )
        } catch (e: Exception) {
            false
        }
        return if (ok) sig else ""
    }

    /**
     * Turns an invitation into membership by changing state directly; the document version stays
     * the same.
     */
    fun accept(cid: String) {
        val c = club(cid) ?: throw ProtocolException("приглашения в этот клуб нет")
        if (c.state != "invited") throw ProtocolException("приглашения в этот клуб нет")
        // The state is changed with a direct UPDATE, not write(), so the roster and rules stay as
        // received.
        sql.exec("UPDATE clubs SET state='member', updated_at=? WHERE id=?", now(), cid)
        val about = aboutMe()
        rename(cid, me.pub, about["name"]!!, about["nickname"]!!)
        // Every other member gets club_join with my names; joined() on their side records the
        // names and posts a notice.
        for (member in c.members.filter { it.pubkey != me.pub })
            messenger.sendPersonal(
                member.pubkey, "club_join",
                mapOf("club_id" to cid, "invited_by" to c.invitedBy) + about,
            )
        // The faces exchange asks the others for theirs in return.
        sendFace(c.members.map { it.pubkey }, true)
        system(cid, "Вы вступили в клуб")
        toOwnDevices(cid)
        messenger.notify("club.changed", mapOf("club_id" to cid))
    }

    /**
     * Draws n random bytes from na.random and hex-encodes them. create and edit use hex(32) as the
     * club secret.
     */
    private fun hex(n: Int): String =
        na.random(n).hex()

    /** Запись участника: pubkey, роль, имя, ник. */
    private fun member(pub: String, role: String): JsonObject {
        // The name and nickname come from the friend entry when it is set, otherwise from the
        // club_names cache, otherwise "".
        val f = messenger.db.friend(pub)
        val named = sql.rows(
            "SELECT name, nickname FROM club_names WHERE pubkey=?", pub
        ).firstOrNull()

        return buildJsonObject {
            put("pubkey", JsonPrimitive(pub))
            put("role", JsonPrimitive(role))
            put("name", JsonPrimitive(
                f?.displayName?.takeIf { it.isNotEmpty() } ?: named?.get("name") as? String ?: ""))
            put("nickname", JsonPrimitive(
                f?.nickname?.takeIf { it.isNotEmpty() } ?: named?.get("nickname") as? String ?: ""))
        }
    }

    @Throws(ProtocolException::class)
    private fun needAdmin(cid: String): Club {
        val c = club(cid) ?: throw ProtocolException("Такого клуба нет.")
        if (c.state != "member") throw ProtocolException("Вы не в этом клубе.")
        if (c.roleOf(me.pub) !in listOf("owner", "admin"))
            throw ProtocolException("Это может только хозяин или админ клуба.")
        return c
    }

    /** Владелец может трогать любого, кроме себя; админ — только рядовых участников. */
    fun canTouch(c: Club, pubkey: String): Boolean {
        // Example: the owner can touch an admin, an admin can touch a plain member, an admin
        // cannot touch another admin, and nobody can touch themselves or the owner.
        if (pubkey == me.pub || pubkey == c.owner) return false
        if (me.pub == c.owner) return true
        // A pubkey missing from the roster gives role "", which is treated as a plain member.
        return c.roleOf(me.pub) == "admin" && c.roleOf(pubkey).ifEmpty { "member" } == "member"
    }
    /**
     * Клуб как список участников.
     * Админ правит список, и документ клуба разъезжается участникам.
     */
    /** Журнал модерации — хранятся последние 50 действий. */
    private fun logEntry(d: MutableMap<String, JsonElement>, act: String, who: String, until: JsonPrimitive = JsonNull) {
        // Existing entries are kept, and the new one is appended after them.
        val old = (d["modlog"] as? JsonArray) ?: JsonArray(emptyList())
        val entry = buildJsonObject {
            put("by", me.pub); put("who", who); put("act", act)
            put("until", until)
            // The log timestamp is rounded to whole seconds.
            put("ts", now().roundToLong())
        }
        // Only the latest 50 entries are kept, the same cap validDocument applies.
        d["modlog"] = JsonArray((old + entry).takeLast(50))
    }

    /**
     * The casts assume the document shape that document() produces.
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
        // Works on a copy of the stored document; nothing is written until the change has run and
        // the member limit is checked.
        val d: MutableMap<String, JsonElement> = document(c).toMutableMap()
        val olds = c.members.map { it.pubkey }

        change(d)
        // The version goes up by exactly one per edit, whatever the change.
        d["version"] = JsonPrimitive(c.version + 1L)

        val after = membersOf(d).map { it.str("pubkey") }.toSet()
        // Выбыл кто-то — секрет меняем.
        val dropped = olds - after
        // Any removal gets a new secret, so removed people cannot derive the new room names and
        // keys.
        if (dropped.isNotEmpty()) d["secret"] = JsonPrimitive(hex(32))

        // Throwing here leaves nothing written and nothing sent.
        if (after.size > MEMBERS_LIMIT) throw ProtocolException("В клубе пока до $MEMBERS_LIMIT человек.")

        val doc = JsonObject(d)
        // Stored as "left" when the change removed me, as in the owner's leave.
        write(doc, if (after.contains(me.pub)) "member" else "left")

        toOwnDevices(c.id)
        // Both remaining and removed people are sent the document.
        for (p in (olds + after).distinct()) {
            if (p == me.pub) continue
            // Выбывшие получают документ с пустым секретом.
            val sent = if (p in after) doc else JsonObject(doc + ("secret" to JsonPrimitive("")))
            // Newcomers get club_invite, because documentArrived accepts only invites for clubs it
            // does not know.
            messenger.sendPersonal(p, if (p in newcomers) "club_invite" else "club_update",
                mapOf("club" to sent) + aboutMe())
        }
        messenger.notify("club.changed", mapOf("club_id" to c.id))
        return club(c.id)!!
    }

    // ── создать ──

    @Throws(ProtocolException::class)
    fun create(name: String, people: List<String>, avatar: String = ""): Club {
        // The name is trimmed and cut to 48 characters, the cap validDocument also uses.
        val n = name.trim().take(48)
        if (n.isEmpty()) throw ProtocolException("Назовите клуб.")
        val others = people.distinct().filter { it.isNotEmpty() && it != me.pub }
        // The count includes me. For example, 19 other people pass and 20 fail.
        if (others.size + 1 > MEMBERS_LIMIT) throw ProtocolException("В клубе пока до $MEMBERS_LIMIT человек.")
        if (avatar.length > AVATAR_LIMIT * 4 / 3 + 4) throw ProtocolException("Аватарка слишком большая.")

        val about = aboutMe()
        val doc = buildJsonObject {
            put("id", "club-${hex(8)}"); put("name", n); put("avatar", avatar); put("owner", me.pub)
            // New clubs start at version 1, so any edit from any admin is newer.
            put("version", 1)
            put("channels", JsonArray(listOf(buildJsonObject {
                // Every new club starts with one voice channel whose id is fixed.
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
        // Stored locally before any invite goes out.
        write(doc, "member")
        system(cid, "Клуб «$n» создан")

        toOwnDevices(cid)

        for (p in others) {
            // Each invited person gets the full document, including the secret and my names.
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
        val fresh = people.distinct().filter { it.isNotEmpty() && it !in known && it != me.pub }
        if (fresh.isEmpty()) throw ProtocolException("Эти люди уже в клубе.")

        // Забаненного не зовут, пока бан не снят.
        fresh.firstOrNull { active(c0.bans[it]) }?.let { pub ->
            throw ProtocolException("${displayName(c0, pub)} в бане. Сначала снимите бан — в настройках клуба, раздел «В бане».")
        }

        // fresh people are both added here and passed as newcomers, so they get club_invite and
        // not club_update.
        val c = edit(c0, fresh) { d ->
            d["members"] = JsonArray(membersOf(d) + fresh.map { member(it, "member") })
        }
        for (p in fresh) messenger.watchPeer(p)
        // Names are looked up in the updated club, which now lists the new members.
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
        // Removing the member makes edit rotate the secret, and the kick is written to the
        // moderation log.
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
        // The owner role cannot be given here; ownership changes only through leave().
        if (role !in listOf("admin", "member")) throw ProtocolException("Роль — админ или участник.")
        if (pubkey == c0.owner) throw ProtocolException("Хозяин и так может всё.")
        // Only the role of the matching entry changes; everything else in the roster stays as is.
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
        // Trimmed and cut to 48 characters before the empty check, so a name of only spaces is
        // rejected.
        val n = name.trim().take(48)
        if (n.isEmpty()) throw ProtocolException("Название не может быть пустым.")
        val c = edit(c0) { d -> d["name"] = JsonPrimitive(n) }
        system(cid, "Клуб теперь называется «$n»")
        return c
    }

    // ── медленный режим ──

    /** Участник пишет не чаще раза в [seconds] секунд; 0 — выключить. */
    fun slowMode(cid: String, seconds: Long): Club {
        val c0 = needAdmin(cid)
        // Accepts 0 to 86400 seconds, the same range validDocument clamps to.
        if (seconds !in 0L..86400L) throw ProtocolException("Медленный режим — от 0 секунд до суток.")
        val c = edit(c0) { d -> d["slow"] = JsonPrimitive(seconds) }
        system(cid, slowText(seconds))
        return c
    }

    /**
     * Shared by slowMode and documentArrived, so both sides post the same notice text.
     */
    private fun slowText(seconds: Long) =
        if (seconds > 0) "Медленный режим: не чаще раза в $seconds с" else "Медленный режим выключен"

    // ── дослать ключи ──

    /** Досылает мой ключ отправителя всем участникам клуба; возвращает, что сделано. */
    fun resend(cid: String): String {
        // Sends my sender key to every other member in turn and returns a status text instead of
        // throwing.
        val c = club(cid) ?: throw ProtocolException("Такого клуба нет.")
        if (c.state != "member") throw ProtocolException("Вы не в этом клубе.")
        val to = c.members.map { it.pubkey }.filter { it != me.pub }
        if (to.isEmpty()) return "В клубе больше никого нет."
        for (p in to) {
            // Stops at the first member for whom myKey gives null; members earlier in the loop
            // have already been sent the key.
            val mine = keys.myKey(cid, p) ?: return "Ключа ещё нет: он появится с первым вашим сообщением в клуб."
            messenger.sendPersonal(p, "club_skey", mapOf("club_id" to cid) + mine)
        }
        return "Ключ дослан участникам: ${to.size}."
    }

    // ── удалить ──

    /** Хозяин исключает всех и стирает клуб у себя и на своих устройствах. */
    fun delete(cid: String) {
        // Removes everyone else with one edit (they get the document without the secret), then
        // deletes the club locally and on my other devices, then forgets its keys.
        val c = needAdmin(cid)
        if (c.owner != me.pub) throw ProtocolException("Удалить клуб может только хозяин.")
        if (c.members.any { it.pubkey != me.pub }) edit(c) { d ->
            d["members"] = JsonArray(membersOf(d).filter { it.str("pubkey") == me.pub })
        }
        leave(cid, decline = true)
        keys.forgetClub(cid)
    }

    // ===================================================================
    // АВАТАРКА И КАНАЛЫ.
    // ===================================================================

    fun setAvatar(cid: String, avatar: String): Club {
        // Only the length is checked, against the same 65540-character cap validDocument uses.
        val c = needAdmin(cid)
        if (avatar.length > AVATAR_LIMIT * 4 / 3 + 4) throw ProtocolException("Аватарка слишком большая.")
        return edit(c) { it["avatar"] = JsonPrimitive(avatar) }
    }

    fun addChannel(cid: String, name: String, kind: String): Club {
        val c = needAdmin(cid)
        // Trimmed and cut to 32 characters, the channel name cap in validChannels.
        val title = name.trim().trimStart().trim().take(32)
        if (title.isEmpty()) throw ProtocolException("Назовите канал.")
        if (kind !in listOf("text", "voice")) throw ProtocolException("Канал бывает текстовый или голосовой.")
        if (c.channels.size >= 20) throw ProtocolException("В клубе пока до 20 каналов.")
        // The random id has to fit the 1..12 lowercase letters and digits that validChannels
        // accepts.
        val channelId = hex(4) // короткий id канала
        val updated = edit(c) { d ->
            val list = (d["channels"] as? JsonArray ?: JsonArray(emptyList())) +
                JsonObject(mapOf("id" to JsonPrimitive(channelId), "name" to JsonPrimitive(title), "kind" to JsonPrimitive(kind)))
            d["channels"] = JsonArray(list)
        }
        system(cid, "Новый " + (if (kind == "voice") "голосовой канал" else "канал") + ": «$title»")
        return updated
    }

    /**
     * An empty ch renames the base channel, whose name is stored as general.
     */
    fun renameChannel(cid: String, ch: String, name: String): Club {
        val c = needAdmin(cid)
        val title = name.trim().trimStart().trim().take(32)
        if (title.isEmpty()) throw ProtocolException("Название не может быть пустым.")
        // For the base channel only general changes; no channel entry is touched.
        if (ch.isEmpty()) return edit(c) { it["general"] = JsonPrimitive(if (title == "") "" else title) }
        if (c.channels.none { it.str("id") == ch }) throw ProtocolException("Такого канала нет.")
        return edit(c) { d ->
            d["channels"] = JsonArray((d["channels"] as JsonArray).map { item ->
                val channel = item as JsonObject
                if (channel.str("id") == ch) JsonObject(channel + ("name" to JsonPrimitive(title))) else channel
            })
        }
    }

    fun deleteChannel(cid: String, ch: String): Club {
        val c = needAdmin(cid)
        // The name is captured before the edit so the notice can still show it.
        val channel = c.channels.find { it.str("id") == ch } ?: throw ProtocolException("Такого канала нет.")
        val updated = edit(c) { d -> d["channels"] = JsonArray((d["channels"] as JsonArray).filter { (it as JsonObject).str("id") != ch }) }
        // Удаляем и локальную историю канала.
        sql.exec("DELETE FROM messages WHERE peer=?", conversation(cid, ch))
        system(cid, "Канал «${channel.str("name")}» удалён")
        return updated
    }

    // ===================================================================
    // МОЛЧАНИЕ И БАН.
    // canTouch(): нельзя наказать того, кто выше тебя по статусу.
    // ===================================================================

    /** Превратить секунды в момент (0 — навсегда). */
    private fun until(seconds: Long): JsonPrimitive = when {
        // Zero means a permanent sanction. A positive value is the rounded moment now + seconds:
        // 3600 at now 1000.4 gives 4600. A negative value gives -1, which callers use for lifting.
        seconds == 0L -> JsonPrimitive(0.0)
        seconds > 0 -> JsonPrimitive(Math.round(now() + seconds))
        else -> JsonPrimitive(-1) // явное «снято»
    }

    fun whenText(until: Double): String {
        // The 0 case ("until lifted") is caught before any date is computed.
        if (until == 0.0) return " — пока не снимут"
        // Uses the device's default time zone and calendar. For example, until 1700000000 renders
        // as day, genitive month name and HH:mm local time.
        val cal = Calendar.getInstance().apply { timeInMillis = (until * 1000).toLong() }
        return " — до ${cal.get(Calendar.DAY_OF_MONTH)} ${MONTHS[cal.get(Calendar.MONTH)]}, ${cal.get(Calendar.HOUR_OF_DAY)}:${"%02d".format(cal.get(Calendar.MINUTE))}"
    }

    fun mute(cid: String, pubkey: String, seconds: Long): Club {
        val c = needAdmin(cid)
        // Only people in the roster can be muted.
        if (c.members.none { it.pubkey == pubkey }) throw ProtocolException("Этого человека нет в клубе.")
        if (!canTouch(c, pubkey))
            throw ProtocolException(if (pubkey == c.owner) "Хозяину клуба молчание не назначить."
            else "Хозяину и админам молчание назначает только хозяин клуба.")
        val u = until(seconds)
        val updated = edit(c) { d ->
            val mutes = (d["mutes"] as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
            // A negative value removes the mute; otherwise the until moment is stored.
            if (seconds < 0) mutes.remove(pubkey) else mutes[pubkey] = u
            d["mutes"] = JsonObject(mutes)
            logEntry(d, if (seconds < 0) "unmute" else "mute", pubkey, u)
        }
        val who = displayName(updated, pubkey)
        // u holds a whole number or -1; doubleOrNull turns it into the moment shown in the notice.
        system(cid, if (seconds < 0) "$who снова может писать" else "$who: молчание${whenText(u.doubleOrNull ?: 0.0)}")
        return updated
    }

    fun ban(cid: String, pubkey: String, seconds: Long): Club {
        val c = needAdmin(cid)
        // Lifting a ban skips canTouch, so any admin can lift any existing ban.
        if (seconds >= 0 && !canTouch(c, pubkey))
            throw ProtocolException(if (pubkey == me.pub) "Себя не забанить."
            else if (pubkey == c.owner) "Хозяина клуба не забанить."
            else "Админа банит только хозяин клуба.")
        // Lifting requires an existing entry in bans.
        if (seconds < 0 && pubkey !in c.bans) throw ProtocolException("Этот человек не в бане.")
        val who = displayName(c, pubkey)
        val u = until(seconds)
        val updated = edit(c) { d ->
            val bans = (d["bans"] as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
            if (seconds < 0) bans.remove(pubkey)
            else {
                // A ban also takes the person out of the roster and removes any mute, and removal
                // makes edit rotate the secret.
                bans[pubkey] = u
                // Из состава выкидываем и снимаем молчание — бан же.
                d["members"] = JsonArray(membersOf(d).filter { it.str("pubkey") != pubkey })
                (d["mutes"] as? JsonObject)?.let { d["mutes"] = JsonObject(it - pubkey) }
            }
            d["bans"] = JsonObject(bans)
            logEntry(d, if (seconds < 0) "unban" else "ban", pubkey, u)
        }
        system(cid, if (seconds < 0) "$who: бан снят" else "$who больше не в клубе — бан${whenText(u.doubleOrNull ?: 0.0)}")
        return updated
    }

    // ===================================================================
    // РЕЖИМ ТОЛЬКО НА ЧТЕНИЕ. Меняет только админ.
    // ===================================================================

    fun setReadonly(cid: String, ch: String, on: Boolean): Club {
        val c = needAdmin(cid)
        // Only text channels can be readonly, matching validChannels, which keeps the flag only on
        // them.
        if (c.channels.none { it.str("id") == ch && it.str("kind") == "text" })
            throw ProtocolException("Такого текстового канала нет.")
        return edit(c) { d -> setReadonlyChannel(ch, on, d) }
    }


    /** Sets or clears the readonly flag of channel [channelId] in the profile copy [d]. */
    private fun setReadonlyChannel(channelId: String, readonly: Boolean, d: MutableMap<String, JsonElement>) {
        // Turning the flag off removes the key entirely instead of storing false.
        val ch = (d["channels"] as JsonArray).map { it as JsonObject }
        d["channels"] = JsonArray(ch.map { if (it.str("id") == channelId) if (readonly) JsonObject(it + ("readonly" to JsonPrimitive(true))) else JsonObject(it - "readonly") else it })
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
        // Sends club history to one member as personal club_history letters, each within the
        // HISTORY_LETTER byte budget. Items are merged across channels, sorted by time and capped
        // at HISTORY_LIMIT. The return value counts items buffered for sending.
        val club = needAdmin(cid)
        // The recipient must be another member of the club.
        if (pubkey == me.pub ||
            club.members.none { it.pubkey == pubkey }) throw ProtocolException("Дослать можно только участнику клуба.")
        // "" stands for the base channel, which is always a text channel.
        val text = (listOf("") + club.channels.filter { it.str("kind") == "text" }.map { it.str("id") })
        val chosen = ch?.let { listOf(it) } ?: text
        for (c in chosen) {
            if (c !in text) throw ProtocolException("Такого текстового канала нет.")
        }
        // Each message is paired with its channel id, then all pairs are sorted by ts and only the
        // latest HISTORY_LIMIT are kept.
        val items = chosen
            .flatMap { c -> messenger.db.history(conversation(cid, c), HISTORY_LIMIT).filter {
                // With ids given only those messages are taken, including any age; otherwise
                // messages from since on, leaving out system notices.
                if (ids != null) it.id in ids else it.ts >= since && it.kind != "система" }
                .map { c to it } }
            // сортировка пар по времени сообщения
            .sortedBy { it.second.ts }
            .takeLast(HISTORY_LIMIT)
        var buf = mutableListOf<JsonObject>()
        var bytes = 0
        var sent = 0

        // Sends the buffered items as one letter and resets the buffer and byte count; an empty
        // buffer sends nothing.
        fun flush() {
            if (buf.isEmpty()) return
            messenger.sendPersonal(pubkey, "club_history", mapOf("club_id" to cid, "items" to JsonArray(buf)))
            buf = mutableListOf()
            bytes = 0
        }
        for ((channel, m) in items) {
            // My outgoing messages use my key; incoming ones use the author stored in meta.
            val author = if (m.direction == "out") me.pub else m.meta.str("author")
            if (author.isNullOrEmpty() || author == pubkey) continue   // no author, or the recipient's own message
            val item =
                if (m.kind in HISTORY_KINDS)
                    buildJsonObject {
                        put("id", JsonPrimitive(m.id)); put("ch", JsonPrimitive(channel)); put("ts", JsonPrimitive(m.ts))
                        put("text", JsonPrimitive(m.body)); put("kind", JsonPrimitive(m.kind))
                        put("reply_to", m.replyTo?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("author", JsonPrimitive(author))
                        // The stored signature goes along, so the receiver can verify the author
                        // without trusting the sender of the history.
                        put("sig", JsonPrimitive(m.meta.str("sig")))
                        // Locally set keys are stripped, leaving the meta the author signed.
                        put("meta", JsonObject(m.meta.filterKeys { it !in LOCAL_FIELDS }))
                    }
                else {
                    // other kinds: only a text mention of the file with its name and size
                    val size = m.meta["size"]?.jsonPrimitive?.longOrNull ?: 0L
                    // A non-text message becomes an unsigned text item naming the file and its
                    // size. The receiver therefore stores it "со слов" of the sender.
                    buildJsonObject {
                        put("id", JsonPrimitive(m.id)); put("ch", JsonPrimitive(channel)); put("ts", JsonPrimitive(m.ts))
                        put("kind", JsonPrimitive("text")); put("author", JsonPrimitive(author))
                        put("sig", JsonPrimitive(""))
                        put("text", JsonPrimitive("Файл «${m.meta.str("file").ifEmpty { m.body.ifEmpty { "файл" } }}», ${sizeText(size)} — досылается только упоминание"))
                        put("meta", JsonObject(emptyMap()))
                    }
                }
            // Size of the item's JSON in bytes, the unit of the HISTORY_LETTER budget.
            val n = item.toString().toByteArray().size
            if (n > HISTORY_LETTER) continue           // a single item over the limit is skipped
            // For example, with 120000 bytes buffered and an item of 5000, the buffer is sent
            // first and the item starts a new one.
            if (bytes + n > HISTORY_LETTER) flush()
            buf.add(item); bytes += n; sent++
        }
        // Sends whatever is left in the buffer.
        flush()
        return sent
    }

    private fun sizeText(n: Long) = when {
        // For example, 1572864 gives "1,5 МБ", 2048 gives "2 КБ" and 500 gives "500 Б".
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
        val cid = body.str("club_id")
        val club = club(cid)
        if (club == null || club.state != "member" ||
            !isAdmin(club, from)) return   // только админ, и только в свой клуб

        // The base channel and every text channel can receive history.
        val channels = (listOf("") + club.channels.filter { it.str("kind") == "text" }.map { it.str("id") }).toSet()
        val added = mutableMapOf<String, Int>()
        // At most HISTORY_LIMIT items are read; a missing items array ends handling.
        for (op in (body["items"] as? JsonArray)?.take(HISTORY_LIMIT) ?: return) {
            val it = op as? JsonObject ?: continue
            val mid = it.str("id"); val ch = it.str("ch"); val author = it.str("author")
            val kind = it.str("kind")
            val ts = it["ts"]?.jsonPrimitive?.doubleOrNull ?: continue
            // The id must be 32 lowercase hex characters, the form newId and send() produce.
            if (!Regex("[0-9a-f]{32}").matches(mid) || ch !in channels || author.isNullOrEmpty() ||
                kind !in HISTORY_KINDS) continue          // unknown kinds are not accepted from history
            // Messages already present are skipped, so the same history can be sent twice without
            // duplicates.
            if (sql.row("SELECT 1 x FROM messages WHERE id=?", mid) != null) continue
            // fields received from the network are not trusted
            val meta = ((it["meta"] as? JsonObject) ?: JsonObject(emptyMap())).filterKeys { k -> k !in LOCAL_FIELDS }
            // Text is cut to 20000 characters before it is verified, and the cut text is what gets
            // stored.
            val text = it.str("text").take(20000)
            // Rebuilds a body in the shape validSignature reads, so the same check applies as for
            // live messages.
            val signed = buildJsonObject {
                put("sig", JsonPrimitive(it.str("sig"))); put("ts", JsonPrimitive(ts)); put("id", JsonPrimitive(mid))
                put("text", JsonPrimitive(text)); put("вид", JsonPrimitive(kind))
                it["reply_to"]?.let { v -> put("reply_to", v) }
            }
            val validSig = validSignature(author, cid, ch, signed, meta)
            // a signed item whose signature does not match is dropped
            if (it.str("sig").isNotEmpty() && validSig.isEmpty()) continue
            // дослал always records who sent the history. A verified item keeps sig, and an
            // unsigned one gets со_слов naming that sender.
            val fullMeta = meta + ("author" to JsonPrimitive(author)) + ("дослал" to JsonPrimitive(from)) +
                (if (validSig.isNotEmpty()) "sig" to JsonPrimitive(validSig) else "со_слов" to JsonPrimitive(from))
            // An item whose author is me is stored as outgoing.
            if (messenger.db.addMessage(Message(mid, conversation(cid, ch),
                    if (author == me.pub) "out" else "in", kind, text, ts,
                    "delivered", it.str("reply_to").ifEmpty { null },
                    JsonObject(fullMeta)))) added[ch] = (added[ch] ?: 0) + 1
        }
        // One notice per channel that received items, posted in that channel's conversation.
        for ((ch, n) in added) {
            // An unknown channel id (the base one) takes the general name, or "общий" when none is
            // set.
            val name = club.channels.firstOrNull { it.str("id") == ch }?.let { it.str("name") } ?: club.general.ifEmpty { "общий" }
            system(conversation(cid, ch),
                "${displayName(club, from)} досылает в «$name»: $n ${messagesWord(n)}")
        }
        if (added.isNotEmpty()) messenger.notify("club.changed", mapOf("club_id" to cid))
    }

    /** Слово «сообщение» в форме, согласованной с числом n. */
    private fun messagesWord(n: Int): String {
        // Russian plural forms: 1 and 21 give "сообщение", 3 and 24 give "сообщения", and 11, 13
        // and 25 give "сообщений".
        val i = n % 10
        if (i == 1 && n % 100 != 11) return "сообщение"
        if (i in 2..4 && n % 100 !in 12..14) return "сообщения"
        return "сообщений"
    }

    /** Выйти из клуба. Владелец передаёт клуб преемнику: админу, а если админов нет — первому из остальных участников.
     *  Остальные участники получают уведомление club_leave.
     *  @param decline — удалить клуб и его сообщения у себя и на своих устройствах вместо пометки «вышел». */
    fun leave(cid: String, decline: Boolean = false) {
        // Leaving works even without membership; decline also removes every local trace of the
        // club.
        val club = club(cid) ?: throw ProtocolException("такого клуба нет")
        // Built from document() so the order matches the stored roster, which is sorted by
        // added_at.
        val others = membersOf(document(club)).filter { it.str("pubkey") != me.pub }

        // Only an owner who is a member has to pass the club on.
        val isOwner = club.state == "member" && club.owner == me.pub
        if (isOwner && others.isNotEmpty()) {
            // владелец передаёт клуб преемнику: админу, иначе первому из остальных
            val heir = (others.firstOrNull { it.str("role") == "admin" } ?: others.first())
            val heirKey = heir.str("pubkey")
            edit(club) { doc ->
                doc["owner"] = kotlinx.serialization.json.JsonPrimitive(heirKey)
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
                // Non-owners tell each remaining member directly; left() on their side removes me
                // from the roster.
                messenger.sendPersonal(m.pubkey, "club_leave", mapOf("club_id" to cid))
        }

        if (decline) {
            // Deletes the club, its roster and every channel's messages ("cid" and "cid.*"), and
            // tells my other devices to do the same.
            sql.exec("DELETE FROM clubs WHERE id=?", cid)
            sql.exec("DELETE FROM club_members WHERE club=?", cid)
            sql.exec("DELETE FROM messages WHERE peer=? OR peer LIKE ?", cid, "$cid.%")
            messenger.sync("club_del", mapOf("cid" to cid))
        } else {
            // Kept as "left" so its history stays readable; documentArrived then accepts only a
            // new invite.
            sql.exec("UPDATE clubs SET state='left', updated_at=? WHERE id=?", now(), cid)
            system(cid, "Вы вышли из клуба")

            // The "left" state is synced to my other devices.
            toOwnDevices(cid)
        }
        messenger.notify("club.changed", mapOf("club_id" to cid))
    }

    /** Отправить сообщение в канал клуба. peer — id клуба или «клуб.канал». */
    @Throws(ProtocolException::class)
    fun send(peer: String, text: String, kind: String = "text", meta: Map<String, Any> = emptyMap()): String {
        // Channel and club id are split at the first dot, as in sendFile.
        val channel = if (peer.contains(".")) peer.substringAfter(".") else ""
        val cid = peer.substringBefore(".")
        val club = club(cid) ?: throw ProtocolException("такого клуба нет")

        if (club.state != "member") throw ProtocolException("Писать в этот клуб нельзя: вы не в нём.")
        if (active(club.mutes[me.pub])) throw ProtocolException("Вам запретили писать в этот клуб.")
        // A channel that is not a text channel of this club falls back to the base channel.
        val validChannel = channel.takeIf { ch -> club.channels.any { it.str("id") == ch && it.str("kind") == "text" } } ?: ""
        if (readonly(club, validChannel) && !isAdmin(club, me.pub))
            throw ProtocolException("В этот канал пишут только админы.")
        // Медленный режим не касается хозяина и админов.
        if (club.slow > 0 && !isAdmin(club, me.pub)) {
            // Only the last 50 messages of the conversation are checked for my latest outgoing
            // one.
            val last = messenger.db.history(conversation(cid, validChannel), 50).lastOrNull { it.direction == "out" }
            if (last != null && now() - last.ts < club.slow)
                // For example, with slow 30 and my last message 12.4 s ago, the wait shown is 30 −
                // 12.4 = 17.6, rounded down to 17, plus 1 = 18 s.
                throw ProtocolException("Медленный режим: следующее сообщение — через ${(club.slow - (now() - last.ts)).toLong() + 1} с.")
        }

        val mid    = UUID.randomUUID().toString().replace("-", "")
        // Одно и то же округлённое время — и в поля сообщения, и в подписываемый текст.
        val tsec   = Math.round(now() * 1000.0) / 1000.0

        // Meta is turned into JSON once and used both for signing and for the stored message.
        val stamp  = meta.mapValues { toJson(it.value) }
        // The signature covers a null reply_to, which matches the null reply_to in the body sent
        // below.
        val sig    = B64.std(me.sign(signedText(cid, validChannel, mid, tsec, text, kind, null, stamp)))

        // Members marked away get no copy.
        val others = club.members.filter { it.pubkey != me.pub && !it.away }.map { it.pubkey }
        // Stored as "sent" when nobody else is there to receive it, otherwise as "queued".
        messenger.db.addMessage(Message(mid, conversation(cid, validChannel), "out", kind, text, tsec,
            state = if (others.isEmpty()) "sent" else "queued",
            meta = JsonObject(stamp + ("sig" to kotlinx.serialization.json.JsonPrimitive(sig)))))

        // The stored message and the sent body share mid, ts and sig, so the receivers'
        // validSignature rebuilds the same signed bytes.
        toClub(club, others, conversation(cid, validChannel), "club_msg", mapOf(
            "club_id" to cid, "channel" to validChannel, "text" to text, "вид" to kind, "meta" to meta,
            "reply_to" to null, "ts" to tsec, "sig" to sig,
        ) + aboutMe(), mid)
        return mid
    }

    /**
     * Seals one club letter with the sender keys and sends it as a group envelope. entry gives
     * each send its own id, and defaults to the message id.
     */
    private fun toClub(c: Club, to: List<String>, conv: String, kind: String, body: Map<String, Any?>, mid: String, entry: String = mid) {
        // при нескольких устройствах сообщение идёт и себе — на свои устройства
        var recipients = to
        if (messenger.deviceCount > 1) recipients = (recipients + me.pub).distinct()
        // With nobody to send to, nothing is sealed.
        if (recipients.isEmpty()) return
        // The first list is the whole roster and the second the recipients. seal's giveTo names
        // the people who must receive the key before they can open the envelope.
        val sealed = keys.seal(c.id, c.members.map { it.pubkey }, recipients, JsonObject(
            mapOf("type" to JsonPrimitive(kind), "ts" to JsonPrimitive(now()), "id" to JsonPrimitive(mid))
                + body.mapValues { toJson(it.value) }))
        for ((i, member) in sealed.giveTo.withIndex())
            // Each key letter gets its own entry id, "entry.k0", "entry.k1" and so on, and they
            // are sent before the envelope.
            messenger.sendPersonal(member, "club_skey", mapOf("club_id" to c.id) + sealed.key,
                "$entry.k$i")
        // The envelope goes to the recipients under the conversation key.
        messenger.sendGroup(conv, recipients, sealed.envelope, entry)
    }

    private fun toOwnDevices(cid: String) {
        if (messenger.deviceCount >= 2) {
            val club = club(cid) ?: return
            messenger.sync("club", mapOf("doc" to document(club), "state" to club.state, "invited_by" to club.invitedBy))
        }
    }

    /**
     * Applies a sync from one of my devices: "club_del" deletes the club, and anything else is
     * taken as a club document with a state.
     */
    fun fromOwn(p: JsonObject) {
        when (p.str("op")) {
            "club_del" -> {
                // Only ids with the club- prefix are deleted.
                val cid = p.str("cid").takeIf { it.startsWith("club-") } ?: return
                sql.exec("DELETE FROM clubs WHERE id=?", cid)
                sql.exec("DELETE FROM club_members WHERE club=?", cid)
                sql.exec("DELETE FROM messages WHERE peer=? OR peer LIKE ?", cid, "$cid.%")
                keys.forgetClub(cid)
                messenger.notify("club.changed", mapOf("club_id" to cid))
            }

            else -> {
                val doc = validDocument(p["doc"]) ?: return
                // Only member, invited and left are accepted; "removed" comes only from
                // documentArrived.
                val state = p.str("state").takeIf { it in listOf("member", "invited", "left") } ?: return
                // An older document is ignored only when the state is also the same, so a state
                // change is applied even with a lower version.
                club(doc.str("id"))?.let { cur ->
                    if (cur.version > (doc["version"]!!.jsonPrimitive.longOrNull ?: 0L) && cur.state == state) return
                }

                // invited_by counts only on the first insert, because write's conflict update
                // leaves it alone.
                write(doc, state, p.str("invited_by"))
                val pubkeys = doc["members"]!!.jsonArray.map { it.jsonObject.str("pubkey") }
                // Every other member is added to the peers the messenger watches.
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
        ).map { it.s("pubkey") }

    /** Клуб. */
    data class Club(
        val id: String,
        val name: String,
        val avatar: String,
        val owner: String,
        val version: Long,
        val fingerprint: String,
        val state: String,
        val invitedBy: String,
        val channels: List<JsonObject>,
        val secret: String,
        val mutes: Map<String, Double>,
        val bans: Map<String, Double>,
        val modlog: JsonArray,
        val general: String,
        val members: List<Member>,
        /** Медленный режим: секунд между сообщениями участника, 0 — выключен. */
        val slow: Long = 0,
    ) {
        /** Роль участника в этом клубе ("" если не в составе). */
        fun roleOf(pubkey: String): String = members.firstOrNull { it.pubkey == pubkey }?.role ?: ""
    }

    /**
     * away comes from a club_away row with since > 0; such members are left out of sends in send()
     * and sendFile.
     */
    data class Member(
        val pubkey: String,
        val role: String,
        val name: String,
        val nickname: String,
        val addedAt: Double,
        val away: Boolean,
    )

    /**
     * url and token come from the relay; key is derived locally with roomKey.
     */
    data class RoomPass(val url: String, val token: String, val key: String)
}
