/*
 * Converts 16 bytes of entropy to a 12-word phrase and back, using a 2048-word list read lazily
 * from a classpath resource. The entropy bits plus the leading SHA-256 bits make 132 bits, which
 * are cut into 11-bit word indices. Decoding reverses this and rejects a phrase whose checksum
 * bits disagree.
 */
package ru.solsalin.protocol

import java.security.MessageDigest
import java.text.Normalizer

/** Фраза восстановления — 12 слов из 2048. */
object Mnemonic {

    /**
     * Loading throws ProtocolException if the resource is missing or holds anything other than
     * 2048 whitespace-separated words, because each word must encode exactly 11 bits.
     */
    val words: List<String> by lazy {
        val stream = Mnemonic::class.java.getResourceAsStream("/wordlist_en.txt")
            ?: throw ProtocolException("словарь не найден")
        stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .also { if (it.size != 2048) throw ProtocolException("в словаре ${it.size} слов вместо 2048") }
    }

    private val index: Map<String, Int> by lazy { words.withIndex().associate { it.value to it.index } }

    private fun ByteArray.toBits(): String = joinToString("") {
        (it.toInt() and 0xFF).toString(2).padStart(8, '0')
    }

    private fun checksum(entropy: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(entropy)
        // For 16 bytes this is 128 / 32 = 4 checksum bits.
        val n = entropy.size * 8 / 32
        return digest.toBits().take(n)
    }

    fun toPhrase(entropy: ByteArray): String {
        if (entropy.size != 16) throw ProtocolException("нужно 16 байт, а не ${entropy.size}")
        val bits = entropy.toBits() + checksum(entropy)
        // The 132 bits give 12 chunks of 11 bits, each an index from 0 to 2047.
        return bits.chunked(11).joinToString(" ") { words[it.toInt(2)] }
    }

    fun toEntropy(phrase: String): ByteArray {
        // NFKD and lowercasing let typed input match the list's words regardless of case.
        val norm = Normalizer.normalize(phrase, Normalizer.Form.NFKD).lowercase()
        val list = norm.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (list.size != 12) throw ProtocolException("в фразе ${list.size} слов, ожидается 12")
        val unknown = list.filter { it !in index }
        if (unknown.isNotEmpty()) throw ProtocolException("нет в словаре: ${unknown.take(3).joinToString(", ")}")
        val bits = list.joinToString("") { index.getValue(it).toString(2).padStart(11, '0') }
        val entropy = bits.take(128).chunked(8).map { it.toInt(2).toByte() }.toByteArray()
        // The bits after 128 are the 4 checksum bits. Recomputing them from the decoded bytes
        // rejects a mistyped word that is still in the list, unless the bits happen to coincide.
        if (checksum(entropy) != bits.drop(128))
            throw ProtocolException("контрольная сумма не сходится — где-то опечатка в слове")
        return entropy
    }

    /** Подсказчик при вводе: первые [limit] слов из словаря, начинающиеся с [prefix]. */
    fun suggest(prefix: String, limit: Int = 8): List<String> {
        val p = prefix.trim().lowercase()
        if (p.isEmpty()) return emptyList()
        return words.filter { it.startsWith(p) }.take(limit)
    }
}
