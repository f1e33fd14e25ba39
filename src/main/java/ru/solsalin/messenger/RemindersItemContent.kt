/*
 * Adds one lazy-list row per (time, reminder) pair.
 * Around it, the reminders tab: the upcoming list and the editor that a row or "new" opens.
 */
package ru.solsalin.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import ru.solsalin.protocol.Reminder
import ru.solsalin.protocol.Repeats

/** Сколько минут до звонка считается «скоро»: метка вкладки и «через N мин» в строке. */
private const val SOON_MIN = 60L

/** Метка на вкладке: ближайшее напоминание зазвонит меньше чем через час (или уже звенит). */
fun reminderSoon(): Boolean {
  val next = Reminders.book?.nearest() ?: return false
  return next.isBefore(LocalDateTime.now().plusMinutes(SOON_MIN))
}

/**
 * Upcoming (time, reminder) pairs for the next week, sorted by time. A repeating reminder gives
 * one pair per occurrence; the first pair is always its next time, even past the week.
 */
private fun upcoming(now: LocalDateTime): List<Pair<LocalDateTime, Reminder>> {
  val to = now.plusDays(7)
  return Reminders.book?.all().orEmpty().filter { it.enabled && !it.done }.flatMap { r ->
    val first = r.next ?: return@flatMap emptyList()
    (listOf(first) + r.occurrences(first.plusMinutes(1), to)).map { it to r }
  }.sortedBy { it.first }
}

/** Вкладка «Напоминания»: ближайшие на неделю вперёд и редактор. */
@Composable
fun RemindersScreen() {
  val editing = remember { mutableStateOf<Reminder?>(null) }
  var creating by remember { mutableStateOf(false) }
  // Reading version reloads the list after every change, local or from another device.
  val list = remember(Reminders.version) { upcoming(LocalDateTime.now()) }

  Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 20.dp)) {
    Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        LinaTitle("Lina")
        Text("Напоминания", style = MaterialTheme.typography.titleLarge)
      }
      LinaButton("Новое", { creating = true })
    }
    if (list.isEmpty()) {
      Text("Пока ничего не запланировано. Напоминание звенит как будильник, даже на заблокированном телефоне.",
          color = LinaColors.textFaint, fontSize = 14.sp)
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) { reminderRows(list, editing) }
  }

  val open = editing.value
  if (creating || open != null) {
    ReminderEditor(open) { creating = false; editing.value = null }
  }
}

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

/** Одна строка: имя, повтор и заметка, справа время и день. */
@Composable
fun ReminderRow(t: LocalDateTime, r: Reminder, onClick: () -> Unit) {
  Row(
      Modifier.fillMaxWidth().glass().clickable(onClick = onClick).padding(14.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Icon(LinaIcons.alarm, null, Modifier.size(22.dp), tint = LinaColors.peach)
    Column(Modifier.weight(1f)) {
      Text(r.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
      val sub = listOf(Repeats.NAMES[r.repeat] ?: "", r.note).filter { it.isNotEmpty() }.joinToString(" · ")
      Text(sub, color = LinaColors.textDim, fontSize = 13.sp, maxLines = 1)
    }
    Column(horizontalAlignment = Alignment.End) {
      Text(Reminders.hm(t), fontFamily = Montserrat, fontWeight = FontWeight(700), fontSize = 18.sp)
      Text(day(t), color = LinaColors.textFaint, fontSize = 12.sp)
    }
  }
}

/** «через 25 мин» в пределах часа, иначе «сегодня», «завтра» или дата. */
private fun day(t: LocalDateTime): String {
  val now = LocalDateTime.now()
  if (!t.isBefore(now) && t.isBefore(now.plusMinutes(SOON_MIN))) {
    return "через ${java.time.Duration.between(now, t).toMinutes() + 1} мин"
  }
  val today = LocalDate.now()
  return when (t.toLocalDate()) {
    today -> "сегодня"
    today.plusDays(1) -> "завтра"
    else -> t.format(DAY)
  }
}

private val DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy")
private val TIME = DateTimeFormatter.ofPattern("H:mm")

/** Новое (r == null) или правка: имя, заметка, дата, время, повтор; сохранить или удалить. */
@Composable
private fun ReminderEditor(r: Reminder?, close: () -> Unit) {
  val start = r?.anchor ?: LocalDateTime.now().plusHours(1).withMinute(0).withSecond(0).withNano(0)
  var name by remember { mutableStateOf(r?.name ?: "") }
  var note by remember { mutableStateOf(r?.note ?: "") }
  var date by remember { mutableStateOf(start.format(DAY)) }
  var time by remember { mutableStateOf(start.format(TIME)) }
  var repeat by remember { mutableStateOf(r?.repeat ?: "once") }
  var error by remember { mutableStateOf("") }

  AlertDialog(
      onDismissRequest = close,
      title = { Text(if (r == null) "Новое напоминание" else "Напоминание") },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          GlassField(name, { name = it }, "Что напомнить", Modifier.fillMaxWidth())
          GlassField(note, { note = it }, "Заметка", Modifier.fillMaxWidth(), singleLine = false, maxLines = 4)
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlassField(date, { date = it }, "дд.мм.гггг", Modifier.weight(1.4f))
            GlassField(time, { time = it }, "чч:мм", Modifier.weight(1f))
          }
          // Each tap moves to the next repeat rule that Repeats knows.
          val keys = Repeats.NAMES.keys.toList()
          GhostButton(Repeats.NAMES[repeat] ?: "Один раз",
              { repeat = keys[(keys.indexOf(repeat) + 1) % keys.size] }, Modifier.fillMaxWidth())
          if (error.isNotEmpty()) Text(error, color = LinaColors.warn, fontSize = 13.sp)
        }
      },
      confirmButton = {
        TextButton({
          val at = try {
            LocalDateTime.of(LocalDate.parse(date.trim(), DAY), LocalTime.parse(time.trim(), TIME))
          } catch (_: Exception) { null }
          if (at == null) error = "Не понял дату или время: нужно как 31.12.2026 и 7:05"
          else {
            Lina.instance.background { Reminders.save(r?.id, name, note, at, repeat) }
            close()
          }
        }) { Text("Сохранить") }
      },
      dismissButton = {
        Row {
          if (r != null) {
            TextButton({ Lina.instance.background { Reminders.delete(r.id) }; close() }) {
              Text("Удалить", color = LinaColors.danger)
            }
          }
          TextButton(close) { Text("Отмена") }
        }
      },
  )
}
