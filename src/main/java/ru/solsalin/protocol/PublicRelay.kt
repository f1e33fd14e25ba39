package ru.solsalin.protocol

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client of a public relay: the pairing rendezvous (sealed hello and sealed
 * chunks filed under a rendezvous id) and the directory of cards.
 */
class PublicRelay(val url: String) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * A trailing slash on [url] is dropped, so paths never get a double slash.
     */
    private val base get() = url.trimEnd('/')

    /**
     * Files the sealed hello under [rid]; true when the relay accepted it.
     * Throws [java.io.IOException] when the relay cannot be reached.
     */
    fun hello(rid: String, sealed: ByteArray): Boolean {
        // Sealed bytes travel as standard Base64 inside the JSON body.
        val body = buildJsonObject { put("hello", B64.std(sealed)) }
            .toString().toRequestBody("application/json".toMediaType())
        // Only a network failure throws, and any HTTP error status comes back as false.
        http.newCall(Request.Builder().url("$base/pair/$rid").post(body).build())
            .execute().use { return it.isSuccessful }
    }

    /** Chunk count filed under [rid], or null when the relay does not answer with one. */
    fun status(rid: String): Int? =
        http.newCall(Request.Builder().url("$base/pair/$rid/status").build())
            .execute().use { reply ->
                if (!reply.isSuccessful) null
                else Envelope.json.parseToJsonElement(reply.body!!.string())
                    .jsonObject.str("chunks", "-1").toIntOrNull()
            }

    /**
     * Returns the raw sealed box for chunk [n], or null on any non-success status. Network errors
     * throw.
     */
    fun chunk(rid: String, n: Int): ByteArray? =
        http.newCall(Request.Builder().url("$base/pair/$rid/$n").build())
            .execute().use { reply ->
                if (!reply.isSuccessful) null else reply.body!!.bytes()
            }

    /** Asks the relay to drop everything filed under [rid]. */
    fun forget(rid: String) {
        // The reply is closed and its status is not looked at.
        http.newCall(Request.Builder().url("$base/pair/$rid").delete().build())
            .execute().use { }
    }

    /**
     * The nick is trimmed and lower-cased, so case and surrounding spaces never change the lookup.
     */
    fun byNick(nick: String): JsonObject? =
        http.newCall(Request.Builder().url("$base/directory/nick/${nick.trim().lowercase()}").build())
            .execute().use { reply ->
                if (!reply.isSuccessful) null
                else Envelope.json.parseToJsonElement(reply.body!!.string()).jsonObject
            }

    fun card(pubkey: String): JsonObject? =
        http.newCall(Request.Builder().url("$base/directory/$pubkey").build())
            .execute().use { reply ->
                if (!reply.isSuccessful) null
                else Envelope.json.parseToJsonElement(reply.body!!.string()).jsonObject
            }

    /**
     * Returns an empty list on an error status, or when "results" is missing or not an array.
     * Entries that are not objects are dropped.
     */
    fun search(query: String): List<JsonObject> {
        // The query is URL-encoded so any text is safe in the query string.
        val url = "$base/directory/search?q=" +
            URLEncoder.encode(query.trim(), "UTF-8")
        http.newCall(Request.Builder().url(url).build()).execute().use { reply ->
            if (!reply.isSuccessful) return emptyList()
            val results = Envelope.json.parseToJsonElement(reply.body!!.string())
                .jsonObject["results"] as? JsonArray ?: return emptyList()
            return results.mapNotNull { it as? JsonObject }
        }
    }
}
