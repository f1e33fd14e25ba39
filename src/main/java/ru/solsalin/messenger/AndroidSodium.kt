package ru.solsalin.messenger

import com.goterl.lazysodium.SodiumJava
import com.goterl.lazysodium.interfaces.PwHash
import com.sun.jna.NativeLong
import ru.solsalin.protocol.ProtocolException
import ru.solsalin.protocol.Sodium

/** Sodium на libsodium через lazysodium-java (библиотека едет внутри пакета). */
class AndroidSodium : Sodium {
    private val na = SodiumJava()

    private fun check(ok: Int, what: String) {
        if (ok != 0) throw ProtocolException("libsodium: $what не удалось")
    }

    override fun signKeypair(seed: ByteArray): Pair<ByteArray, ByteArray> {
        val pub = ByteArray(32)
        val sec = ByteArray(64)
        check(na.crypto_sign_seed_keypair(pub, sec, seed), "ключ подписи")
        return pub to sec
    }

    override fun sign(message: ByteArray, secretKey: ByteArray): ByteArray {
        val sig = ByteArray(64)
        check(na.crypto_sign_detached(sig, null, message, message.size.toLong(), secretKey), "подпись")
        return sig
    }

    override fun verify(signature: ByteArray, message: ByteArray, publicKey: ByteArray): Boolean =
        signature.size == 64 && publicKey.size == 32 &&
            na.crypto_sign_verify_detached(signature, message, message.size.toLong(), publicKey) == 0

    override fun edToCurveSecret(secretKey: ByteArray): ByteArray {
        val out = ByteArray(32)
        check(na.crypto_sign_ed25519_sk_to_curve25519(out, secretKey), "ключ box")
        return out
    }

    override fun edToCurvePublic(publicKey: ByteArray): ByteArray {
        // libsodium читает ровно 32 байта: ключ другой длины прочёлся бы не тот или за концом массива.
        if (publicKey.size != 32) throw ProtocolException("ключ в ${publicKey.size} байт, нужно 32")
        val out = ByteArray(32)
        check(na.crypto_sign_ed25519_pk_to_curve25519(out, publicKey), "открытый ключ box")
        return out
    }

    override fun scalarMultBase(secret: ByteArray): ByteArray {
        val out = ByteArray(32)
        check(na.crypto_scalarmult_base(out, secret), "scalarmult_base")
        return out
    }

    override fun scalarMult(secret: ByteArray, point: ByteArray): ByteArray {
        val out = ByteArray(32)
        check(na.crypto_scalarmult(out, secret, point), "scalarmult")
        return out
    }

    override fun secretboxSeal(plain: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray {
        val out = ByteArray(plain.size + 16)
        check(na.crypto_secretbox_easy(out, plain, plain.size.toLong(), nonce, key), "secretbox")
        return out
    }

    override fun secretboxOpen(sealed: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray? {
        if (sealed.size < 16) return null
        val out = ByteArray(sealed.size - 16)
        return if (na.crypto_secretbox_open_easy(out, sealed, sealed.size.toLong(), nonce, key) == 0) out else null
    }

    override fun blake2b(data: ByteArray, length: Int, personal: ByteArray): ByteArray {
        val out = ByteArray(length)
        check(na.crypto_generichash_blake2b_salt_personal(out, length, data, data.size.toLong(), null, 0, ByteArray(16), personal), "blake2b")
        return out
    }

    override fun random(n: Int): ByteArray = ByteArray(n).also { na.randombytes_buf(it, n) }

    override fun argon2id(length: Int, password: ByteArray, salt: ByteArray, ops: Long, mem: Long): ByteArray {
        val out = ByteArray(length)
        check(na.crypto_pwhash(out, length.toLong(), password, password.size.toLong(), salt, ops, NativeLong(mem), PwHash.Alg.PWHASH_ALG_ARGON2ID13.value), "argon2id")
        return out
    }
}
