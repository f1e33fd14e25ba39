package ru.solsalin.protocol

// сортировка записей по строковому ключу
class ClubsFingerprintLambda6Comparator<T> : Comparator<T> {
    /**
     * Unchecked casts: anything but entries with String keys throws ClassCastException.
     */
    override fun compare(t: T, t1: T): Int =
        compareValues((t as Map.Entry<*, *>).key as String, (t1 as Map.Entry<*, *>).key as String)
}
