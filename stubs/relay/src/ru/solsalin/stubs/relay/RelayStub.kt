// Stand-in for Lina's relay server (not the real service): a small Ktor CIO server on a loopback
// port that speaks the relay wire protocol of README's relay section (the one ru.solsalin.protocol.Relay
// and PublicRelay use). It checks every request's Ed25519 token and device signature, keeps its
// state in memory (RelayState.kt; big files in a temp folder) and forwards live/signal events.
// Tests start it in-process with RelayStub().start(); main() runs it from the command line.
package ru.solsalin.stubs.relay

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondOutputStream
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.util.AttributeKey
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.File
import java.io.RandomAccessFile
import java.net.URLDecoder
import java.nio.file.Files
import java.util.Base64
import java.util.Timer
import java.util.TimerTask
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import ru.solsalin.stubs.relay.RelayState.Companion.obj
import ru.solsalin.stubs.relay.RelayState.Companion.s
import kotlinx.serialization.json.put

/**
 * The relay stand-in: start() binds 127.0.0.1 on [port] (0 = a free port), stop() ends it. The state
 * stays across stop() and start(), which binds the same port again (a relay that was down a while).
 */
class RelayStub(private var port: Int = 0, val config: RelayConfig = RelayConfig()) {
    private val dir: File = Files.createTempDirectory("lina-relay").toFile().apply { deleteOnExit() }
    val state = RelayState(config, dir)
    private var server: EmbeddedServer<*, *>? = null
    private var sweeper: Timer? = null
    private val sfuSecret = java.security.SecureRandom().generateSeed(32)

    /** Base URL, e.g. http://127.0.0.1:40123, once started. */
    var url: String = ""
        private set

    /** Who made an authenticated request: account pub and device dpub. */
    class Who(val pub: String, val dpub: String)

    fun start(): RelayStub {
        val s = embeddedServer(CIO, host = "127.0.0.1", port = port) { module() }
        s.start(wait = false)
        val bound = runBlocking { s.engine.resolvedConnectors().first().port }
        server = s
        port = bound
        url = "http://127.0.0.1:$bound"
        // Expiry is looked at twice a second, so a short mail lifetime set for a test is reached.
        sweeper = Timer("relay-expiry", true).apply {
            schedule(object : TimerTask() { override fun run() = state.expire() }, 500, 500)
        }
        return this
    }

    fun stop() {
        sweeper?.cancel()
        server?.stop(100, 1000)
        server = null
    }

