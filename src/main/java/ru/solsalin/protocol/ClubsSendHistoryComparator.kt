package ru.solsalin.protocol

// сортировка пар по времени сообщения
class ClubsSendHistoryComparator<T> : Comparator<T> {
    /**
     * Orders by Message.ts ascending. Any other element shape throws ClassCastException.
     */
    override fun compare(t: T, t1: T): Int =
        compareValues(((t as Pair<*, *>).second as Message).ts, ((t1 as Pair<*, *>).second as Message).ts)
}
