package ru.solsalin.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The alarm fired or a notification action was tapped. The work runs in the background;
 *  goAsync keeps the broadcast alive until it finishes. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // This must be called before onReceive returns, or the broadcast ends as soon as it
        // returns.
        val pending = goAsync()
        Lina.instance.background {
            try {
                if (intent.action == "ru.solsalin.reminder.FIRE") Reminders.onFire(ctx)
                else Reminders.onAction(intent)
            } finally {
                // This sits in finally so the broadcast is released even when the work throws.
                pending.finish()
            }
        }
    }
}
