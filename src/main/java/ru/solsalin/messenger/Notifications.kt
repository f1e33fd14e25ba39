/*
 * Builds and posts the app's notifications: a quiet ongoing one on the link channel, and
 * high-importance ones for incoming messages and for a ready update. Each public builder calls
 * channels first, so the channel id exists before Notification.Builder uses it. Message
 * notifications are posted under the peer's hashCode, so a newer message from the same peer
 * replaces the older one and read can cancel it.
 */
package ru.solsalin.messenger

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Уведомления: постоянное (держит связь) и о новом сообщении из диалога.
 */
object Notifications {

    /**
     * Channel ids; Android keeps user settings per id, so renaming one creates a separate channel.
     */
    private const val CH_LINK = "link"
    private const val CH_MESSAGES = "messages"
    const val ONGOING_ID = 1

    /**
     * Creating a channel whose id already exists does not duplicate it, so calling this before
     * every post is harmless.
     */
    private fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_LINK, "Связь", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Lina держит связь, чтобы сообщения приходили сразу"
                setShowBadge(false)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    /** Уведомление о готовом обновлении: нажатие открывает подтверждение установки. */
    private const val UPDATE_ID = 7001
    fun updateReady(ctx: Context, confirm: Intent) {
        channels(ctx)
        // The confirm intent is copied before addFlags, so the caller's Intent is not changed.
        val pi = android.app.PendingIntent.getActivity(
            ctx, UPDATE_ID, Intent(confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE,
        )
        val n = Notification.Builder(ctx, CH_MESSAGES)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Lina готова обновиться")
            .setContentText("Нажмите, чтобы закончить установку")
            .setContentIntent(pi).setAutoCancel(true).build()
        ctx.getSystemService(NotificationManager::class.java).notify(UPDATE_ID, n)
    }

    fun cancelUpdate(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).cancel(UPDATE_ID)
    }

    /** Убрать уведомление о сообщении от peer. */
    fun read(ctx: Context, peer: String) {
        // Must match the id used by notify in message.
        ctx.getSystemService(NotificationManager::class.java).cancel(peer.hashCode())
    }

    /**
     * The request code is 0 without a peer and the peer's hashCode otherwise. With
     * FLAG_UPDATE_CURRENT, each peer keeps its own "peer" extra instead of overwriting a shared
     * one.
     */
    private fun openApp(ctx: Context, peer: String? = null): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (peer != null) putExtra("peer", peer)
        }
        return PendingIntent.getActivity(
            ctx, peer?.hashCode() ?: 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun ongoing(ctx: Context): Notification {
        channels(ctx)
        return Notification.Builder(ctx, CH_LINK)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Lina на связи")
            .setContentText("Сообщения придут, даже когда окно закрыто")
            .setContentIntent(openApp(ctx))
            .setOngoing(true)
            .build()
    }

    fun message(ctx: Context, p: JsonObject) {
        // From API 33, posting needs the runtime grant, so without it the message is dropped
        // silently.
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        channels(ctx)
        // A payload without a "pubkey" primitive shows nothing.
        val peer = (p["pubkey"] as? JsonPrimitive)?.content ?: return
        val db = Lina.instance.db
        // Falls back to "Сообщение" when the database is null, the friend is unknown, or
        // displayName is "".
        val title = db?.friend(peer)?.displayName?.ifEmpty { null } ?: "Сообщение"
        val text = (p["text"] as? JsonPrimitive)?.content?.ifEmpty { null } ?: "Новое сообщение"
        val n = Notification.Builder(ctx, CH_MESSAGES)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openApp(ctx, peer))
            .setAutoCancel(true)
            .build()
        ctx.getSystemService(NotificationManager::class.java).notify(peer.hashCode(), n)
    }
}
