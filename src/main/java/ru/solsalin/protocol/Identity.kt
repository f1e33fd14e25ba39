package ru.solsalin.protocol

import java.security.NoSuchAlgorithmException

/**
 * Личность Lina. Из 16-байтного корня детерминированно выводятся:
 *   • signing-ключ  Ed25519 — подписи, в том числе токенов;
 *   • box-ключ      X25519  — общий ключ с собеседником.
 *
 * Один и тот же корень всегда даёт тот же lina_id.
 */
class Identity(
    val entropy: ByteArray,
    private val na: Sodium,
) {
    init {
        // The root must be exactly 16 bytes; other sizes fail before any key is derived.
        if (entropy.size != 16) throw ProtocolException("корень аккаунта должен быть 16 байт")
    }

    val seed: ByteArray = na.blake2b(entropy, 32, personal("lina.identity.seed.v1"))

    private val publicKey: ByteArray
    private val secretKey: ByteArray
    private val boxSecret: ByteArray
    val boxPublic: ByteArray

    init {
        // The Ed25519 seed is a separate personalized hash of seed, so the two never coincide.
        val (pub, sec) = na.signKeypair(na.blake2b(seed, 32, personal("lina.identity.ed25519.v1")))
        publicKey = pub
        secretKey = sec
        // The box key is converted from the Ed25519 secret, so boxPubOf can derive a peer's box
        // key from their public key.
        boxSecret = na.edToCurveSecret(sec)
        boxPublic = na.scalarMultBase(boxSecret)
    }

    val pub: String get() = B64.url(publicKey)
    val boxPub: String get() = B64.url(boxPublic)
    val linaId: String get() = "lina:" + pub

    /** Фраза для резервной копии. */
    val phrase: String get() = Mnemonic.toPhrase(entropy)

    fun sign(message: ByteArray): ByteArray = na.sign(message, secretKey)

    /** Общий ключ с собеседником (Diffie-Hellman). */
    internal fun sharedSecret(otherPublic: ByteArray): ByteArray = na.scalarMult(boxSecret, otherPublic)

    /** Аутентификационный токен для обращения к серверу. */
    fun token(method: String, path: String, ts: Long = System.currentTimeMillis() / 1000): String {
        // Newline-separated fields; ts is in seconds and is also carried in the token as
        // pub.ts.signature.
        val msg = "$method\n$path\n$ts"
        val sig = sign(msg.toByteArray(Charsets.UTF_8))
        return "$pub.$ts.${B64.url(sig)}"
    }

    /**
     * Safety-number для сверки с собеседником.
     * Симметричен: оба получают одну строку, т.к. ключи сортируются.
     */
    fun safetyNumber(other: String): String {
        val joined = listOf(pub, other).sorted().joinToString("")
        val digest = na.blake2b(joined.toByteArray(Charsets.UTF_8), 15, personal("lina.safety"))
        // Each of 15 bytes becomes three digits (7 gives 007): 45 digits in nine groups of five.
        val digits = digest.joinToString("") { (it.toInt() and 0xFF).toString().padStart(3, '0') }
        return digits.chunked(5).joinToString(" ")
    }

    companion object {
        /** Сгенерировать новый аккаунт со случайным корнем. */
        fun generate(na: Sodium): Identity = Identity(na.random(16), na)

        /** Восстановить из фразы восстановления. */
        @Throws(NoSuchAlgorithmException::class, ProtocolException::class)
        fun fromPhrase(phrase: String, na: Sodium): Identity = Identity(Mnemonic.toEntropy(phrase), na)

        /** X25519-публичный ключ из известного Ed25519-ключа собеседника. */
        fun boxPubOf(pub: String, na: Sodium): String = try {
            B64.url(na.edToCurvePublic(B64.fromUrl(pub)))
        } catch (e: Exception) {
            // Any decoding or conversion failure is reported as ProtocolException.
            throw ProtocolException("негодный открытый ключ: ${e.message}")
        }
    }
}
