package ru.solsalin.messenger

import android.database.sqlite.SQLiteDatabase
import android.os.Build
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import ru.solsalin.protocol.B64
import ru.solsalin.protocol.DeviceKey
import ru.solsalin.protocol.Envelope
import ru.solsalin.protocol.Identity
import ru.solsalin.protocol.Pairing
import ru.solsalin.protocol.ProtocolException
import ru.solsalin.protocol.PublicRelay

/**
 * UI-free pairing logic.
 *
 * [begin] + [poll] are called by the NEW device (code on screen); [check] + [confirm]
 * by the ONLINE device. The code derives the key and the rendezvous id; the hello,
 * bundle and chunks cross the relay only as ciphertext.
 * The data is shipped as a scrubbed copy of the local SQLite file itself.
 */
object PairingFlow {

    /** Online side: a new device found by its code, awaiting approval. */
    class Guest(val code: String, val key: ByteArray, val rid: String, val dpub: String, val name: String, val kind: String)
    /** New-device side: the shown code and the single-use device seed while waiting. */
    class Waiting(val code: String, val key: ByteArray, val rid: String, val deviceSeed: ByteArray, val relay: String)

    /** New-device side: make a single-use device key and post the sealed hello under the code's rendezvous id. */
    fun begin(app: Lina, relay: String = app.relayUrl, given: String? = null): Waiting {
        /**
         * The same 32-byte seed is saved in the account once pairing completes, so this device
         * keeps this key.
         */
        val na = app.na
        /**
         * A supplied code is used as is; otherwise a fresh one is generated.
         */
        val code = given ?: Pairing.newCode(na)
        val key = Pairing.key(code, na)
        val deviceSeed = na.random(32)
        val dpub = DeviceKey(deviceSeed, na).dpub
        val hello = buildJsonObject {
            put("v", 1); put("dpub", dpub)
            put("name", Build.MODEL ?: "Phone"); put("kind", "phone")
        }.toString().toByteArray()
        val rid = Pairing.rendezvous(code, na)
        /**
         * Only the sealed hello reaches the relay; the code itself never leaves the device.
         */
        if (!PublicRelay(relay).hello(rid, Pairing.seal(key, hello, na)))
            throw ProtocolException("сервер не принял встречу")
        return Waiting(code, key, rid, deviceSeed, relay)
    }

    /** New-device side: fetch and install the bundle once approved; null while still waiting. */
    fun poll(app: Lina, w: Waiting): Boolean? {
        val relay = PublicRelay(w.relay)
        // A null status means the relay no longer knows this rendezvous id.
        val count = relay.status(w.rid) ?: throw ProtocolException("код устарел — покажите новый")
        // A negative count means the online device has not yet approved.
        if (count < 0) return null
        // If any chunk is still missing, the whole poll returns null and is retried later.
        val chunks = (0 until count).map { relay.chunk(w.rid, it) ?: return null }
        val (bundle, dbBytes) = Pairing.unpack(w.key, chunks, app.na)
        val entropy = B64.fromStd(str(bundle, "entropy"))
        val identity = Identity(entropy, app.na)
        // Each account gets its own folder, named by the first 16 characters of its identity key.
        val dir = File(app.filesDir, identity.pub.take(16))
        dir.mkdirs()
        val dbFile = File(dir, "messenger.db")
        // Keep whatever database was here before instead of overwriting it.
        if (dbFile.exists()) {
            dbFile.renameTo(File(dir, "messenger.before-pairing-${System.currentTimeMillis() / 1000L}.db"))
        }
        // Leftover WAL and shared-memory files belong to the old database and must not be applied
        // to the new file.
        File(dir, "messenger.db-wal").delete()
        File(dir, "messenger.db-shm").delete()
        dbFile.writeBytes(dbBytes)
        val account = AccountStore.Account(
            entropy,
            w.deviceSeed,
            str(bundle, "display_name"),
            str(bundle, "relay").ifEmpty { w.relay },
        )
        app.accounts.save(account)
        app.open(account)
        // This runs after open and is skipped when the nickname is empty or no database is open.
        str(bundle, "nickname").takeIf { it.isNotEmpty() }?.let { app.db?.setSetting("nickname", it) }
        // The install is already complete, so a failed cleanup on the relay is ignored.
        try {
            relay.forget(w.rid)
        } catch (_: Exception) {
        }
        return true
    }

