package ru.solsalin.protocol

import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Pairing code: generation, normalization, and what is derived from it:
 *   pair_key  = argon2id(pass=CODE, salt=blake2b(CODE, personal='lina.pair.salt'))
 *   rendezvous = blake2b(CODE, personal='lina.pair.rid')
 * plus the sealed, chunked transfer of the bundle and database.
 */
object Pairing {

    /** No 0/O, no 1/I/L: no look-alikes to misread aloud. */
    const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
    private const val CHUNK = 204800
    const val LENGTH = 12

    /** Fresh random code; rejection-sampled so no letter is favoured. */
    fun newCode(na: Sodium): String {
        val letterCount = ALPHABET.length
        // ALPHABET has 31 letters, so acceptable is 256 - 256 % 31 = 248. Bytes 0..247 give every
        // letter exactly 8 chances, and bytes 248..255 are drawn again.
        val acceptable = 256 - 256 % letterCount
        val chars = StringBuilder()
        while (chars.length < LENGTH) {
            val byte = na.random(1)[0].toInt() and 0xff
            if (byte >= acceptable) continue // rejected — would bias the draw
            chars.append(ALPHABET[byte % letterCount])
        }
        return chars.toString()
    }

    /**
     * Normalizes a typed code: Cyrillic look-alike letters become their Latin
     * twins, everything is upper-cased, and only letters and digits are kept.
     */
    fun clean(typed: String): String = typed.map { c ->
        val at = "АВЕКМНОРСТУХаевкмнорстух".indexOf(c)
        // Lower-case Cyrillic maps straight to upper-case Latin, so "авс" becomes "ABC". The
        // filter then drops dashes and spaces.
        if (at >= 0) "ABEKMHOPCTYXAEBKMHOPCTYX"[at] else c
    }.joinToString("").uppercase().filter { it.isLetterOrDigit() }

    /**
     * Twelve letters show as three groups, e.g. ABCD-EFGH-JKMN, and [clean] strips the dashes
     * again.
     */
    fun display(code: String): String = code.chunked(4).joinToString("-")

    /** The address the relay files the sealed hello under. */
    fun rendezvous(code: String, na: Sodium): String =
        na.blake2b(code.toByteArray(Charsets.UTF_8), 16, personal("lina.pair.salt".replace("salt", "rid"))).hex()

    /** pair_key from the code alone; the salt is derived from the code as well. */
    fun key(code: String, na: Sodium): ByteArray {
        // Both sides derive the same salt from the code, so nothing but the code needs to be
        // shared.
        val salt = na.blake2b(code.toByteArray(Charsets.UTF_8), 16, personal("lina.pair.salt"))
        // This gives a 32-byte key from 2 passes and 64 MiB of memory. Both ends must use the same
        // numbers, or no box will open.
        return na.argon2id(
            32, code.toByteArray(Charsets.UTF_8), salt,
            2L,
            67_108_864L,
        )
    }

    fun seal(key: ByteArray, data: ByteArray, na: Sodium): ByteArray {
        // Each box gets a fresh 24-byte nonce, sent in front of it. [open] splits at the same
        // offset.
        val nonce = na.random(24)
        return nonce + na.secretboxSeal(data, nonce, key)
    }

    /** Back to plaintext, or throws [ProtocolException] when the box does not open. */
    fun open(key: ByteArray, data: ByteArray, na: Sodium): ByteArray {
        // Shorter than its nonce, the box cannot open either.
        if (data.size < 24) throw ProtocolException("не раскрывается: код не тот или посылка повреждена")
        val sealed = data.copyOfRange(24, data.size)
        val nonce = data.copyOfRange(0, 24)
        return na.secretboxOpen(sealed, nonce, key)
            ?: throw ProtocolException("не раскрывается: код не тот или посылка повреждена")
    }

    /**
     * Layout: 4-byte big-endian length of the bundle JSON, then the bundle
     * UTF-8, then the DEFLATE-compressed database; the whole is sealed in
     * boxes of at most [CHUNK] bytes each.
     */
    fun pack(key: ByteArray, bundle: JsonObject, database: ByteArray, na: Sodium): List<ByteArray> {
        val meta = bundle.toString().toByteArray(Charsets.UTF_8)
        val payload = intBytes(meta.size) + meta + deflate(database)
        // For example, a 450,000-byte payload seals as boxes of 204,800, 204,800 and 40,400 bytes.
        // The 4-byte length prefix means there is always at least one box.
        return (payload.indices step CHUNK).map { start ->
            val end = minOf(start + CHUNK, payload.size)
            seal(key, payload.copyOfRange(start, end), na)
        }
    }

    /**
     * Chunks must arrive in the order [pack] produced them. Any box that fails to open aborts the
     * whole transfer with ProtocolException.
     */
    fun unpack(key: ByteArray, chunks: List<ByteArray>, na: Sodium): Pair<JsonObject, ByteArray> {
        val whole = chunks.fold(ByteArrayOutputStream()) { out, chunk ->
            out.write(open(key, chunk, na))
            out
        }.toByteArray()
        val length = ((whole[0].toInt() and 0xff) shl 24) or
            ((whole[1].toInt() and 0xff) shl 16) or
            ((whole[2].toInt() and 0xff) shl 8) or
            (whole[3].toInt() and 0xff)
        val bundle = Json.parseToJsonElement(whole.copyOfRange(4, 4 + length).decodeToString()).jsonObject
        return bundle to inflate(whole.copyOfRange(4 + length, whole.size))
    }

    private fun intBytes(value: Int) = byteArrayOf(
        (value ushr 24).toByte(), (value ushr 16).toByte(),
        (value ushr 8).toByte(), value.toByte(),
    )

    private fun deflate(data: ByteArray): ByteArray {
        val deflater = Deflater(6)
        deflater.setInput(data); deflater.finish()
        val out = ByteArrayOutputStream()
        val buf = ByteArray(65536)
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf))
        deflater.end()
        return out.toByteArray()
    }

    /** The inverse of [deflate]. */
    private fun inflate(data: ByteArray): ByteArray {
        val inflater = Inflater()
        inflater.setInput(data)
        val out = ByteArrayOutputStream()
        val buf = ByteArray(65536)
        while (!inflater.finished()) {
            val count = inflater.inflate(buf)
            // Stop when nothing comes out and more input or a dictionary is wanted. Otherwise
            // truncated data would loop forever; a partial database is refused, not returned.
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                inflater.end(); throw ProtocolException("посылка оборвана: базы пришла только часть")
            }
            out.write(buf, 0, count)
        }
        inflater.end()
        return out.toByteArray()
    }
}
