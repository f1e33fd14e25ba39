// Stand-in for LiveKit's end-to-end key provider (io.livekit.android.e2ee): keeps the shared key
// the app sets; with no media nothing is encrypted.
package io.livekit.android.e2ee

interface KeyProvider {
    fun setSharedKey(key: String, keyIndex: Int?): Boolean
}

/** The real client's constructor form; the ratchet and key ring settings are only kept. */
class BaseKeyProvider(
    val ratchetSalt: String = "",
    val uncryptedMagicBytes: String = "",
    val ratchetWindowSize: Int = 0,
    var enableSharedKey: Boolean = true,
    val failureTolerance: Int = -1,
    val keyRingSize: Int = 16,
    val discardFrameWhenCryptorNotReady: Boolean = false,
) : KeyProvider {
    var sharedKey: String? = null
        private set

    override fun setSharedKey(key: String, keyIndex: Int?): Boolean {
        if (key.isEmpty()) return false
        sharedKey = key
        return true
    }
}
