// Stand-in for LiveKit's end-to-end encryption options (io.livekit.android.e2ee): keeps the shared
// key the app sets; with no media nothing is encrypted.
package io.livekit.android.e2ee

interface KeyProvider {
    fun setSharedKey(key: String, keyIndex: Int? = 0): Boolean
}

class BaseKeyProvider : KeyProvider {
    var sharedKey: String? = null
        private set

    override fun setSharedKey(key: String, keyIndex: Int?): Boolean {
        if (key.isEmpty()) return false
        sharedKey = key
        return true
    }
}

class E2EEOptions(val keyProvider: KeyProvider = BaseKeyProvider())

enum class E2EEState { NEW, OK, KEY_RATCHETED, MISSING_KEY, ENCRYPTION_FAILED, DECRYPTION_FAILED, INTERNAL_ERROR }
