package com.gf1997.driverapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Ловит действия, прикреплённые к уведомлениям. Сейчас только "Настройки"
 * — переходит в системные настройки приложения.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_SETTINGS = "com.gf1997.driverapp.ACTION_OPEN_SETTINGS"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        when (intent.action) {
            ACTION_SETTINGS -> openAppSettings(context)
        }
    }

    /**
     * Открывает app-info приложения; ошибки запуска (например,
     * ActivityNotFound) проглатываются.
     */
    private fun openAppSettings(ctx: Context) {
        runCatching {
            val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${ctx.packageName}")
                // NEW_TASK is needed because a receiver's context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(i)
        }
    }
}
