/*
 * Runs Messenger's signal socket against an embedded Ktor CIO server on a free local port that
 * counts each request to /ws/signal. With refuse set, the route answers 503; otherwise it accepts
 * the websocket and reads frames until the socket closes. One test checks the spacing of retries
 * after refusals. The other checks that disconnecting and connecting again at once keeps the
 * second socket.
 */
package ru.solsalin.protocol

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.solsalin.messenger.SqliteStorage
import ru.solsalin.protocol.Phone.Companion.na

/** The signal socket of a Messenger against a relay that counts its sockets: refused, or taken. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignalsTest {
    private val opened = AtomicInteger()
    private var refuse = false
    private val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
        install(WebSockets)
        routing {
            // refuse is read when the routing module runs, which is at server start in
            // messenger(), so a test sets it before calling messenger().
            if (refuse) get("/ws/signal") { opened.incrementAndGet(); call.respond(HttpStatusCode.ServiceUnavailable) }
            else webSocket("/ws/signal") { opened.incrementAndGet(); for (frame in incoming) {} }
        }
    }

    private fun messenger(): Messenger {
        server.start(wait = false)
        // Port 0 lets the system choose a port; the bound one is read only after start.
        val port = runBlocking { server.engine.resolvedConnectors().first().port }
        val me = Identity.generate(na)
        val db = SqliteStorage(ApplicationProvider.getApplicationContext(), File(Files.createTempDirectory("lina-signals").toFile(), "messenger.db"))
        // This Messenger is built with no event callback, unlike the Phone helper's.
        return Messenger(me, db, Relay("http://127.0.0.1:$port", me, DeviceKey(na.random(32), na), "Тест", "phone"), na)
    }

    /**
     * The server stops with a 100 ms grace period and a 1000 ms timeout.
     */
    @After fun down() = server.stop(100, 1000)

    @Test fun refusedSocketIsRetriedAfterGrowingPauses() {
        refuse = true
        val m = messenger()
        m.connect()
        // Tries at 0, 2 and 6 s; the next one is due at 14 s.
        Thread.sleep(8_000)
        m.disconnect()
        assertEquals(3, opened.get())
    }

    @Test fun reconnectingRightAwayKeepsTheNewSocket() {
        val m = messenger()
        m.connect()
        until { m.signals.connected.takeIf { it } }
        m.disconnect()
        m.connect()
        until { m.signals.connected.takeIf { it } }
        // The first socket's late close changes nothing: no reconnect replaces the second one.
        Thread.sleep(3_000)
        assertTrue(m.signals.connected)
        // Exactly two requests: a third would mean the first socket's close started a reconnect.
        assertEquals(2, opened.get())
        m.disconnect()
    }
}
