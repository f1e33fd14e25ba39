package ru.solsalin.protocol

import java.util.Base64

object B64 {
    // url-безопасный без паддинга для pub, dpub, epk, n, ct, sig
    fun url(bytes: ByteArray): String = urlEnc.encodeToString(bytes)
    /**
     * Trailing '=' is stripped first, so padded input also decodes.
     */
    fun fromUrl(text: String): ByteArray = urlDec.decode(text.trimEnd('='))

    fun std(bytes: ByteArray): String = stdEnc.encodeToString(bytes)  // стандартный с паддингом
    /**
     * Invalid input throws IllegalArgumentException.
     */
    fun fromStd(text: String): ByteArray = stdDec.decode(text)

    private val urlEnc = Base64.getUrlEncoder().withoutPadding()
    private val urlDec = Base64.getUrlDecoder()
    private val stdEnc = Base64.getEncoder()
    private val stdDec = Base64.getDecoder()
}