    private fun io.ktor.server.application.Application.module() {
        install(WebSockets)
        intercept(ApplicationCallPipeline.Plugins) {
            val call = context
            if (public(call.request.httpMethod.value, call.request.path())) return@intercept
            when (val r = authenticate(call)) {
                is Who -> call.attributes.put(WHO, r)
                is Reply -> { call.answer(r); finish() }
            }
        }
        routing {
            get("/devices/state") { val w = who(call); call.answer(Reply(200, obj { put("state", state.state(w.pub, w.dpub)) })) }
            get("/devices") { val w = who(call); call.answer(state.devices(w.pub, w.dpub)) }
            post("/devices/request") {
                val w = who(call); val b = body(call)
                call.answer(state.request(w.pub, w.dpub, b.s("name"), b.s("kind")))
            }
            post("/devices/approve") {
                val w = who(call); val b = body(call)
                call.answer(state.approve(w.pub, b.s("dpub"), b.s("name"), b.s("kind")))
            }
            post("/devices/reset") {
                val w = who(call); val b = body(call)
                call.answer(state.reset(w.pub, w.dpub, b.s("name"), b.s("kind")))
            }
            delete("/devices/{dpub}") { call.answer(state.remove(who(call).pub, call.parameters["dpub"]!!)) }

            post("/mail/{to}") { mail(call, listOf(call.parameters["to"]!!), body(call)) }
            post("/mail") {
                val b = body(call)
                mail(call, (b["to"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList(), b)
            }
            get("/mail") { call.answer(state.mailbox(who(call).dpub)) }
            delete("/mail/{id}") { val w = who(call); call.answer(state.ack(w.pub, w.dpub, call.parameters["id"]!!)) }

            post("/files") {
                val b = body(call)
                val to = (b["to"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
                call.answer(state.newFile(who(call).pub, b.s("size").toLongOrNull() ?: 0L, to))
            }
            put("/files/{id}") {
                val offset = call.request.queryParameters["offset"]?.toLongOrNull() ?: -1L
                call.answer(state.append(who(call).pub, call.parameters["id"]!!, offset, call.receive<ByteArray>()))
            }
            get("/files/{id}") {
                val start = call.request.queryParameters["start"]?.toLongOrNull() ?: 0L
                val (f, refused) = state.readable(who(call).pub, call.parameters["id"]!!)
                if (f == null) { call.answer(refused!!); return@get }
                call.respondOutputStream(ContentType.Application.OctetStream) {
                    RandomAccessFile(f.file, "r").use { raf ->
                        raf.seek(start.coerceIn(0, raf.length()))
                        val buf = ByteArray(65536)
                        while (true) { val n = raf.read(buf); if (n < 0) break; write(buf, 0, n) }
                    }
                }
            }

            post("/pair/{rid}") { call.answer(state.hello(call.parameters["rid"]!!, body(call).s("hello"))) }
            get("/pair/{rid}/status") { call.answer(state.pairStatus(call.parameters["rid"]!!)) }
            get("/pair/{rid}") { call.answer(state.pairHello(call.parameters["rid"]!!)) }
            get("/pair/{rid}/{n}") {
                val data = call.parameters["n"]!!.toIntOrNull()?.let { state.pairChunk(call.parameters["rid"]!!, it) }
                if (data == null) call.answer(state.err(404, "куска нет"))
                else call.respondBytes(data, ContentType.Application.OctetStream)
            }
            put("/pair/{rid}/{n}") {
                val n = call.parameters["n"]!!.toIntOrNull() ?: -1
                call.answer(if (n < 0) state.err(400, "номер куска") else state.pairPut(call.parameters["rid"]!!, n, call.receive<ByteArray>()))
            }
            post("/pair/{rid}/done") {
                call.answer(state.pairDone(call.parameters["rid"]!!, body(call).s("chunks").toIntOrNull() ?: -1))
            }
            delete("/pair/{rid}") { call.answer(state.pairForget(call.parameters["rid"]!!)) }

            put("/directory/me") { call.answer(state.publish(who(call).pub, body(call))) }
            delete("/directory/me") { call.answer(state.unpublish(who(call).pub)) }
            get("/directory/search") { call.answer(state.search(call.request.queryParameters["q"] ?: "")) }
            get("/directory/nick/{nick}") { call.answer(state.byNick(call.parameters["nick"]!!)) }
            get("/directory/{pub}") { call.answer(state.card(call.parameters["pub"]!!)) }

            get("/turn") { who(call); call.answer(Reply(200, obj { put("ice_servers", JsonArray(emptyList())) })) }
            get("/sfu/{name}") {
                val w = who(call); val room = call.parameters["name"]!!
                call.answer(Reply(200, obj { put("url", config.sfuUrl); put("token", sfuToken(room, w.pub)) }))
            }

            webSocket("/ws/{channel}") {
                val w = call.attributes[WHO]
                val channel = call.parameters["channel"]!!
                if (channel != "live" && channel != "signal") { close(CloseReason(CloseReason.Codes.CANNOT_ACCEPT, "channel")); return@webSocket }
                val sock = Sock(w.pub, w.dpub, channel)
                val refused = state.attach(sock)
                if (refused != null) {
                    send(Frame.Text(obj { put("op", "error"); put("reason", refused) }.toString()))
                    close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, refused)); return@webSocket
                }
                val writer = launch {
                    for (t in sock.out) send(Frame.Text(t))
                    close(CloseReason(CloseReason.Codes.NORMAL, "closed by relay"))
                }
                try {
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        val e = try { json.parseToJsonElement(frame.readText()) as? JsonObject } catch (_: Exception) { null } ?: continue
                        if (channel == "live") state.onLive(sock, e) else state.onSignal(sock, e)
                    }
                } finally {
                    state.detach(sock)
                    sock.out.close(); writer.cancel()
                }
            }
        }
    }

    private suspend fun mail(call: ApplicationCall, to: List<String>, b: JsonObject) {
        val w = who(call)
        val data = try { Base64.getDecoder().decode(b.s("data")) } catch (_: Exception) { null }
        call.answer(if (data == null) state.err(400, "data не base64") else state.put(w.pub, w.dpub, to, b.s("id"), data))
    }

    /** The calls that need no authentication: the pairing rendezvous of the new device and the directory. */
    private fun public(method: String, path: String): Boolean {
        val seg = path.trim('/').split('/')
        return when (seg[0]) {
            "directory" -> method == "GET"
            "pair" -> (seg.size == 2 && (method == "POST" || method == "DELETE")) || (seg.size == 3 && method == "GET")
            else -> false
        }
    }

    /** Checks the account token and the device signature; 401 when bad, 403 for a device not registered. */
    private fun authenticate(call: ApplicationCall): Any {
        val method = call.request.httpMethod.value
        val path = call.request.path()
        val token = call.request.header("X-Lina-Token") ?: return state.err(401, "no token")
        val device = call.request.header("X-Lina-Device") ?: return state.err(401, "no device")
        val t = token.split(".")
        val d = device.split(".")
        if (t.size != 3 || d.size != 2) return state.err(401, "bad token")
        val ts = t[1].toLongOrNull() ?: return state.err(401, "bad token")
        if (abs(System.currentTimeMillis() / 1000 - ts) > 300) return state.err(401, "token expired")
        if (!verify(t[0], t[2], "$method\n$path\n$ts")) return state.err(401, "bad token signature")
        if (!verify(d[0], d[1], "$method\n$path\n${t[1]}\n${t[0]}")) return state.err(401, "bad device signature")
        val name = URLDecoder.decode(call.request.header("X-Lina-Device-Name") ?: "", "UTF-8")
        val kind = call.request.header("X-Lina-Device-Kind") ?: ""
        val exempt = path == "/devices/state" || path == "/devices/request" || path == "/devices/reset"
        state.seen(t[0], d[0], name, kind, register = path != "/devices/state")
        val st = state.state(t[0], d[0])
        // The live socket is let in and told the reason there.
        if (st != "registered" && !exempt && path != "/ws/live") return state.err(403, "device_$st")
        return Who(t[0], d[0])
    }

    private fun verify(pub: String, sig: String, message: String): Boolean = try {
        val key = Ed25519PublicKeyParameters(Base64.getUrlDecoder().decode(pub.trimEnd('=')), 0)
        val signer = Ed25519Signer().apply { init(false, key) }
        val m = message.toByteArray()
        signer.update(m, 0, m.size)
        signer.verifySignature(Base64.getUrlDecoder().decode(sig.trimEnd('=')))
    } catch (_: Exception) { false }

    /** A room token the stand-in signs: base64url(payload).base64url(HMAC-SHA256). */
    private fun sfuToken(room: String, pub: String): String {
        val payload = obj { put("room", room); put("identity", pub); put("exp", System.currentTimeMillis() / 1000 + 3600) }
            .toString().toByteArray()
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(sfuSecret, "HmacSHA256")) }.doFinal(payload)
        val enc = Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString(payload) + "." + enc.encodeToString(mac)
    }

    private fun who(call: ApplicationCall): Who = call.attributes[WHO]

    private suspend fun body(call: ApplicationCall): JsonObject =
        try { json.parseToJsonElement(call.receiveText()) as? JsonObject } catch (_: Exception) { null } ?: JsonObject(emptyMap())

    private suspend fun ApplicationCall.answer(r: Reply) =
        respondText(r.body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(r.code))

    companion object {
        private val WHO = AttributeKey<Who>("lina-who")
        private val json = Json { ignoreUnknownKeys = true }
    }
}

/** Starts the stand-in: `main [port] [mail-ttl-seconds]`; port 0 picks a free one. */
fun main(args: Array<String>) {
    val config = RelayConfig()
    args.getOrNull(1)?.toLongOrNull()?.let { config.mailTtlSeconds = it }
    val stub = RelayStub(args.getOrNull(0)?.toIntOrNull() ?: 8787, config).start()
    println("relay stand-in on ${stub.url}")
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    Thread.currentThread().join()
}
