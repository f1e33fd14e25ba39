package ru.solsalin.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class Clubs(
    private val m: Messenger,
    private val sql: Sql,
) {
    /** Handles a club document sent by [from]: an invite to a new club or an update of a known one. */
    private fun documentArrived(from: String, kind: String, body: JsonObject) {
        val doc = validDocument(body["club"]) ?: return
        val cid = str(doc, "id")
        val docMembers = doc["members"]!!.jsonArray.map { it.jsonObject }
        val senderMember = docMembers.firstOrNull { str(it, "pubkey") == from }
        val senderRole = senderMember?.let { str(it, "role") } ?: ""
        val current = club(cid)
        val ts = body["ts"]?.jsonPrimitive?.doubleOrNull

        // A club we left or were removed from is handled like an unknown one, so only a fresh
        // invite can bring it back.
        if (current == null || current.state == "left" || current.state == "removed") {
            // For an invite, the sender's role comes from the document itself, since no stored
            // copy is usable.
            if (kind != "club_invite" || senderRole !in listOf("owner", "admin")) return
            if (docMembers.none { str(it, "pubkey") == me.pub }) return
            val bansRaw = (doc["bans"] as? JsonObject)
            val myBan = bansRaw?.get(me.pub)?.jsonPrimitive?.doubleOrNull
            if (active(myBan, 0.0)) return
            write(doc, "invited", invitedBy = from)
            rename(cid, from, str(body, "name"), str(body, "nickname"))
            m.notify("club.invite", mapOf("club_id" to cid, "name" to str(doc, "name"), "from" to from))
            return
        }

        val senderInClub = current.members.firstOrNull { it.pubkey == from }
        val senderRoleCurrent = senderInClub?.role ?: ""
        // The sender's role is taken from the stored club, not from the incoming document, so a
        // sender can't grant itself admin in the document it sends.
        if (senderRoleCurrent !in listOf("owner", "admin")) return
        val incomingVersion = doc["version"]!!.jsonPrimitive.longOrNull ?: 0L
        if (incomingVersion < current.version) return
        // At an equal version, the fingerprint must be strictly greater, so a repeated delivery of
        // the stored document is ignored.
        if (incomingVersion == current.version && fingerprint(doc) <= current.fingerprint) return
        // Only the current owner may change the owner.
        if (str(doc, "owner") != current.owner && from != current.owner) return
        val incomingOwnerInMembers = docMembers.any { str(it, "pubkey") == current.owner }
        // A non-owner can't drop the owner from the member list.
        if (!incomingOwnerInMembers && from != current.owner) return

        val incomingMutes = times(doc["mutes"])
        val incomingBans = times(doc["bans"])
        if (from != current.owner) {
            val currentRoles = current.members.associate { it.pubkey to it.role }
            val newKeys = docMembers.map { str(it, "pubkey") }.toSet()
            val removed = currentRoles.keys.filter { it !in newKeys }.toSet()
            val muteChanged = incomingMutes.filterKeys { current.mutes[it] != incomingMutes[it] }
            val banChanged = incomingBans.filterKeys { current.bans[it] != incomingBans[it] }
            val targets = removed + muteChanged.keys + banChanged.keys
            // A non-owner may remove, mute or ban only regular members and itself, never another
            // owner or admin.
            if (targets.any { it != from && currentRoles[it] in listOf("owner", "admin") }) return
        }
        // A pubkey under an active ban can't be listed as a member.
        for (member in docMembers) {
            // One actively banned member rejects the whole document.
            if (active(incomingBans[str(member, "pubkey")], 0.0)) return
        }

        val stillMember = docMembers.any { str(it, "pubkey") == me.pub }
        val oldKeys = current.members.map { it.pubkey }.toSet()
        val newKeys = docMembers.map { str(it, "pubkey") }.toSet()
        val newState = if (stillMember) current.state else "removed"
        write(doc, newState)
        // This reloads the club after writing, so names of newly added members can be resolved.
        val updated = club(cid)

        // System messages about the changes (only for clubs we actually belong to).
        if (!stillMember) {
            system(cid, "Вас исключили из клуба", ts)
        } else {
            if (str(doc, "name") != current.name) system(cid, "Клуб теперь называется «${str(doc, "name")}»", ts)
            for (pubkey in newKeys - oldKeys) {
                m.watchPeer(pubkey)
                system(cid, "${displayName(current, from)} зовёт в клуб: ${displayName(updated, pubkey)}", ts)
            }
            for ((pubkey, until) in incomingMutes) {
                if (current.mutes[pubkey] != until && active(until, 0.0)) {
                    system(cid, "${displayName(current, pubkey)}: молчание${whenText(until)}", ts)
                }
            }
            for (pubkey in current.mutes.keys) {
                if (pubkey !in incomingMutes && pubkey in newKeys) {
                    system(cid, "${displayName(current, pubkey)} снова может писать", ts)
                }
            }
            for (pubkey in current.bans.keys) {
                if (pubkey !in incomingBans) system(cid, "${displayName(current, pubkey)}: бан снят", ts)
            }
            for (pubkey in (oldKeys - newKeys)) {
                // An owner leaving is announced by the ownership message below instead.
                if (pubkey == current.owner) continue
                val ban = incomingBans[pubkey]
                val suffix = if (ban != null && active(ban, 0.0)) " — бан${whenText(ban)}" else ""
                system(cid, "${displayName(current, pubkey)} больше не в клубе$suffix", ts)
            }
            val oldChannels = current.channels.associateBy { str(it, "id") }
            val newChannels = (doc["channels"] as? JsonArray)?.map { it.jsonObject }?.associateBy { str(it, "id") } ?: emptyMap()
            for ((chid, ch) in newChannels) {
                if (chid !in oldChannels) {
                    val what = if (str(ch, "kind") == "voice") "голосовой канал" else "канал"
                    system(cid, "Новый $what: «${str(ch, "name")}»", ts)
                }
            }
            for ((chid, ch) in oldChannels) {
                if (chid !in newChannels) {
                    // Removing a channel also deletes its stored messages.
                    sql.exec("DELETE FROM messages WHERE peer=?", conversation(cid, chid))
                    system(cid, "Канал «${str(ch, "name")}» удалён", ts)
                }
            }
            if (str(doc, "owner") != current.owner) {
                system(cid, "${displayName(current, current.owner)} покидает клуб. Теперь хозяин — ${displayName(updated, str(doc, "owner"))}", ts)
            }
        }
        m.notify("club.changed", mapOf("club_id" to cid))
    }

}
