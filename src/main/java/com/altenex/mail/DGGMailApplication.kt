/*
 * Registers the new-mail notification channel, at default importance, when the application process
 * starts.
 */
package com.altenex.mail

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class DGGMailApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            "dgg_mail_new_messages_v1",
            "新邮件提醒",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.description = "示例邮箱的新邮件通知"
        // Registering an existing channel id again creates no duplicate, so this runs on every
        // start without harm.
        manager.createNotificationChannel(channel)
    }
}
