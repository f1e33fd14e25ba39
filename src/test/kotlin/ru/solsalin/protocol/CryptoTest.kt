/*
 * Checks the phrase encoding and the sealed envelope against a real sodium binding. Sixteen random
 * bytes round-trip through Mnemonic as twelve words, also from an uppercased phrase, and a wrong
 * checksum or a short phrase gives a ProtocolException. A JSON payload sealed from alice to bob's
 * box key opens only for bob. It opens only while its ciphertext and its from field are unchanged.
 */
package ru.solsalin.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.solsalin.messenger.AndroidSodium

class CryptoTest {
    private val na = AndroidSodium()

    @Test
    fun phraseCarriesTheEntropyAndItsChecksum() {
        val entropy = na.random(16)
        val phrase = Mnemonic.toPhrase(entropy)
        val words = phrase.split(" ")
        assertEquals(12, words.size)
        assertArrayEquals(entropy, Mnemonic.toEntropy(phrase.uppercase()))
        // The last word's low 4 bits are the checksum: flipping one keeps the entropy, breaks the sum.
        val other = Mnemonic.words[Mnemonic.words.indexOf(words.last()) xor 1]
        assertThrows(ProtocolException::class.java) { Mnemonic.toEntropy((words.dropLast(1) + other).joinToString(" ")) }
        // Eleven words are too few to hold the entropy and its sum, so the shortened phrase must
        // be refused rather than decoded.
        assertThrows(ProtocolException::class.java) { Mnemonic.toEntropy(words.drop(1).joinToString(" ")) }
    }

    @Test
    fun envelopeOpensOnlyForItsRecipientAndUntouched() {
        val alice = Identity.generate(na)
        val bob = Identity.generate(na)
        val payload = buildJsonObject { put("type", "text"); put("body", "привет") }
        val sealed = Envelope.seal(alice, bob.boxPub, payload, na)

        val opened = Envelope.open(bob, sealed, alice.pub, na)
        assertEquals("привет", opened.str("body"))
        // open adds _sender to the payload, holding the sender's pub key.
        assertEquals(alice.pub, opened.str("_sender"))

        // A third identity, with no expected sender given, cannot open a letter sealed for bob's
        // box key.
        assertThrows(ProtocolException::class.java) { Envelope.open(Identity.generate(na), sealed, null, na) }
        val env = Envelope.json.parseToJsonElement(sealed).jsonObject
        // also edits the decoded copy in place: flipping the lowest bit of the first ciphertext
        // byte must make authentication fail.
        val ct = B64.fromUrl(env.str("ct")).also { it[0] = (it[0].toInt() xor 1).toByte() }
        val tampered = JsonObject(env + ("ct" to JsonPrimitive(B64.url(ct)))).toString()
        assertThrows(ProtocolException::class.java) { Envelope.open(bob, tampered, null, na) }
        val noSender = JsonObject(env + ("from" to JsonPrimitive("Боря"))).toString()
        assertThrows(ProtocolException::class.java) { Envelope.open(bob, noSender, null, na) }
    }
}
