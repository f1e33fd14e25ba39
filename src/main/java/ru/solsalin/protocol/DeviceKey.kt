package ru.solsalin.protocol

/**
 * ключ подписи этого устройства. приватка держится у устройства.
 */
class DeviceKey(val seed: ByteArray, private val na: Sodium) {
    private val keys = na.signKeypair(seed)
    val dpub: String = B64.url(keys.first)

    /**
     * значение заголовка устройства для запроса
     * @param accountToken токен вида id.tag
     * @param method метод запроса
     * @param path путь запроса
     * @return dpub и подпись запроса через точку
     */
    fun header(accountToken: String, method: String, path: String): String {
        // A token without a dot throws IndexOutOfBoundsException. Anything after a second dot is
        // ignored.
        val (id, tag) = accountToken.split(".")
        // The lines are method, path, tag, id, in that order, for example "GET\n/p\nt\n7".
        val message = "$method\n$path\n$tag\n$id".toByteArray()
        val signature = na.sign(message, keys.second)
        return "$dpub.${B64.url(signature)}"
    }
}
