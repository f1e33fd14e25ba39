package ru.solsalin.protocol

/** Хранилище: контакты, сообщения, исходящая очередь и настройки. */
interface Storage {
    // контакты
    fun saveFriend(friend: Friend)
    /**
     * null for an unknown key; Signals treats that as not accepted.
     */
    fun friend(pubkey: String): Friend?
    fun friends(): List<Friend>
    fun deleteFriend(pubkey: String)

    // сообщения
    fun addMessage(m: Message): Boolean
    /**
     * Returns at most limit messages, 200 by default.
     */
    fun history(peer: String, limit: Int = 200): List<Message>
    fun unreadCounts(): Map<String, Int>
    fun markRead(peer: String): List<String>
    fun clearHistory(peer: String)

    // исходящая очередь
    fun enqueue(o: Outgoing)
    fun setState(id: String, state: String)
    /** исходящие, которым пора на отправку (не более limit) */
    fun dueOutbox(now: Double, limit: Int = 50): List<Outgoing>
    /**
     * nextTryAt uses the same scale as the now passed to dueOutbox.
     */
    fun outboxRetry(id: String, nextTryAt: Double)
    fun outboxDone(id: String)

    // настройки
    fun setting(key: String, fallback: String = ""): String
    fun setSetting(key: String, value: String)

    /**
     * profileVersion may be null.
     */
    fun setPresence(pubkey: String, online: Boolean, profileVersion: Int?)
}
