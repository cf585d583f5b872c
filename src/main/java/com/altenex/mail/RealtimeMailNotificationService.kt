/*
 * Runs one poll chain per service instance, driven by the main-thread handler. onStartCommand
 * starts the chain once. Each fetch sends one request carrying clientId and cursor. Its callback
 * posts any notifications, moves the cursor, then schedules the next fetch. signedOut and
 * onDestroy clear running and drop the pending poll. That makes a reply that is still in flight
 * end the chain rather than reschedule it.
 */
package com.altenex.mail

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import org.json.JSONObject

/**
 * Polls the session's mail events while started and posts one notification per new message; a
 * tap opens that message in MainActivity. A 401 means the session is gone, so polling stops.
 */
class RealtimeMailNotificationService : Service() {
    /**
     * Bound to the main looper, so every scheduled poll and the fetch it starts run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var api: ApiClient? = null
    private var clientId = ""
    /**
     * Empty until the first reply that carries a non-blank cursor; each later request asks only
     * for events after it.
     */
    private var cursor = ""
    private var running = false

    /**
     * A single Runnable instance, so removeCallbacks(poll) can cancel whichever poll is waiting.
     */
    private val poll = Runnable { fetch() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A later start with a non-blank client id replaces the old one even while polling runs; a
        // missing or blank extra keeps the current value.
        intent?.getStringExtra(EXTRA_CLIENT_ID)?.takeIf(String::isNotBlank)?.let { clientId = it }
        // Repeated startService calls reach here too; the flag keeps them from opening a second,
        // parallel poll chain.
        if (!running) {
            running = true
            api = ApiClient { signedOut() }
            fetch()
        }
        // With START_STICKY the system may recreate the service with a null intent; the new
        // instance then polls with an empty clientId.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        handler.removeCallbacks(poll)
        super.onDestroy()
    }

    private fun fetch() {
        // With no stored session there is nothing to poll for, so the service stops instead of
        // rescheduling.
        val token = SessionStore(this).token ?: return signedOut()
        val path = "/v1/unified/notifications?clientId=${ApiClient.query(clientId)}&after=${ApiClient.query(cursor)}"
        api?.request(path, token = token) { result ->
            if (!running) return@request
            result.onSuccess { data ->
                val events = data.optJSONArray("events")
                for (index in 0 until (events?.length() ?: 0)) events?.optJSONObject(index)?.let(::notify)
                // A blank cursor keeps the old one, so the next poll asks for the same range
                // again.
                data.optString("cursor").takeIf(String::isNotBlank)?.let { cursor = it }
            }
            // Other failures are retried at the next poll.
            handler.postDelayed(poll, POLL_INTERVAL_MS)
        }
    }

    private fun signedOut() {
        running = false
        handler.removeCallbacks(poll)
        stopSelf()
    }

    private fun notify(event: JSONObject) {
        val open = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_MESSAGE_UID, event.optLong("uid"))
            putExtra(MainActivity.EXTRA_MAILBOX_ID, event.optString("mailboxId"))
            putExtra(MainActivity.EXTRA_MAILBOX_EMAIL, event.optString("mailboxEmail"))
            // Events without a folder open in INBOX.
            putExtra(MainActivity.EXTRA_MESSAGE_FOLDER, event.optString("folder").ifBlank { "INBOX" })
        }
        // One request code per event keeps each notification's extras apart.
        val id = event.optString("id").ifBlank { "${event.optString("mailboxId")}:${event.optLong("uid")}" }.hashCode()
        // FLAG_UPDATE_CURRENT lets a repeated event refresh the extras of its existing
        // PendingIntent. For example, an event with no id, mailboxId "m1" and uid 42 hashes
        // "m1:42".
        val tap = PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_dgg_mail)
            .setContentTitle(event.optString("sender").ifBlank { "新邮件" })
            .setContentText(event.optString("subject").ifBlank { "（无主题）" })
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // Because the same hash is the notification id, an event delivered twice replaces its
        // notification rather than adding one.
        getSystemService(NotificationManager::class.java).notify(id, notification)
    }

    companion object {
        private const val CHANNEL_ID = "dgg_mail_new_messages_v1"
        private const val EXTRA_CLIENT_ID = "dgg.extra.notification_client"
        /**
         * Counted from each reply, not from each request, so slow replies stretch the gap between
         * polls.
         */
        private const val POLL_INTERVAL_MS = 15_000L

        fun start(context: Context, clientId: String) {
            context.startService(Intent(context, RealtimeMailNotificationService::class.java).putExtra(EXTRA_CLIENT_ID, clientId))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RealtimeMailNotificationService::class.java))
        }
    }
}
