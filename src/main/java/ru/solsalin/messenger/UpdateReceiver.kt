/*
 * Handles install-status broadcasts from PackageInstaller. For a pending user action, the system's
 * confirmation intent is stored in Updates.confirm. It is then shown at once if
 * Lina.instance.windowVisible is true, and otherwise handed to Notifications.updateReady. Success
 * calls Updates.finished with an empty string, and any other status calls it with a non-empty
 * message.
 */
package ru.solsalin.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Принимает статус установки обновления от PackageInstaller.
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE and so lands in the generic failure
        // branch.
        when (val st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The typed getParcelableExtra exists from API 33; older versions use the
                // deprecated form. With no intent in the extras, the receiver returns and does
                // nothing.
                val confirm = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                } ?: return
                Updates.confirm = confirm
                if (Lina.instance.windowVisible) Updates.showConfirm(ctx)
                else Notifications.updateReady(ctx, confirm)
            }
            PackageInstaller.STATUS_SUCCESS -> Updates.finished("")
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                // Blocked and aborted installs get fixed advice text. Other codes show the numeric
                // status plus the system's message, or a fallback phrase when the message is
                // absent.
                val text = when (st) {
                    // Установку прервали или заблокировали.
                    PackageInstaller.STATUS_FAILURE_BLOCKED,
                    PackageInstaller.STATUS_FAILURE_ABORTED ->
                        "Установка не прошла. Если вы её не отменяли — её остановила защита телефона: " +
                        "на Samsung выключите «Автоблокировщик» (Настройки → Безопасность), а если Google " +
                        "предложит проверку — «Установить без проверки». Затем снова «Обновить»."
                    else -> "Не установилось (${st}): ${msg ?: "система не сказала почему"}"
                }
                Updates.finished(text)
            }
        }
    }
}
