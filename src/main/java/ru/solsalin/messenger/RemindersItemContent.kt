/*
 * Adds one lazy-list row per (time, reminder) pair.
 */
package ru.solsalin.messenger

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

import java.time.LocalDateTime

import ru.solsalin.protocol.Reminder

/** Rows of the reminders list; tapping a row opens that reminder for editing */
internal fun LazyListScope.reminderRows(
    list: List<Pair<LocalDateTime, Reminder>>,
    editing: MutableState<Reminder?>,
) {
  // items gets no key here, so rows follow list position rather than reminder id.
  items(list) { (t, r) ->
    ReminderRow(t, r) { editing.value = r }
  }
}
