package ru.solsalin.protocol

import java.io.InputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Клиент своего сервера-посредника (relay) с подписью каждого запроса:
 * X-Lina-Token — токен аккаунта (Identity.token), X-Lina-Device — подпись устройства
 * (DeviceKey.header), оба над методом и путём без query. Почта, файлы, устройства,
 * карточка в каталоге и WebSocket-каналы live и signal (/ws/{канал}).
 */
class Relay(
    val url: String,
    private val me: Identity,
    private val device: DeviceKey,
    private val deviceName: String,
    private val deviceKind: String,
) {
    /** Ответ сервера: error — поле error из JSON-ответа или сырой текст ответа. */
    data class Reply(val ok: Boolean, val code: Int, val body: JsonObject, val error: String)

    /** Письмо из ящика; kind "mail" или уведомление сервера "expired" от sender "relay". */
    data class Mail(val id: String, val kind: String, val sender: String, val data: ByteArray)

    /** Открытый ключ ключа этого устройства. */
    val devicePub: String get() = device.dpub

    private val base get() = url.trimEnd('/')

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // Сокеты живут долго: без таймаута чтения, с пингом, чтобы обрыв был замечен.
    private val sockets = http.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    private fun build(method: String, path: String, body: RequestBody?): Request {
        val target = (base + path).toHttpUrl()
        // Подписывается путь без query, в том виде, в каком его видит сервер.
        val signedPath = target.encodedPath
        val token = me.token(method, signedPath)
        return Request.Builder().url(target)
            .header("X-Lina-Token", token)
            .header("X-Lina-Device", device.header(token, method, signedPath))
            .header("X-Lina-Device-Name", URLEncoder.encode(deviceName, "UTF-8"))
            .header("X-Lina-Device-Kind", deviceKind)
            .method(method, body ?: if (method in BODY_METHODS) ByteArray(0).toRequestBody() else null)
            .build()
    }

    private fun call(method: String, path: String, body: RequestBody?): Response =
        http.newCall(build(method, path, body)).execute()

    private fun reply(r: Response): Reply {
        val code = r.code
        val text = r.body?.string() ?: ""
        val obj = try { json.parseToJsonElement(text) as? JsonObject } catch (_: Exception) { null }
        val error = if (r.isSuccessful) "" else (obj?.get("error") as? JsonPrimitive)?.content ?: text
        return Reply(r.isSuccessful, code, obj ?: JsonObject(emptyMap()), error)
    }

    /** JSON-запрос; сетевой сбой бросает IOException. */
    fun request(method: String, path: String, body: JsonObject? = null): Reply =
        call(method, path, body?.toString()?.toRequestBody(JSON)).use { reply(it) }

    /** Сырые байты туда и обратно: код ответа и тело. */
    fun bytes(method: String, path: String, body: ByteArray): Pair<Int, ByteArray> =
        call(method, path, body.toRequestBody(OCTETS)).use { r -> r.code to (r.body?.bytes() ?: ByteArray(0)) }

    /**
     * WebSocket канала [channel] ("live" или "signal"). Каждое JSON-сообщение уходит в
     * [onEvent]; [onClose] зовётся один раз — при закрытии или обрыве.
     * [onOpen] — когда сервер принял соединение.
     */
    fun open(channel: String, onEvent: (JsonObject) -> Unit, onOpen: () -> Unit = {}, onClose: (String) -> Unit): WebSocket {
        val closed = AtomicBoolean(false)
        fun done(why: String) { if (closed.compareAndSet(false, true)) onClose(why) }
        return sockets.newWebSocket(build("GET", "/ws/$channel", null), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = onOpen()
            override fun onMessage(webSocket: WebSocket, text: String) {
                val e = try { json.parseToJsonElement(text) as? JsonObject } catch (_: Exception) { null } ?: return
                onEvent(e)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                done(reason.ifEmpty { "closed $code" })
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                done(reason.ifEmpty { "closed $code" })
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                done(response?.let { "http ${it.code}" } ?: (t.message ?: t.toString()))
        })
    }

    // --- почта ---
    /** Ящик этого устройства: ответ и письма из него (пусто, если ответ не ok). */
    fun mailbox(): Pair<Reply, List<Mail>> {
        val r = request("GET", "/mail")
        if (!r.ok) return r to emptyList()
        val list = (r.body["mail"] as? JsonArray)?.mapNotNull { it as? JsonObject }?.mapNotNull { o ->
            fun f(k: String) = (o[k] as? JsonPrimitive)?.content ?: ""
            val data = try { B64.fromStd(f("data")) } catch (_: Exception) { return@mapNotNull null }
            Mail(f("id"), f("kind").ifEmpty { "mail" }, f("sender"), data)
        } ?: emptyList()
        return r to list
    }

    /** Подтвердить письмо: сервер его стирает. */
    fun ack(id: String): Reply = request("DELETE", "/mail/$id")

    /** Письмо одному аккаунту (всем его устройствам). */
    fun put(to: String, id: String, payload: ByteArray): Reply =
        request("POST", "/mail/$to", buildJsonObject { put("id", id); put("data", B64.std(payload)) })

    /** Одно письмо нескольким аккаунтам. */
    fun fanout(to: List<String>, id: String, payload: ByteArray): Reply =
        request("POST", "/mail", buildJsonObject {
            put("to", JsonArray(to.map { JsonPrimitive(it) })); put("id", id); put("data", B64.std(payload))
        })

    // --- файлы ---
    /** Кусок файла по смещению: PUT path+query с сырыми байтами. */
    fun upload(path: String, query: String, data: ByteArray): Reply =
        call("PUT", path + query, data.toRequestBody(OCTETS)).use { reply(it) }

    /** Скачать: [read] получает поток тела при успешном ответе; возвращает код ответа. */
    fun download(path: String, query: String, read: (InputStream) -> Unit): Int =
        call("GET", path + query, null).use { r ->
            if (r.isSuccessful) r.body?.byteStream()?.let(read)
            r.code
        }

    // --- карточка в каталоге ---
    fun publishCard(nick: String, displayName: String, avatar: String, version: Int): Reply =
        request("PUT", "/directory/me", buildJsonObject {
            put("nick", nick); put("display_name", displayName); put("avatar", avatar); put("version", version)
        })

    fun unpublishCard(): Reply = request("DELETE", "/directory/me")

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private val JSON = "application/json".toMediaType()
        private val OCTETS = "application/octet-stream".toMediaType()
        private val BODY_METHODS = setOf("POST", "PUT", "PATCH")
    }
}
