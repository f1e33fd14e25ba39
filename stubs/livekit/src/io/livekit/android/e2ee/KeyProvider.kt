// Stand-in for LiveKit's end-to-end key provider (io.livekit.android.e2ee): keeps the shared key
// the app sets; with no media nothing is encrypted.
package io.livekit.android.e2ee

interface KeyProvider {
    fun setSharedKey(key: String, keyIndex: Int?): Boolean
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
