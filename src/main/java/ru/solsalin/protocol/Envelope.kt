package ru.solsalin.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Конверт: E2EE доставка 1:1. Отправитель знает ключ box получателя, эфемерно генерит scalar, считает общий секрет, подписывает конверт своим ключом.
 * Получатель проверяет подпись отправителя и вскрывает.
 */
object Envelope {
    val json = Json { ignoreUnknownKeys = true }

    /**
     * A 32-byte secretbox key that mixes epk and the recipient key into the shared secret, with
     * "lina.msg.v1" as personalization.
     */
    private fun key(sodium: Sodium, epk: ByteArray, recipient: ByteArray, shared: ByteArray): ByteArray =
        sodium.blake2b(epk + recipient + shared, 32, personal("lina.msg.v1"))

    /**
     * @param recipientBoxPub x25519 ключ получателя
     * @param payload уже собранный JSON-объект сообщения
     * @return конверт v1 как JSON-строка
     */
    fun seal(me: Identity, recipientBoxPub: String, payload: JsonObject, na: Sodium): String {
        val recipientBox = B64.fromUrl(recipientBoxPub)
        // A fresh ephemeral scalar per message, so no two messages share a key.
        val epkSecret = na.random(32)
        val epk = na.scalarMultBase(epkSecret)
        val shared = na.scalarMult(epkSecret, recipientBox)
        val plain = json.encodeToString(JsonObject.serializer(), payload).toByteArray()
        // A random 24-byte nonce for every message.
        val nonce = na.random(24)
        val ct = na.secretboxSeal(plain, nonce, key(na, epk, recipientBox, shared))
        // The signature covers epk, nonce and ct in this order. open checks exactly these bytes.
        val signature = me.sign(epk + nonce + ct)
        return buildJsonObject {
            put("v", JsonPrimitive(1))
            put("from", JsonPrimitive(me.pub))
            put("epk", JsonPrimitive(B64.url(epk)))
            put("n", JsonPrimitive(B64.url(nonce)))
            put("ct", JsonPrimitive(B64.url(ct)))
            put("sig", JsonPrimitive(B64.url(signature)))
        }.toString()
    }

    /**
     * @param expectedSender отправитель, которого назвал реле; если имя в конверте с ним не сошлось — мимо. null — не сверяем
     * @return содержимое сообщения с добавленным полем `_sender`
     * @throws ProtocolException чужой получатель, подделка, протухшее, битый конверт.
     */
    @Throws(ProtocolException::class)
    fun open(me: Identity, raw: String, expectedSender: String?, na: Sodium, now: Long = System.currentTimeMillis() / 1000): JsonObject {
        val env = try {
            json.parseToJsonElement(raw).jsonObject
        } catch (e: Exception) {
            throw ProtocolException("конверт не разбирается")
        }
        // A missing or non-integer v is rejected too.
        if (env["v"]?.jsonPrimitive?.intOrNull != VERSION) throw ProtocolException("не та версия конверта")
        val sender = env.str("from")
        val (epk, nonce, ct, signature) = try {
            listOf("epk", "n", "ct", "sig").map { B64.fromUrl(env.str(it)) }
        } catch (e: IllegalArgumentException) {
            throw ProtocolException("в конверте испорчены поля")
        }

        if (sender.isEmpty()) throw ProtocolException("в конверте нет отправителя")
        if (expectedSender != null && sender != expectedSender) throw ProtocolException("отправитель в конверте не тот, что назвал реле")
        // The sender's key is read like the other fields: broken Base64 is a broken envelope.
        val senderKey = try { B64.fromUrl(sender) } catch (e: IllegalArgumentException) {
            throw ProtocolException("в конверте испорчены поля")
        }
        // The signature is checked before any decryption.
        if (!na.verify(signature, epk + nonce + ct, senderKey)) {
            throw ProtocolException("подпись отправителя не сходится")
        }

        val shared = me.sharedSecret(epk)
        // The key uses our own box key, so an envelope sealed for someone else gives a different
        // key and a null open.
        val plain = na.secretboxOpen(ct, nonce, key(na, epk, me.boxPublic, shared))
            ?: throw ProtocolException("не расшифровывается: письмо адресовано не нам")

        val envelope = try {
            json.parseToJsonElement(plain.decodeToString()).jsonObject
        } catch (e: Exception) {
            throw ProtocolException("содержимое не разбирается")
        }
        // ts is optional. Without it there is no age check. Ages are in seconds.
        val ts = envelope["ts"]?.jsonPrimitive?.doubleOrNull
        if (ts != null) {
            val age = now - ts
            // MAX_AGE is 8 × 86400 = 691200 s.
            if (age > MAX_AGE) throw ProtocolException("письмо старше 8 дней")
            // At most 300 s ahead of now is accepted.
            if (age < -MAX_FUTURE) throw ProtocolException("письмо датировано будущим")
        }
        // _sender goes on last, so it overrides any _sender in the plaintext.
        return JsonObject(envelope + ("_sender" to JsonPrimitive(sender)))
    }

    /** 8 дней. */
    const val MAX_AGE = 691200L

    /**
     * 5 минут на разъезд часов, дальше дата подозрительна
     */
    private const val MAX_FUTURE = 300L

    /**
     * версия конверта. не путать с версией протокола
     */
    private const val VERSION = 1
}

/** Достаёт строковое поле из JSON-объекта с дефолтом. */
fun JsonObject.str(key: String, default: String = ""): String =
    (this[key] as? JsonPrimitive)?.contentOrNull ?: default
