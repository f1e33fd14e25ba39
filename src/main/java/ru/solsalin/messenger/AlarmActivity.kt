/*
 * Shows a reminder's ringing screen over the lock screen, for the reminder named by the launching
 * intent's "id" extra. onCreate reads that id and sets the Compose content, and onNewIntent may
 * replace it. Because id is Compose state, changing it recomposes Ring, where remembered() fetches
 * the matching reminder from Reminders.book. Ring closes the screen when Reminders.closed emits
 * the current id, and each button acts on that id before finishing.
 */
package ru.solsalin.messenger

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDateTime
import ru.solsalin.protocol.Reminder

// Полноэкранный экран будильника — открывается на заблокированном телефоне.
class AlarmActivity : ComponentActivity() {
    /**
     * Observable state, so a new value from onNewIntent recomposes Ring and restarts its id-keyed
     * effect; it is only written inside this activity.
     */
    var id by mutableStateOf("")
        private set
    /**
     * Cache of the last looked-up reminder, reused while its id still matches.
     */
    private var shown: Reminder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both calls need API 27, so older devices skip them.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // A missing intent or extra leaves the id empty.
        id = intent?.getStringExtra("id") ?: ""
        setContent {
            LinaTheme {
                Surface(color = LinaColors.background, contentColor = LinaColors.text) { LinaFrame { Ring() } }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without an id keeps the current one; a new id recomposes the screen and
        // reloads the reminder.
        // That intent is kept, so a screen recreated after it reads the same id.
        intent.getStringExtra("id")?.let { id = it; setIntent(intent) }
    }

    /**
     * Looks up the book only when the cached reminder's id differs from the current id. A null
     * book or a missing entry gives null, and Ring then shows its fallbacks.
     */
    private fun remembered(): Reminder? {
        if (shown?.id != id) shown = Reminders.book?.get(id)
        return shown
    }

    /**
     * Hands the task to Lina.instance.background and finishes the screen right after, without
     * waiting for the task to complete.
     */
    private fun act(task: () -> Unit) { Lina.instance.background(task); finish() }

    @Composable
    private fun Ring() {
        val reminder = remembered()
        // Keyed on id, so a new id cancels the old collector and listens for the new one instead.
        LaunchedEffect(id) { Reminders.closed.collect { if (it == id) finish() } }

        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LinaTitle("Lina")
            Spacer(Modifier.height(40.dp))

            Box(
                modifier = Modifier.size(150.dp)
                    .clip(CircleShape)
                    .background(LinaColors.peach.copy(alpha = 0.1f))
                    .border(2.dp, LinaColors.peach.copy(alpha = 0.6f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(LinaIcons.alarm, null, Modifier.size(64.dp), tint = LinaColors.peach)
            }
            Spacer(Modifier.height(32.dp))

            // Uses the reminder's next time, or the current time when there is no reminder or next
            // is null.
            Text(reminder?.next?.let { Reminders.hm(it) } ?: Reminders.hm(LocalDateTime.now()), fontSize = 64.sp, fontWeight = FontWeight(800), fontFamily = Montserrat)
            Text(reminder?.name ?: "Напоминание", modifier = Modifier.padding(top = 8.dp), fontSize = 22.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            // The note line is drawn only for a non-empty note.
            reminder?.note?.takeIf { it.isNotEmpty() }?.let {
                Text(it, modifier = Modifier.padding(top = 8.dp), color = LinaColors.textDim, fontSize = 15.sp, textAlign = TextAlign.Center)
            }

            // Takes the leftover height, which pushes the buttons to the bottom of the screen.
            Spacer(Modifier.weight(1f))

            LinaButton("Готово", { act { Reminders.done(id) } }, Modifier.fillMaxWidth())
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The second argument to snooze is the delay in minutes, here 5 and 15.
                GhostButton("На 5 мин", { act { Reminders.snooze(id, 5) } }, Modifier.weight(1f))
                GhostButton("На 15 мин", { act { Reminders.snooze(id, 15) } }, Modifier.weight(1f))
            }
            // Только останавливает звонок и закрывает экран, напоминание не меняется.
            Text(
                "Закрыть, ничего не меняя",
                modifier = Modifier.padding(top = 16.dp).clickable { Reminders.stopRinging(id); finish() }.padding(8.dp),
                color = LinaColors.textFaint, fontSize = 13.sp,
            )
        }
    }
}
