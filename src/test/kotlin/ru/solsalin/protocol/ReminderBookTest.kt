/*
 * Checks that a monthly reminder on the 31st keeps that day across a short month, using a clock
 * the test moves by hand.
 */
package ru.solsalin.protocol

import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class ReminderBookTest {
    @Test
    fun monthlyRepeatKeepsTheAnchorDay() {
        val file = File(Files.createTempDirectory("book").toFile(), "reminders.json")
        var now = LocalDateTime.of(2026, 1, 31, 9, 0)
        // The lambda reads the var now on each call, so assigning now moves the book's clock.
        val book = ReminderBook(file) { now }
        val r = book.save(null, "Оплата", "", LocalDateTime.of(2026, 1, 31, 10, 0), "monthly")
        assertEquals("2026-01-31T10:00", r.raw.str("следующее"))

        now = LocalDateTime.of(2026, 1, 31, 10, 0)
        assertEquals(listOf(r.id), book.fire().map { it.id })
        // February 2026 has no 31st, so the next firing falls on its last day, the 28th.
        assertEquals("2026-02-28T10:00", book.get(r.id)!!.raw.str("следующее"))

        now = LocalDateTime.of(2026, 2, 28, 10, 0)
        book.fire()
        // 31-е не сползает на 28-е, и книга читается обратно из файла.
        assertEquals("2026-03-31T10:00", ReminderBook(file) { now }.get(r.id)!!.raw.str("следующее"))
        // Firing again at the same moment returns nothing, since the next one is now in March.
        assertEquals(emptyList<Reminder>(), book.fire())
    }
}
