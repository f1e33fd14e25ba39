package ru.solsalin.protocol

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import ru.solsalin.messenger.AndroidSodium
import ru.solsalin.messenger.SqliteStorage
import ru.solsalin.stubs.relay.RelayStub

/** Shared by the end-to-end tests: one device of an account, joined as Lina.open joins it. */
class Phone(val relay: RelayStub, val me: Identity, val name: String, seed: ByteArray = na.random(32)) {
    val pub get() = me.pub
    val events = CopyOnWriteArrayList<Pair<String, JsonObject>>()
    val dir: File = Files.createTempDirectory("lina-$name").toFile()
    val db = SqliteStorage(ApplicationProvider.getApplicationContext(), File(dir, "messenger.db"))
    val m = Messenger(me, db, Relay(relay.url, me, DeviceKey(seed, na), name, "phone"), na, db.sql) { t, p ->
        events.add(t to p)
    }.also {
        it.clubs?.downloads = { File(dir, "downloads").apply { mkdirs() } }
        it.relayFiles?.backups = { File(dir, "backups") }
    }

    fun connect(): Phone { m.connect(); until { m.connected.takeIf { it } }; return this }
    fun event(topic: String, p: (JsonObject) -> Boolean = { true }) =
        until { events.firstOrNull { it.first == topic && p(it.second) }?.second }
    fun message(peer: String, id: String) = db.history(peer).firstOrNull { it.id == id }

    companion object {
        val na by lazy { AndroidSodium() }

        /** New accounts, each with one connected device. */
        fun phones(relay: RelayStub, vararg names: String) =
            names.map { Phone(relay, Identity.generate(na), it).connect() }

        /** A invites B, B accepts, and both see the other as an accepted friend. */
        fun befriend(a: Phone, b: Phone) {
            a.m.inviteFriend(b.pub)
            until { b.db.friend(a.pub)?.takeIf { it.status == "pending_in" } }
            b.m.acceptFriend(a.pub)
            until { a.db.friend(b.pub)?.takeIf { it.status == "accepted" } }
        }
    }
}

/** Waits up to [seconds] for a non-null answer. */
fun <T> until(seconds: Int = 20, what: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        what()?.let { return it }
        if (System.currentTimeMillis() > end) throw AssertionError("не дождались за $seconds с")
        Thread.sleep(50)
    }
}
