/*
 * Keeps the messenger's settings, friend roster, message history and outgoing queue in one SQLite
 * database file, and also exposes that database through a raw SQL interface. The constructor opens
 * or creates the file, turns on write-ahead logging and runs the bundled schema, so every other
 * method relies on it having run first. All methods share the single `db` handle. Cursors are read
 * into protocol objects by small column helpers that turn NULL text into "" and NULL numbers into
 * null.
 */
package ru.solsalin.messenger

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import ru.solsalin.protocol.Envelope
import ru.solsalin.protocol.Friend
import ru.solsalin.protocol.Message
import ru.solsalin.protocol.Outgoing
import ru.solsalin.protocol.PyJson
import ru.solsalin.protocol.Sql
import ru.solsalin.protocol.Storage
import java.io.File

/**
 * Android storage backed by a single SQLite database file.
 */
class SqliteStorage(context: Context, val file: File) : Storage {
    /**
     * The only connection, used by the typed methods and by the `sql` object alike, so both see
     * the same data.
     */
    private val db: SQLiteDatabase

    init {
        // Creates missing parent directories first, because opening a file in a directory that
        // does not exist would fail.
        file.parentFile?.mkdirs()
        db = SQLiteDatabase.openOrCreateDatabase(file, null)
        // With write-ahead logging, writes go to a separate log file until `checkpoint` folds them
        // back into the main file.
        db.enableWriteAheadLogging()
        // Run each statement of the bundled schema.
        val schema = context.assets.open("schema.sql").bufferedReader().use { it.readText() }
        // The schema runs on every open, so each statement has to work on a database that already
        // has its tables. Line endings are normalised to "\n" so that splitting on ";\n" also
        // works for a file saved with CRLF endings.
        schema.replace("\r\n", "\n").split(";\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { db.execSQL(it) }
    }

    /** Raw SQL access to the same database. */
    val sql: Sql = object : Sql {
        override fun exec(sql: String, vararg args: Any?) {
            // Booleans are bound as 1 or 0, because SQLite has no boolean type.
            if (args.isEmpty()) db.execSQL(sql) else db.execSQL(sql, args.map { if (it is Boolean) if (it) 1 else 0 else it }.toTypedArray())
        }
        override fun rows(sql: String, vararg args: Any?): List<Map<String, Any?>> {
            // `rawQuery` binds only strings, so each argument is converted with `toString()` (5
            // becomes "5") and null stays null.
            val cursor = db.rawQuery(sql, args.map { it?.toString() }.toTypedArray())
            cursor.use {
                val out = mutableListOf<Map<String, Any?>>()
                while (it.moveToNext()) {
                    val row = linkedMapOf<String, Any?>()
                    for (i in 0 until it.columnCount) {
                        // Each cell's Kotlin type follows the type of the value stored in that
                        // row. An integer cell comes back as Long and a real cell as Double.
                        row[it.getColumnName(i)] = when (it.getType(i)) {
                            Cursor.FIELD_TYPE_NULL -> null
                            Cursor.FIELD_TYPE_INTEGER -> it.getLong(i)
                            Cursor.FIELD_TYPE_FLOAT -> it.getDouble(i)
                            Cursor.FIELD_TYPE_BLOB -> it.getBlob(i)
                            else -> it.getString(i)
                        }
                    }
                    out.add(row)
                }
                return out
            }
        }
        override fun <T> transaction(block: () -> T): T {
            db.beginTransaction()
            // If `block` throws, the transaction is never marked successful, so `endTransaction`
            // rolls back every write and the exception still reaches the caller.
            return try { val r = block(); db.setTransactionSuccessful(); r }
            finally { db.endTransaction() }
        }
    }

    fun close() = db.close()

    /** Fold the write-ahead log into the main database file. */
    fun checkpoint() {
        db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
    }

    // ---- low-level helpers --------------------------------------------------

    private fun <T> query(sql: String, args: Array<String>, read: (Cursor) -> T): List<T> {
        // The cursor is closed by `use` even when `read` throws.
        db.rawQuery(sql, args).use { cursor ->
            val out = ArrayList<T>()
            while (cursor.moveToNext()) out.add(read(cursor))
            return out
        }
    }

    /**
     * Turns NULL into "". Callers such as `messageOf` and `dueOutbox` turn "" back into null with
     * `ifEmpty`.
     */
    private fun c(cursor: Cursor, name: String): String = cursor.getString(cursor.getColumnIndexOrThrow(name)) ?: ""
    private fun n(cursor: Cursor, name: String): Double? {
        val idx = cursor.getColumnIndexOrThrow(name)
        return if (cursor.isNull(idx)) null else cursor.getDouble(idx)
    }
    private fun i(cursor: Cursor, name: String): Int = cursor.getInt(cursor.getColumnIndexOrThrow(name))

    // ---- settings -----------------------------------------------------------

    override fun setting(key: String, default: String): String =
        query("SELECT value FROM settings WHERE key=?", arrayOf(key)) { c(it, "value") }.firstOrNull() ?: default

    /**
     * This upsert relies on `key` being unique: writing an existing key replaces only its value.
     */
    override fun setSetting(key: String, value: String) {
        db.execSQL(
            "INSERT INTO settings (key, value) VALUES (?,?) ON CONFLICT(key) DO UPDATE SET value=excluded.value",
            arrayOf(key, value),
        )
    }

    // ---- roster -------------------------------------------------------------

    private fun friendOf(r: Cursor) = Friend(
        c(r, "pubkey"), c(r, "box_pub"), c(r, "nickname"), c(r, "display_name"),
        c(r, "status"), c(r, "safety_number"), n(r, "verified_at"),
        i(r, "online") == 1, i(r, "profile_version"),
    )

    override fun friend(pubkey: String): Friend? =
        query("SELECT * FROM friends WHERE pubkey=?", arrayOf(pubkey), ::friendOf).firstOrNull()

    override fun friends(): List<Friend> =
        query("SELECT * FROM friends ORDER BY display_name", emptyArray(), ::friendOf)

    /**
     * Tries an update first and inserts only when no row matched, so `added_at` is set once, on
     * first save. The `online` and `profile_version` columns are not written here, so saving a
     * friend leaves their presence unchanged.
     */
    override fun saveFriend(friend: Friend) {
        val values = ContentValues().apply {
            put("pubkey", friend.pubkey)
            put("box_pub", friend.boxPub)
            put("nickname", friend.nickname)
            put("display_name", friend.displayName)
            put("status", friend.status)
            put("safety_number", friend.safetyNumber)
            put("verified_at", friend.verifiedAt)
        }
        if (db.update("friends", values, "pubkey=?", arrayOf(friend.pubkey)) == 0) {
            values.put("added_at", System.currentTimeMillis() / 1000.0)
            db.insert("friends", null, values)
        }
    }

    override fun deleteFriend(pubkey: String) {
        db.delete("friends", "pubkey=?", arrayOf(pubkey))
    }

    /**
     * `last_seen` is stamped only when a friend goes offline. A null `profileVersion` keeps the
     * stored version, and an unknown pubkey matches no row, so nothing is written.
     */
    override fun setPresence(pubkey: String, online: Boolean, profileVersion: Int?) {
        val values = ContentValues().apply {
            put("online", if (online) 1 else 0)
            if (!online) put("last_seen", System.currentTimeMillis() / 1000.0)
            if (profileVersion != null) put("profile_version", profileVersion)
        }
        db.update("friends", values, "pubkey=?", arrayOf(pubkey))
    }

    /**
     * Clears the online flag of every friend at once but leaves `last_seen` as it is.
     */
    fun allOffline() = db.execSQL("UPDATE friends SET online=0")

    // ---- messages -----------------------------------------------------------

    private fun messageOf(r: Cursor): Message {
        return Message(
            c(r, "id"), c(r, "peer"), c(r, "direction"), c(r, "kind"), c(r, "body"),
            n(r, "ts") ?: 0.0, c(r, "state"),
            c(r, "reply_to").ifEmpty { null },
            try {
                // A missing or unparsable `meta` value gives an empty object instead of an error.
                Envelope.json.parseToJsonElement(c(r, "meta").ifEmpty { "{}" }).jsonObject
            } catch (e: Exception) {
                JsonObject(emptyMap())
            },
        )
    }

    override fun addMessage(m: Message): Boolean {
        val values = ContentValues().apply {
            put("id", m.id); put("peer", m.peer)
            put("direction", m.direction); put("kind", m.kind)
            put("body", m.body); put("ts", m.ts)
            put("state", m.state); put("sig_ok", 1)
            put("reply_to", m.replyTo); put("meta", m.meta.toString())
        }
        // CONFLICT_IGNORE makes a repeated id return -1, so the result is false when the message
        // was already stored.
        return db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    /**
     * The inner query picks the newest `limit` rows and the outer one puts them back in time
     * order. With 200 messages and a limit of 50, this returns the latest 50, oldest first.
     */
    override fun history(peer: String, limit: Int): List<Message> =
        query(
            "SELECT * FROM (SELECT * FROM messages WHERE peer=? ORDER BY ts DESC LIMIT $limit) ORDER BY ts",
            arrayOf(peer), ::messageOf,
        )

    /**
     * For each peer, picks the row whose `ts` equals that peer's maximum. If two rows tie,
     * `associateBy` keeps the one read last.
     */
    fun lastMessages(): Map<String, Message> =
        query("SELECT * FROM messages m WHERE ts = (SELECT MAX(ts) FROM messages WHERE peer = m.peer)", emptyArray(), ::messageOf)
            .associateBy { it.peer }

    override fun setState(id: String, state: String) {
        db.execSQL("UPDATE messages SET state=? WHERE id=?", arrayOf(state, id))
    }

    /**
     * The ids are read before the update, so the result lists only inbound messages that were not
     * yet read.
     */
    override fun markRead(peer: String): List<String> {
        val ids = query(
            "SELECT id FROM messages WHERE peer=? AND direction='in' AND state!=?",
            arrayOf(peer, "read"),
        ) { c(it, "id") }
        db.execSQL("UPDATE messages SET state=? WHERE peer=? AND direction='in'", arrayOf("read", peer))
        return ids
    }

    /**
     * A peer with no unread inbound messages has no entry, not a zero.
     */
    override fun unreadCounts(): Map<String, Int> =
        query(
            "SELECT peer, COUNT(*) n FROM messages WHERE direction='in' AND state!=? GROUP BY peer",
            arrayOf("read"),
        ) { c(it, "peer") to i(it, "n") }.toMap()

    override fun clearHistory(peer: String) {
        db.delete("messages", "peer=?", arrayOf(peer))
    }

    // ---- outbox -------------------------------------------------------------

    override fun enqueue(o: Outgoing) {
        // Recipients are stored as a JSON array, or as "" when null. Because of CONFLICT_REPLACE,
        // enqueueing an existing id overwrites the whole row, including `created_at`.
        val values = ContentValues().apply {
            put("id", o.id); put("peer", o.peer); put("kind", o.kind)
            put("payload", o.payload); put("attempts", o.attempts)
            put("next_try_at", o.nextTryAt); put("created_at", System.currentTimeMillis() / 1000.0)
            put("recipients", o.recipients?.let { PyJson.dumps(it, false) } ?: "")
        }
        db.insertWithOnConflict("outbox", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns due entries, oldest `created_at` first, and parses stored recipients back into
     * strings, with "" read as null.
     */
    override fun dueOutbox(now: Double, limit: Int): List<Outgoing> =
        query(
            "SELECT * FROM outbox WHERE next_try_at <= ? ORDER BY created_at LIMIT $limit",
            arrayOf(now.toString()),
        ) { row ->
            Outgoing(
                c(row, "id"), c(row, "peer"), c(row, "kind"),
                row.getBlob(row.getColumnIndexOrThrow("payload")),
                i(row, "attempts"), n(row, "next_try_at") ?: 0.0,
                c(row, "recipients").ifEmpty { null }?.let { raw ->
                    (Envelope.json.parseToJsonElement(raw) as JsonArray).map { (it as JsonPrimitive).content }
                },
            )
        }

    override fun outboxDone(id: String) {
        db.delete("outbox", "id=?", arrayOf(id))
    }

    override fun outboxRetry(id: String, nextTryAt: Double) {
        // Counts the failed attempt and moves the entry's next try to the new time.
        db.execSQL("UPDATE outbox SET attempts=attempts+1, next_try_at=? WHERE id=?", arrayOf(nextTryAt, id))
    }

    /**
     * COUNT(*) always yields exactly one row, so `first()` does not throw here.
     */
    fun outboxSize(): Int =
        query("SELECT COUNT(*) n FROM outbox", emptyArray()) { i(it, "n") }.first()
}
