package ru.solsalin.protocol

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Повторы задач: точное следующее срабатывание. Времена в локальной зоне.
 */
object Repeats {

    val NAMES = linkedMapOf(
        "once" to "Один раз",
        "daily" to "Каждый день",
        "every2d" to "День через день",
        "weekly" to "Каждую неделю",
        "biweekly" to "Раз в две недели",
        "monthly" to "Каждый месяц",
        "yearly" to "Каждый год",
    )

    private val DAYS = mapOf("daily" to 1L, "every2d" to 2L, "weekly" to 7L, "biweekly" to 14L)

    private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

    fun parse(s: String?): LocalDateTime? = try {
        if (s.isNullOrBlank()) null
        else {
            // Only the first 19 characters are parsed, so anything after the seconds, such as
            // fractions or an offset, is dropped.
            val t = s.take(19)
            // строка без секунд (yyyy-MM-ddTHH:mm) дополняется «:00»
            LocalDateTime.parse(if (t.length == 16) "$t:00" else t)
        }
    } catch (_: Exception) {
        // Any malformed or out-of-range string yields null instead of throwing.
        null
    }

    fun format(t: LocalDateTime): String = t.format(FORMAT)   // → yyyy-MM-ddTHH:mm

    /** Прибавить месяцы к якорю ТОЧНО: даты 31‑го января не наслаиваются (31→28→28). */
    private fun addMonths(anchor: LocalDateTime, n: Long): LocalDateTime {
        val ym = java.time.YearMonth.from(anchor).plusMonths(n)
        return anchor.withDayOfMonth(1).withYear(ym.year).withMonth(ym.monthValue)
            .withDayOfMonth(minOf(anchor.dayOfMonth, ym.lengthOfMonth()))
    }

    /** Прибавить годы к якорю ТОЧНО: 29 февраля в невисокосный год → 28 февраля (а не 1 марта). */
    private fun addYears(anchor: LocalDateTime, n: Long): LocalDateTime {
        val ym = java.time.YearMonth.of(anchor.year + n.toInt(), anchor.monthValue)
        return anchor.withDayOfMonth(1).withYear(ym.year)
            .withDayOfMonth(minOf(anchor.dayOfMonth, ym.lengthOfMonth()))
    }

    /** Точное следующее срабатывание строго после [after]. */
    fun nextAfter(anchor: LocalDateTime, repeat: String, after: LocalDateTime): LocalDateTime? {
        // A future anchor is returned as is, even for "once" or an unknown repeat.
        if (anchor.isAfter(after)) return anchor
        val days = DAYS[repeat]
        if (days != null) {
            val step = 86400L * days
            // Days are counted as fixed 86400-second steps. For example, a daily anchor at Jan 1
            // 09:00 with after at Jan 3 09:00 gives 172800/86400 + 1 = 3, so the result is Jan 4
            // 09:00. The +1 keeps the result strictly after.
            val k = java.time.Duration.between(anchor, after).seconds / step + 1
            return anchor.plusDays(days * k)
        }
        // месяц/год — прибавляем ТОЧНО от якоря, а не по (k-1) месяцам: иначе 31-е число
        // сползает (31→28→28) вместо 31→28→31.
        val addN: (Long) -> LocalDateTime = when (repeat) {
            "monthly" -> { k -> addMonths(anchor, k) }
            "yearly" -> { k -> addYears(anchor, k) }
            else -> return null
        }
        // стартуем от оценки по разнице периодов (1 шаг назад) — и идём вперёд этими же
        // абсолютными шагами, чтобы серия не ломалась.
        var k = if (repeat == "monthly")
            // The estimate starts one step early and is never below zero. For example, an anchor
            // of Jan 31 with after at Mar 15 gives k=1, which is Feb 28 and not after. Then k=2
            // gives Mar 31.
            maxOf(0L, (after.year - anchor.year) * 12L + (after.monthValue - anchor.monthValue) - 1)
        else maxOf(0L, (after.year - anchor.year - 1).toLong())
        var next = addN(k)
        // Each candidate is computed from the anchor, never from the previous candidate.
        while (!next.isAfter(after)) { k++; next = addN(k) }
        return next
    }
}
