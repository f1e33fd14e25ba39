/*
 * Declares the cryptographic operations the protocol calls through one interface, all on raw byte
 * arrays; only secretboxOpen signals failure with a null result, while verify answers with a
 * Boolean.
 */
package ru.solsalin.protocol

interface Sodium {
    fun signKeypair(seed: ByteArray): Pair<ByteArray, ByteArray>
    fun sign(message: ByteArray, secretKey: ByteArray): ByteArray
    fun verify(signature: ByteArray, message: ByteArray, publicKey: ByteArray): Boolean

    /** ed25519 → curve25519 */
    fun edToCurveSecret(secretKey: ByteArray): ByteArray
    fun edToCurvePublic(publicKey: ByteArray): ByteArray
    fun scalarMultBase(secret: ByteArray): ByteArray
    /**
     * Takes a secret scalar and a point, the same argument order as scalarMultBase plus the point.
     */
    fun scalarMult(secret: ByteArray, point: ByteArray): ByteArray

    fun secretboxSeal(plain: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray
    /** null when the box does not open (wrong key or tampered). */
    fun secretboxOpen(sealed: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray?

    fun blake2b(data: ByteArray, length: Int, personal: ByteArray): ByteArray
    fun random(n: Int): ByteArray

    /**
     * length is the output size in bytes; ops and mem are passed through as Long.
     */
    fun argon2id(length: Int, password: ByteArray, salt: ByteArray, ops: Long, mem: Long): ByteArray
}
