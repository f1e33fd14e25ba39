/*
 * Keeps the signed-in identity's reminder book, spreads each edit to the owner's other devices,
 * and drives the single system alarm that rings due reminders. Local edits and copies from other
 * devices both end in settle, which re-arms the alarm for the nearest reminder and bumps version
 * for the UI. The alarm broadcasts ACTION_FIRE to ReminderReceiver. onFire then rings each due
 * reminder as an insistent notification with a full-screen alarm screen. That notification's
 * buttons return through onAction, and stopRinging cancels it and reports the id on closed.
 */
package ru.solsalin.messenger

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.compose.runtime.mutableIntStateOf

import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

import ru.solsalin.protocol.Reminder
import ru.solsalin.protocol.ReminderBook

/**
 * Reminders of the signed-in identity. Every change is shared with the
 * owner's other devices, and a due reminder rings on this device like an
 * alarm clock, with a full-screen alarm shown over the lock screen.
 */
object Reminders {
  private val app get() = Lina.instance
  private const val CHANNEL = "reminders"
  private const val ACTION_FIRE = "ru.solsalin.reminder.FIRE"
  private const val ACTION_DONE = "ru.solsalin.reminder.DONE"
  private const val ACTION_SNOOZE = "ru.solsalin.reminder.SNOOZE"

  /**
   * Ids whose ringing was stopped. The extra buffer lets tryEmit in stopRinging hand off an id
   * without suspending, from any thread.
   */
  val closed = MutableSharedFlow<String>(extraBufferCapacity = 16)
  /**
   * Compose state bumped after each change, so anything reading version recomposes and reloads.
   */
  private val _version = mutableIntStateOf(0)
  val version: Int get() = _version.intValue

  private var bookOf: String? = null
  private var current: ReminderBook? = null

  /**
   * Synchronized so concurrent callers share one book. The book is rebuilt only when the signed-in
   * public key differs from bookOf, and it lives under a folder named by that key's first 16
   * characters. Returns null while nobody is signed in.
   */
  val book: ReminderBook?
    @Synchronized get() {
    val me = app.me ?: return null
    val pub = me.pub ?: return null
    if (bookOf != pub) {
      current = ReminderBook(File(app.filesDir, "${pub.take(16)}/reminders.json"))
      bookOf = pub
    }
    return current
  }

  /**
   * Posted to the main thread because callers such as onFire may run off it.
   */
  private fun changed() = app.onMain { _version.intValue++ }

  // ── editing: a local change goes to all of the owner's devices ──
  fun save(id: String?, name: String, note: String, at: LocalDateTime, repeat: String) {
    val b = book ?: return
    share(b, b.save(id, name, note, at, repeat))
    settle()
  }

  fun delete(id: String) {
    val b = book ?: return
    val t = b.delete(id) ?: return
    // Only the id and the value the book's delete returned are sent, not a whole record.
    app.messenger?.sync("reminder_del", mapOf("id" to id, "изменено" to t))
    stopRinging(id)
    settle()
  }

  /** Marks the reminder as done and silences it */
  fun done(id: String) {
    val b = book ?: return
    b.done(id)?.let { share(b, it) }
    stopRinging(id)
    settle()
  }

  /** Shifted to another time (snooze) */
  fun snooze(id: String, minutes: Int) {
    val b = book ?: return
    b.snooze(id, minutes)?.let { share(b, it) }
    stopRinging(id)
    settle()
  }

  /**
   * Skipped when there is no messenger, so the change then stays on this device.
   */
  private fun share(b: ReminderBook, r: Reminder) {
    val m = app.messenger ?: return
    m.sync("reminder", mapOf("rec" to b.wire(r)))
  }

  /**
   * Every change path ends here: the alarm is re-armed first, then the UI is told.
   */
  private fun settle() {
    reschedule(app)
    changed()
  }

  /** Another device's reminder change */
  fun applyCopy(p: JsonObject) {
    val b = book ?: return
    val changed = b.apply(p)
    val now = LocalDateTime.now()
    // If the reminder is gone, no longer rings or has been moved to the future,
    // silence it right away in case it is ringing now on this device
    for (id in changed) {
      val r = b.get(id)
      // Example: a copy that moves a reminder ringing now to tomorrow has next after now, so this
      // device stops ringing it.
      if (r == null || !r.rings || r.next?.isAfter(now) == true) stopRinging(id)
    }
    // Another device asked for everything: send ours back without asking again
    if (p["op"].str() == "reminders_all" && (p["ask"] as? JsonPrimitive)?.booleanOrNull == true) {
      // ask = false keeps two devices from asking each other back and forth forever.
      sendAll(ask = false)
    }
    if (changed.isNotEmpty()) settle()
  }

  @Volatile
  private var askedAll = false

  /**
   * Sends our reminders to the owner's other devices and asks for theirs.
   * Once per process, and only when the account has at least two devices.
   */
  fun askAllOnce() {
    val m = app.messenger ?: return
    // askedAll is set before sending, so a later call never sends again even if this one finds no
    // book.
    if (askedAll || m.deviceCount < 2) return
    askedAll = true
    sendAll(ask = true)
  }

