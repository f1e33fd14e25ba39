package ru.solsalin.messenger

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Фоновая служба: держит связь с релеем, пока окно закрыто. Во время звонка ("call_on") к ней
 * добавляется тип «микрофон», после ("call_off") снимается.
 */
class LinaService : Service() {
    private var mic = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "call_on" -> mic = true
            "call_off" -> mic = false
        }
        val n = Notifications.ongoing(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val link = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            try {
                startForeground(Notifications.ONGOING_ID, n, if (mic) link or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else link)
            } catch (e: Exception) {
                // Микрофон из фона система может не дать — связь держим без него.
                Log.w("Lina", "служба без микрофона: ${e.message}")
                startForeground(Notifications.ONGOING_ID, n, link)
            }
        } else startForeground(Notifications.ONGOING_ID, n)
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        @Volatile
        var running = false
            private set
    }
}