    /** Online side: check a code typed on a device. */
    fun check(app: Lina, typed: String): Guest {
        val m = app.messenger ?: throw ProtocolException("аккаунт не открыт")
        val code = Pairing.clean(typed.removePrefix("lina-pair:"))
        // The check runs after removing the optional link prefix and cleaning the input.
        if (code.length != Pairing.LENGTH) throw ProtocolException("в коде 12 знаков — проверьте, всё ли набрано")
        val rid = Pairing.rendezvous(code, app.na)
        val st = m.relay.request("GET", "/pair/$rid")
        if (!st.ok) throw ProtocolException(st.error)
        val key = Pairing.key(code, app.na)
        // Any failure to decrypt or parse is reported as a mistyped code.
        val hello = try {
            Envelope.json.parseToJsonElement(
                Pairing.open(key, B64.fromStd(str(st.body, "hello")), app.na).decodeToString(),
            ).jsonObject
        } catch (_: Exception) {
            throw ProtocolException("код не подошёл: проверьте, нет ли опечатки")
        }
        return Guest(code, key, rid, str(hello, "dpub"), str(hello, "name").ifEmpty { "Устройство" }, str(hello, "kind", "pc"))
    }

    /** Online side: approve the guest and ship the bundle + SQLite snapshot. */
    fun confirm(app: Lina, g: Guest) {
        val m = app.messenger ?: throw ProtocolException("аккаунт не открыт")
        val me = checkNotNull(app.me); val db = checkNotNull(app.db)
        val r = m.relay.request("POST", "/devices/approve", buildJsonObject {
            put("dpub", g.dpub); put("name", g.name); put("kind", g.kind)
        })
        if (!r.ok) throw ProtocolException(r.error.removePrefix("limit:").trim())

        val bundle = buildJsonObject {
            put("v", 1)
            put("entropy", B64.std(me.entropy))
            put("display_name", db.setting("display_name"))
            put("nickname", db.setting("nickname"))
            put("relay", m.relay.url)
        }
        val chunks = Pairing.pack(g.key, bundle, snapshot(app, db), app.na)
        for ((i, chunk) in chunks.withIndex()) {
            // Chunks are stored by index, starting at 0.
            val (code, _) = m.relay.bytes("PUT", "/pair/${g.rid}/$i", chunk)
            if (code != 200) throw ProtocolException("кусок $i не лёг: $code")
        }
        // This is posted only after every chunk returned 200, so the count matches what was
        // stored.
        val done = m.relay.request("POST", "/pair/${g.rid}/done", buildJsonObject {
            put("chunks", chunks.size)
        })
        if (!done.ok) throw ProtocolException(done.error)
        m.refreshDevices()
    }

    /** Copy of the local database scrubbed for the new device: no outbox,
     *  club sender keys or pending club items, and nobody marked online. */
    private fun snapshot(app: Lina, db: SqliteStorage): ByteArray {
        // This folds the WAL into the main file, so copying that file alone gives the full data.
        db.checkpoint()
        val plain = java.io.File(app.cacheDir, "snapshot.db").apply { delete() }
        db.file.copyTo(plain, overwrite = true)
        SQLiteDatabase.openDatabase(plain.path, null, SQLiteDatabase.OPEN_READWRITE).use { s ->
            for (t in listOf("outbox", "club_my_skeys", "club_pending")) {
                // A table that does not exist is skipped without stopping the scrub.
                try {
                    s.execSQL("DELETE FROM $t")
                } catch (_: Exception) {
                }
            }
            s.execSQL("UPDATE friends SET online=0")
            // This rebuilds the file so pages of deleted rows do not remain in the shipped bytes.
            s.execSQL("VACUUM")
        }
        return plain.readBytes().also { plain.delete() }
    }

    /**
     * A missing key or a non-primitive value yields the default.
     */
    private fun str(o: JsonObject, k: String, d: String = ""): String = (o[k] as? JsonPrimitive)?.content ?: d
}
