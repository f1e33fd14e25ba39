package ru.solsalin.protocol

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class Clubs(private val sql: Sql) {
    private val ROLES = listOf("owner", "admin", "member")
    private val CH_KINDS = listOf("text", "voice")

    // ── Валидация документов ─────────────────────────────────────

    fun validDocument(raw: JsonElement?): JsonObject? {
        val d = raw as? JsonObject ?: return null
        // Returns a normalized copy built only from known fields, or null when the document breaks
        // a hard rule. Bad optional fields are blanked instead of rejected.
        if (!str(d, "id").startsWith("club-")) return null
        val membersIn = d["members"] as? JsonArray ?: return null
        if (membersIn.size !in 1..20) return null
        val members = mutableListOf<JsonObject>()
        for (m in membersIn) {
            val mo = m as? JsonObject ?: return null
            val role = str(mo, "role")
            if (role !in ROLES || mo["pubkey"] !is JsonPrimitive) return null
            members += buildJsonObject {
                put("pubkey", str(mo, "pubkey").take(64))
                put("role", role)
                put("name", str(mo, "name").take(48))
                put("nickname", str(mo, "nickname").take(40))
            }
        }
        if (members.filter { str(it, "role") == "owner" }.size != 1) return null
        // The owner field is compared untruncated while member pubkeys are cut to 64, so an owner
        // key longer than 64 chars never matches.
        if (str(members.first { str(it, "role") == "owner" }, "pubkey") != str(d, "owner")) return null
        val channels = validChannels(d["channels"]) ?: return null
        var secret = str(d, "secret")
        // A secret that is not exactly 64 lowercase hex chars is stored as empty, and the document
        // is still accepted.
        if (!Regex("[0-9a-f]{64}").matches(secret)) secret = ""
        var avatar = str(d, "avatar")
        if (avatar.length > 65540) avatar = ""
        // журнал модерации: только понятные записи, не больше 50
        val modlogIn = ((d["modlog"] as? JsonArray)?.toList() ?: emptyList()).takeLast(50)
        val modlog = modlogIn.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            if (str(o, "act") !in listOf("mute", "unmute", "ban", "unban", "kick")) return@mapNotNull null
            buildJsonObject {
                put("by", str(o, "by").take(64))
                put("who", str(o, "who").take(64))
                put("act", str(o, "act"))
                // -1.0 is stored when until is missing or not a number.
                put("until", o["until"]?.jsonPrimitive?.doubleOrNull ?: -1.0)
                put("ts", o["ts"]?.jsonPrimitive?.doubleOrNull?.toLong() ?: 0L)
            }
        }
        return buildJsonObject {
            put("id", str(d, "id").take(40))
            put("name", if (str(d, "name").isEmpty()) "Клуб" else str(d, "name").take(48))
            put("avatar", avatar)
            put("owner", str(d, "owner"))
            put("version", d["version"]?.jsonPrimitive?.longOrNull ?: 0L)
            put("members", JsonArray(members))
            put("channels", JsonArray(channels))
            put("secret", secret)
            put("mutes", JsonObject(times(d["mutes"]).mapValues { JsonPrimitive(it.value) }))
            put("bans", JsonObject(times(d["bans"]).mapValues { JsonPrimitive(it.value) }))
            put("modlog", JsonArray(modlog))
            put("general", str(d, "general").trim().take(32))
        }
    }

    private fun validChannels(raw: JsonElement?): List<JsonObject>? {
        // A missing or null channels field means no channels, but any other non-array rejects the
        // whole document.
        if (raw == null || raw is JsonNull) return emptyList()
        val arr = raw as? JsonArray ?: return null
        if (arr.size > 20) return null
        val ids = HashSet<String>()
        val out = mutableListOf<JsonObject>()
        for (c in arr) {
            val co = c as? JsonObject ?: return null
            val cid = str(co, "id"); val kind = str(co, "kind")
            // A duplicate channel id fails ids.add and rejects the document.
            if (!Regex("[a-z0-9]{1,12}").matches(cid) || kind !in CH_KINDS || !ids.add(cid)) return null
            out += buildJsonObject {
                put("id", cid)
                put("name", str(co, "name").ifEmpty { "канал" }.take(32))
                put("kind", kind)
                // readonly is kept only on text channels. Voice channels carry settings instead.
                if (kind == "voice") put("settings", roomSettings(co["settings"]))
                else if (((co["readonly"] as? JsonPrimitive)?.booleanOrNull == true))
                    put("readonly", true)
            }
        }
        return out
    }

    /**
     * Expects a document from validDocument. Members and channels must be present or the !!
     * throws.
     */
    fun fingerprint(d: JsonObject): String {
        val core = mutableMapOf<String, Any?>().apply {
            for (k in listOf("id", "name", "avatar", "owner", "version", "secret")) put(k, d[k])
        }
        // Members are sorted by pubkey then role, so their order does not change the hash. Names
        // and nicknames are left out.
        core["members"] = d["members"]!!.jsonArray
            .map { str(it.jsonObject, "pubkey") to str(it.jsonObject, "role") }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .map { listOf(it.first, it.second) }
        // порядок и тип каналов — тоже состояние документа
        core["channels"] = d["channels"]!!.jsonArray
            .map { c -> val o = c.jsonObject
                listOf(str(o, "id"), str(o, "name"), str(o, "kind"),
                    (o["settings"] as? JsonObject)?.entries?.sortedBy { it.key }
                        ?.map { listOf<Any?>(it.key, it.value) } ?: emptyList<Any>(),
                    (o["readonly"] as? JsonPrimitive)?.booleanOrNull == true) }
        core["general"] = str(d, "general")
        // модерация тоже состояние документа
        for (k in listOf("mutes", "bans")) {
            core[k] = ((d[k] as? JsonObject)?.entries?.sortedBy { it.key }
                ?.map { listOf<Any?>(it.key, it.value) }) ?: emptyList<Any>()
        }
        // Only the modlog length is hashed. Its entries are not.
        core["modlog"] = (d["modlog"] as? JsonArray)?.size ?: 0
        val body = PyJson.dumps(core, false).toByteArray()
        return hex(MessageDigest.getInstance("SHA-256").digest(body))
    }
    // ── Хранение ─────────────────────────────────────────────────
    fun write(d: JsonObject, state: String, invitedBy: String = "") {
        sql.transaction {
            // An id already in clubs or retired_clubs skips the limit check and is always
            // upserted.
            queryOne("select version from clubs where id = ?", d["id"]!!.jsonPrimitive.content)
                ?: queryOne("select 1 from retired_clubs where id = ?",
                    d["id"]!!.jsonPrimitive.content)
                ?: run {
                // A new id is silently not written once clubs plus retired_clubs reach MAX_CLUBS.
                if (queryScalar<Long>("select(select count(*) from clubs)+" +
                    "(select count(*) from retired_clubs)") >= Limits.MAX_CLUBS) return@transaction
            }
            execute("""insert into clubs(id,name,avatar,owner,version,data,state,invited_by,updated)
                values(?,?,?,?,?,?,?,?,?) on conflict(id) do update set name=excluded.name,
                avatar=excluded.avatar,owner=excluded.owner,version=excluded.version,
                data=excluded.data,state=excluded.state,invited_by=excluded.invited_by,updated=excluded.updated""",
                d["id"]!!.jsonPrimitive.content, d["name"]!!.jsonPrimitive.content,
                d["avatar"]!!.jsonPrimitive.content, d["owner"]!!.jsonPrimitive.content,
                d["version"]!!.jsonPrimitive.long, PyJson.dumps(d), state,
                invitedBy, System.currentTimeMillis().toDouble())
        }
    }
}
