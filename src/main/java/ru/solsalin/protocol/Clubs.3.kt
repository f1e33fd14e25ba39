package ru.solsalin.protocol

import java.security.NoSuchAlgorithmException
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class Clubs(
    private val messenger: Messenger,
    private val sql: Sql,
) {

    /** The avatar thumbnail we publish. */
    @Volatile var myFace: () -> String = { "" }

    // ── the shared document ────────────────────────────────────────────

    companion object {

        /**
         * Upserts the club row. On conflict, invited_by and created_at keep their first values
         * because the update list leaves them out.
         */
        private fun writeClub(obj: JsonObject, clubs: Clubs, state: String, invitedBy: String) {
            val cid = str(obj, "id")
            val t = clubs.now()
            // Stored names and join times of known members survive the roster rewrite.
            val garnish = clubs.sql.rows("SELECT * FROM club_members WHERE club=?", cid)
                .associateBy { s(it, "pubkey") }
            val rules = buildJsonObject {
                put("mutes", obj["mutes"] ?: buildJsonObject { })
                put("bans", obj["bans"] ?: buildJsonObject { })
                put("modlog", obj["modlog"] ?: JsonArray(emptyList()))
                put("general", JsonPrimitive(str(obj, "general")))
            }
            // A missing "version" key throws. A version that is not a number is stored as 0.
            clubs.sql.exec(
                "INSERT INTO clubs (id, name, avatar, owner, version, fingerprint, state, invited_by, created_at, updated_at, channels, secret, rules) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?) " +
                "ON CONFLICT(id) DO UPDATE SET name=excluded.name, avatar=excluded.avatar, " +
                "owner=excluded.owner, version=excluded.version, fingerprint=excluded.fingerprint, " +
                "state=excluded.state, updated_at=excluded.updated_at, channels=excluded.channels, " +
                "secret=excluded.secret, rules=excluded.rules",
                cid, str(obj, "name"), str(obj, "avatar"), str(obj, "owner"),
                obj["version"]!!.jsonPrimitive.longOrNull ?: 0L, clubs.fingerprint(obj), state, invitedBy,
                t, t, PyJson.dumps(obj["channels"], false), str(obj, "secret"), PyJson.dumps(rules, false),
            )
            // The roster is rebuilt from the document, so members absent from "members" are
            // dropped. The stored rows must be read into garnish before this delete.
            clubs.sql.exec("DELETE FROM club_members WHERE club=?", cid)
            for (member in obj["members"]!!.jsonArray.map { it.jsonObject }) {
                val pub = str(member, "pubkey")
                val g = garnish[pub]
                // Names shared in the roster are also kept in club_names.
                if (str(member, "name").isNotEmpty() || str(member, "nickname").isNotEmpty()) {
                    // Empty fields never overwrite a stored name. Names are cut to 48 characters
                    // and nicknames to 40.
                    clubs.sql.exec(
                        "INSERT INTO club_names VALUES (?,?,?) ON CONFLICT(pubkey) DO UPDATE SET " +
                        "name=COALESCE(NULLIF(excluded.name,''),name), nickname=COALESCE(NULLIF(excluded.nickname,''),nickname)",
                        pub, str(member, "name").take(48), str(member, "nickname").take(40),
                    )
                }
                // A non-empty stored name or nickname wins over the roster's. added_at is kept for
                // known members, and new ones get this write's time.
                clubs.sql.exec(
                    "INSERT INTO club_members VALUES (?,?,?,?,?,?)",
                    cid, pub, str(member, "role"),
                    g?.let { s(it, "name") }?.ifEmpty { null } ?: str(member, "name"),
                    g?.let { s(it, "nickname") }?.ifEmpty { null } ?: str(member, "nickname"),
                    g?.let { d(it, "added_at") } ?: t,
                )
            }
        }
    }

    /** Records a system notice in the club's chat. */
    private fun system(cid: String, text: String, ts: Double? = null) {
        // The message id is a UUID with the dashes removed, and the notice is stored as already
        // read.
        messenger.db.addMessage(Message(
            UUID.randomUUID().toString().replace("-", ""),
            cid, "in", "система",
            text, ts ?: now(), "read",
        ))
    }

    /** Stores a member's new name and nickname; empty values keep the old ones. */
    private fun rename(cid: String, pubkey: String, name: String, nick: String) {
        // Nothing is written when both are empty.
        if (name.isEmpty() && nick.isEmpty()) return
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

    @Throws(NoSuchAlgorithmException::class)
    fun letter(from: String, kind: String, body: JsonObject) {
        val friend = messenger.db.friend(from)
        // Letters from blocked friends are dropped before any handling.
        if (friend?.status == "blocked") return
        // Letters from myself are only handled for messages, files and keys.
        if (from != getMe().pub
            && kind !in listOf("club_msg", "club_file", "club_skey", "club_skey_req")) return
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
        row(sql, "SELECT thumb FROM club_faces WHERE pubkey=?", pubkey)?.let { b(it, "thumb") }
            ?.takeIf { it.isNotEmpty() }

    /** Sends my avatar thumbnail to the given peers, except myself. */
    fun sendFace(to: List<String>, ask: Boolean) {
        val thumb = myFace()
        // Each peer gets at most one copy, and the same thumbnail is sent to all.
        for (p in to.distinct().filter { it != getMe().pub }) {
            messenger.sendPersonal(p, "club_face", mapOf(
                "thumb" to thumb,
                if (ask) "ask" to true else "ask" to false,
            ))
        }
    }

    /** When my own profile version changes, re-publish my face to my peers. */
    fun facesByVersion() {
        val version = messenger.db.setting("profile_version").ifEmpty { "0" }
        val sent = messenger.db.setting("faces_sent")
        // A version is published only once, because faces_sent is set before sending.
        if (sent == version) return
        messenger.db.setSetting("faces_sent", version)
        val names = peopleToWatch()
        // If faces_sent was empty, nothing has been published yet, so peers are asked to reply
        // with theirs.
        if (names.isNotEmpty()) sendFace(names, ask = sent.isEmpty())
    }

    private fun faceArrived(from: String, body: JsonObject) {
        // Thumbnails are accepted only from people we watch.
        if (from !in peopleToWatch()) return
        val thumb = str(body, "thumb")
        // An empty thumbnail clears the stored face.
        if (thumb.isEmpty()) {
            sql.exec("DELETE FROM club_faces WHERE pubkey=?", from)
        } else {
            // Invalid base64 is dropped without a notification.
            val data = try { B64.fromStd(thumb) } catch (e: IllegalArgumentException) { return }
            // Decoded images over 16384 bytes are ignored.
            if (data.size > 16384) return
            sql.exec(
                "INSERT INTO club_faces (pubkey, thumb, ts) VALUES (?,?,?) " +
                "ON CONFLICT(pubkey) DO UPDATE SET thumb=excluded.thumb, ts=excluded.ts",
                from, data, now(),
            )
        }
        // The reply goes out with ask=false, so two peers never keep asking each other.
        if ((body["ask"] as? JsonPrimitive)?.content == "true") sendFace(listOf(from), ask = false)
        messenger.notify("club.face", mapOf("pubkey" to from))
    }
}