  /**
   * The full set to all of the owner's devices, in chunks of 300 records.
   * The tombstones and the request for a reply go with the first chunk only.
   */
  private fun sendAll(ask: Boolean) {
    val b = book ?: return
    val m = app.messenger ?: return
    val all = b.everything()
    @Suppress("UNCHECKED_CAST")
    val recs = all["list"] as List<JsonObject>
    // Example: 650 records go out as 0–300, 300–600 and 600–650. An empty list still sends one
    // message, so the tombstones and the ask flag still go out.
    var i = 0
    while (true) {
      val part = recs.subList(i, minOf(recs.size, i + 300))
      m.sync("reminders_all", mapOf(
          "list" to part,
          "tombs" to if (i == 0) all["tombs"] else JsonObject(emptyMap()),
          "ask" to (ask && i == 0)))
      i += 300
      if (i >= recs.size) break
    }
  }

  // ── ringing ──
  /** Sets the alarm for the nearest reminder, replacing the previous one */
  fun reschedule(ctx: Context) {
    val am = ctx.getSystemService(AlarmManager::class.java)
    // The same request code and intent each time yield the same PendingIntent, so cancel clears
    // whatever alarm was set before.
    val pi = PendingIntent.getBroadcast(ctx, 1,
        Intent(ctx, ReminderReceiver::class.java).setAction(ACTION_FIRE),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    am.cancel(pi)
    // With nothing pending, the alarm stays cancelled.
    val next = book?.nearest() ?: return
    val ms = next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // Without the exact alarm permission, fall back to an inexact alarm
    if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pi)
      return
    }
    val show = PendingIntent.getActivity(ctx, 2,
        Intent(ctx, MainActivity::class.java).putExtra("tab", "reminders"),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // An alarm-clock alarm fires exactly even while idle. Its show intent opens the reminders tab
    // from the system alarm indicator.
    am.setAlarmClock(AlarmManager.AlarmClockInfo(ms, show), pi)
  }

  /** The alarm went off: rings every reminder that is due */
  internal fun onFire(ctx: Context) {
    // fire returns what is due now; a missing book gives an empty list.
    val due = book?.fire().orEmpty()
    // Only reminders with an empty protocol are rung here
    for (r in due.filter { it.protocol.isEmpty() }) ring(ctx, r)
    reschedule(ctx)
    changed()
  }

  private fun channel(ctx: Context) {
    val nm = ctx.getSystemService(NotificationManager::class.java)
    // Android keeps a channel's sound and vibration once the channel exists, so it is only created
    // when missing.
    if (nm.getNotificationChannel(CHANNEL) != null) return
    nm.createNotificationChannel(NotificationChannel(CHANNEL, "Напоминания",
        NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Сигнал напоминаний — как будильник"
      setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
          AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
      enableVibration(true)
      vibrationPattern = longArrayOf(0, 600, 400, 600)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    })
  }

  /**
   * The same id always gives the same notification id, which lets stopRinging cancel it without
   * stored state.
   */
  private fun nid(id: String) = ("rem:$id").hashCode()

  private fun ring(ctx: Context, r: Reminder) {
    channel(ctx)
    val nid = nid(r.id)
    // Request codes nid, nid + 1 and nid + 2 keep each reminder's three PendingIntents apart, so
    // FLAG_UPDATE_CURRENT cannot overwrite another reminder's id extra.
    val show = PendingIntent.getActivity(ctx, nid,
        Intent(ctx, AlarmActivity::class.java).putExtra("id", r.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // An empty note falls back to a label plus the due time, for example 07:05. The timeout
    // dismisses the notification after three minutes.
    val n = Notification.Builder(ctx, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
        .setContentTitle(r.name)
        .setContentText(r.note.ifEmpty { "Напоминание · ${r.next?.let { hm(it) } ?: ""}" })
        .setCategory(Notification.CATEGORY_ALARM)
        .setContentIntent(show)
        .setFullScreenIntent(show, true)
        .setTimeoutAfter(180_000)
        .setAutoCancel(true)
        .addAction(Notification.Action.Builder(null, "Готово",
            action(ctx, ACTION_DONE, r.id, code = nid + 1)).build())
        .addAction(Notification.Action.Builder(null, "На 5 мин",
            action(ctx, ACTION_SNOOZE, r.id, 5, nid + 2)).build())
        .build()
    // FLAG_INSISTENT repeats the sound until the notification is cancelled or times out.
    n.flags = n.flags or Notification.FLAG_INSISTENT
    ctx.getSystemService(NotificationManager::class.java).notify(nid, n)
  }

  private fun action(ctx: Context, act: String, id: String, minutes: Int = 0, code: Int) =
      PendingIntent.getBroadcast(ctx, code,
          Intent(ctx, ReminderReceiver::class.java).setAction(act)
              .putExtra("id", id).putExtra("minutes", minutes),
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

  /** Silences the ringer (done elsewhere, deleted, snoozed) */
  fun stopRinging(id: String) {
    app.getSystemService(NotificationManager::class.java).cancel(nid(id))
    closed.tryEmit(id)
  }

  /** A button from the notification */
  internal fun onAction(intent: Intent) {
    val id = intent.getStringExtra("id") ?: return
    when (intent.action) {
      ACTION_DONE -> done(id)
      // Snooze defaults to 5 minutes when the extra is missing; other actions are ignored.
      ACTION_SNOOZE -> snooze(id, intent.getIntExtra("minutes", 5))
    }
  }

  /**
   * Example: 7:05 gives "07:05".
   */
  fun hm(t: LocalDateTime) = "%02d:%02d".format(t.hour, t.minute)
}

/**
 * A missing or non-primitive element reads as an empty string.
 */
private fun JsonElement?.str(): String = (this as? JsonPrimitive)?.content ?: ""
