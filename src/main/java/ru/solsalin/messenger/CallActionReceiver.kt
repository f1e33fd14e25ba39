package ru.solsalin.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Кнопка «Отклонить» в уведомлении о входящем звонке. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "decline") return
        // Звонок гаснет сразу, сам отбой уходит собеседнику из endCall.
        Calls.stopRing(context)
        Calls.cancelNotification(context)
        Direct.endCall("declined")
    }
}
