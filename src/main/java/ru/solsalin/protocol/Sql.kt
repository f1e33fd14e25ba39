package ru.solsalin.protocol

/** Минимальный синхронный SQL-интерфейс к базе данных. */
interface Sql {
    /**
     * Runs a statement without reading rows; use rows() for results.
     */
    fun exec(sql: String, vararg args: Any?)

    /** строки результата: имя колонки → значение */
    fun rows(sql: String, vararg args: Any?): List<Map<String, Any?>>

    /** выполняет block в одной транзакции */
    fun <T> transaction(block: () -> T): T
}
