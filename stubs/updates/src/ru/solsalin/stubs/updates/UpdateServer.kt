/*
 * STAND-IN for Lina's update server (not part of the app; for runs and tests on this machine).
 * Serves GET /android/latest.json — a release descriptor signed with the release key, Ed25519 over
 * PyJson.dumps of the descriptor without its "подпись" field, exactly as Updates.check verifies it —
 * and GET /android/<apk>, a small file it builds itself, with Range support (206 for "bytes=N-").
 * The secret half of the release key lives only here; the public half ships in
 * src/main/assets/release-key.pub. Listens on 127.0.0.1 only; port 0 picks a free one.
 * In-process: UpdateServer(code = 15).start(), then point the app at url (the updates_url extra or
 * Updates.overrideUrl). Alone: main(arrayOf(port, code)) serves until killed.
 */
package ru.solsalin.stubs.updates

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.EdECPrivateKeySpec
import java.security.spec.NamedParameterSpec
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.solsalin.protocol.PyJson

class UpdateServer(
    val code: Long = 15,
    val name: String = "3.3.19",
    val notes: String = "Исправления и ускорение",
    port: Int = 0,
) {
    /** The APK the descriptor names: a small zip built here, so its size and hash are computed. */
    val apk: ByteArray = buildApk(code, name)
    val apkName = "android/lina-$code.apk"

    /** The descriptor served as latest.json; signed at start. A test may edit a field after. */
    var descriptor: JsonObject = sign(JsonObject(mapOf(
        "code" to JsonPrimitive(code),
        "name" to JsonPrimitive(name),
        "apk" to JsonPrimitive(apkName),
        "sha256" to JsonPrimitive(hex(MessageDigest.getInstance("SHA-256").digest(apk))),
        "size" to JsonPrimitive(apk.size.toLong()),
        "notes" to JsonPrimitive(notes),
    )))

    /** Every Range header the APK path was asked with ("" for none), in order. */
    val ranges = java.util.Collections.synchronizedList(mutableListOf<String>())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Base URL with the trailing slash, as Updates.baseUrl expects. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            try { handle(ex) } finally { ex.close() }
        }
    }

    fun start(): UpdateServer { server.start(); return this }
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        when {
            ex.requestMethod != "GET" -> send(ex, 405, "{\"error\":\"method\"}".toByteArray())
            path == "android/latest.json" -> {
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                send(ex, 200, descriptor.toString().toByteArray(Charsets.UTF_8))
            }
            path == apkName -> sendApk(ex)
            else -> send(ex, 404, "{\"error\":\"not_found\"}".toByteArray())
        }
    }

    /** "bytes=N-" or "bytes=N-M" gives 206 with that part; no or unreadable Range gives 200. */
    private fun sendApk(ex: HttpExchange) {
        val range = ex.requestHeaders.getFirst("Range") ?: ""
        ranges.add(range)
        ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val m = Regex("""bytes=(\d+)-(\d*)""").matchEntire(range.trim())
            ?: return send(ex, 200, apk)
        val from = m.groupValues[1].toLong()
        val to = m.groupValues[2].toLongOrNull()?.coerceAtMost(apk.size - 1L) ?: (apk.size - 1L)
        if (from >= apk.size || from > to) {
            ex.responseHeaders.add("Content-Range", "bytes */${apk.size}")
            return send(ex, 416, ByteArray(0))
        }
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${apk.size}")
        send(ex, 206, apk.copyOfRange(from.toInt(), to.toInt() + 1))
    }

    private fun send(ex: HttpExchange, status: Int, body: ByteArray) {
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    companion object {
        /** Seed of the release key (Ed25519). Its public half is assets/release-key.pub. */
        private const val SECRET_SEED = "73952f0e9c869acb6de7d1106d474994dce6b6b69bb78141094ef33c4ff85886"

        /** The descriptor plus "подпись": hex Ed25519 over PyJson.dumps of it without the signature. */
        fun sign(unsigned: JsonObject): JsonObject {
            val key = KeyFactory.getInstance("Ed25519").generatePrivate(
                EdECPrivateKeySpec(NamedParameterSpec.ED25519, unhex(SECRET_SEED)))
            val s = Signature.getInstance("Ed25519")
            s.initSign(key)
            s.update(PyJson.dumps(JsonObject(unsigned - "подпись")).toByteArray())
            return JsonObject(unsigned + ("подпись" to JsonPrimitive(hex(s.sign()))))
        }

        /** A zip (no compression) with one entry of about 48 KiB of text: enough for a resumed download. */
        private fun buildApk(code: Long, name: String): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { z ->
                z.setLevel(0)
                z.putNextEntry(ZipEntry("stand-in.txt"))
                val line = "Lina $name ($code): stand-in update package\n".toByteArray()
                repeat(48 * 1024 / line.size + 1) { z.write(line) }
                z.closeEntry()
            }
            return out.toByteArray()
        }

        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        private fun unhex(h: String) = ByteArray(h.length / 2) { h.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }
}

/** Standalone: args = [port (0 = free), code]; prints the base URL and serves until killed. */
fun main(args: Array<String>) {
    val s = UpdateServer(code = args.getOrNull(1)?.toLongOrNull() ?: 15,
        port = args.getOrNull(0)?.toIntOrNull() ?: 0).start()
    println("update stand-in: ${s.url}")
    Thread.currentThread().join()
}
