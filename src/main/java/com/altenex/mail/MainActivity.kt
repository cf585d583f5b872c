/*
 * Runs the whole app in one activity that keeps a stack of NativeScreen objects and rebuilds the
 * content view from the top screen whenever the stack changes. At start it shows a splash root.
 * Two seconds later it replaces the splash with the login, account or mail screen, depending on
 * the session, then starts realtime mail notifications when allowed and opens any message named in
 * the launch intent. Lifecycle callbacks attach and detach the social auth and payment managers,
 * and screens get the first chance at activity and permission results. When the ApiClient reports
 * an expired session, the stored state is cleared and the login screen is shown.
 */
package com.altenex.mail

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import java.util.UUID
import kotlin.text.Regex

class MainActivity : ComponentActivity() {
    /**
     * Set only in onCreate, so screens can read api and session but never replace them.
     */
    lateinit var api: ApiClient
        private set
    lateinit var session: SessionStore
        private set

    /**
     * The last element is the visible screen; showRoot resets the stack to a single entry.
     */
    private val stack = ArrayDeque<NativeScreen>()
    private val launchHandler = Handler(Looper.getMainLooper())
    /**
     * Stays true until finishSplash runs, so onNewIntent leaves notification handling to
     * finishSplash, which reads the current intent itself.
     */
    private var splashVisible = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = navigateBack()
            },
        )
        session = SessionStore(this)
        // The reset runs only while session.token is non-null, so a failure with no token stored
        // leaves the screens unchanged.
        api = ApiClient {
            if (session.token != null) clearSessionAndShowLogin("登录状态已失效，请重新登录")
        }
        SocialAuthManager.attach(this)
        WechatPayManager.attach(this)
        AlipayPayManager.attach(this)

        showRoot(LaunchSplashScreen())
        // Waits 2000 ms; onDestroy removes this callback so it cannot run after the activity is
        // gone.
        launchHandler.postDelayed(finishSplash, 2_000)
    }

    /**
     * Chooses the root screen: the login screen if not authenticated, the account screen if
     * authenticated with no selected account, and the mail screen otherwise.
     */
    private val finishSplash = Runnable {
        splashVisible = false
        showRoot(
            if (session.authenticated) {
                if (session.selectedAccount != null) MailScreen() else AccountScreen()
            } else {
                LoginScreen()
            },
        )
        // Notifications need all three conditions; if any fails, the service is stopped instead.
        if (session.authenticated && session.selectedAccount != null && mailNotificationsEnabled()) {
            requestNotificationPermission()
        } else {
            RealtimeMailNotificationService.stop(this)
        }
        // Reads the activity's current intent, which onNewIntent keeps up to date, so a
        // notification tap that arrives during the splash is still handled.
        handleNotificationIntent(intent)
        // Passes false, while checkForUpdates passes true.
        AppUpdateManager.check(this, false)
    }

    fun showRoot(screen: NativeScreen) {
        // The splash gets white bars and every other root gets light grey; the light flags keep
        // dark icons on both.
        val barColor = if (screen is LaunchSplashScreen) Color.WHITE else Color.rgb(244, 246, 251)
        window.statusBarColor = barColor
        window.navigationBarColor = barColor
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        stack.clear()
        stack.addLast(screen)
        // create builds a fresh view each time, and only the NativeScreen objects stay on the
        // stack, so returning to a screen rebuilds its view.
        setContentView(screen.create(this))
    }

    /**
     * Leaves the bar colours as the last showRoot set them.
     */
    fun navigate(screen: NativeScreen) {
        stack.addLast(screen)
        setContentView(screen.create(this))
    }

    fun refreshCurrent() {
        stack.lastOrNull()?.let { setContentView(it.create(this)) }
    }

    fun navigateBack() {
        // With one screen or none left, back closes the activity instead of emptying the stack.
        if (stack.size <= 1) {
            finishAfterTransition()
            return
        }
        stack.removeLast()
        stack.lastOrNull()?.let { setContentView(it.create(this)) }
    }

    override fun onResume() {
        super.onResume()
        SocialAuthManager.attach(this)
        WechatPayManager.attach(this)
        AlipayPayManager.attach(this)
        AppUpdateManager.resumePendingInstall(this)
        // Only the top screen is told about the resume.
        stack.lastOrNull()?.onResume()
    }

    override fun onDestroy() {
        launchHandler.removeCallbacks(finishSplash)
        SocialAuthManager.detach(this)
        WechatPayManager.detach(this)
        AlipayPayManager.detach(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent, including in finishSplash, see it.
        setIntent(intent)
        SocialAuthManager.handleIntent(intent)
        if (!splashVisible) handleNotificationIntent(intent)
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A screen that returns true consumes the result, and the default handling is skipped.
        if (stack.lastOrNull()?.onActivityResult(requestCode, resultCode, data) == true) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun toast(message: String, long: Boolean = false) {
        Toast.makeText(this, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /**
     * Defaults to true when the setting has never been saved.
     */
    fun mailNotificationsEnabled(): Boolean =
        getSharedPreferences("dgg_native_settings", MODE_PRIVATE)
            .getBoolean("mail_notifications_enabled", true)

    fun setMailNotificationsEnabled(enabled: Boolean) {
        getSharedPreferences("dgg_native_settings", MODE_PRIVATE)
            .edit()
            .putBoolean("mail_notifications_enabled", enabled)
            .apply()
        if (enabled) {
            requestNotificationPermission()
        } else {
            RealtimeMailNotificationService.stop(this)
        }
    }

    /**
     * Below API 33 there is no runtime notification permission, so this is always true there.
     */
    fun notificationPermissionGranted(): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun onSessionAuthenticated() {
        if (mailNotificationsEnabled() && session.selectedAccount != null) {
            requestNotificationPermission()
        }
    }

    fun checkForUpdates() {
        AppUpdateManager.check(this, true)
    }

    /**
     * Stops notifications, clears the session and avatars, then resets the stack to login; the
     * long toast appears only when a message is given.
     */
    fun clearSessionAndShowLogin(message: String? = null) {
        RealtimeMailNotificationService.stop(this)
        session.clear()
        AvatarStore.clear(this)
        if (message != null) toast(message, true)
        showRoot(LoginScreen())
    }

    /**
     * Computed once per activity. A stored value is reused if it is "app-" followed by 12 to 80
     * letters, digits or hyphens; otherwise "app-" plus a random UUID (4 + 36 = 40 characters,
     * which matches the pattern) is saved.
     */
    private val notificationClientId: String by lazy {
        val preferences = getSharedPreferences("dgg_native_device", MODE_PRIVATE)
        val existing = preferences.getString("notification_client", null)
        if (existing != null && existing.matches(Regex("^app-[a-zA-Z0-9-]{12,80}$"))) return@lazy existing
        ("app-" + UUID.randomUUID()).also {
            preferences.edit().putString("notification_client", it).apply()
        }
    }

    private fun startRealtimeNotifications() {
        // Any exception from starting the service is swallowed.
        runCatching { RealtimeMailNotificationService.start(this, notificationClientId) }
    }

    /**
     * On API 33+ without permission this only requests it, and the service is then started from
     * onRequestPermissionsResult when granted.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST)
            return
        }
        if (session.authenticated && session.selectedAccount != null && mailNotificationsEnabled()) {
            startRealtimeNotifications()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        if (stack.lastOrNull()?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) return
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != NOTIFICATION_PERMISSION_REQUEST) return
        // An empty grantResults array, as from a cancelled request, counts as a denial and shows
        // the toast.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startRealtimeNotifications()
        } else {
            toast("未允许系统通知，可以稍后在设置中开启", false)
        }
    }

    private fun handleNotificationIntent(source: Intent?) {
        // The handled flag lets each intent open its message at most once, even though both
        // finishSplash and onNewIntent pass intents here.
        if (!session.authenticated || source == null || source.getBooleanExtra(EXTRA_NOTIFICATION_HANDLED, false)) return
        val uid = source.getLongExtra(EXTRA_MESSAGE_UID, 0)
        // A missing uid reads as 0 and is ignored; only positive values open a message.
        if (uid <= 0) return
        source.putExtra(EXTRA_NOTIFICATION_HANDLED, true)
        // A missing or blank folder falls back to "INBOX".
        openNotificationMessage(
            this,
            source.getStringExtra(EXTRA_MAILBOX_ID),
            source.getStringExtra(EXTRA_MAILBOX_EMAIL),
            uid.toInt(),
            source.getStringExtra(EXTRA_MESSAGE_FOLDER).orEmpty().ifBlank { "INBOX" },
        )
    }

    companion object {
        /**
         * Public keys that name the message a notification intent should open; the handled flag
         * and request code stay private.
         */
        const val EXTRA_MAILBOX_EMAIL = "dgg.extra.mailbox_email"
        const val EXTRA_MAILBOX_ID = "dgg.extra.mailbox_id"
        const val EXTRA_MESSAGE_FOLDER = "dgg.extra.message_folder"
        const val EXTRA_MESSAGE_UID = "dgg.extra.message_uid"
        private const val EXTRA_NOTIFICATION_HANDLED = "dgg.extra.notification_handled"
        private const val NOTIFICATION_PERMISSION_REQUEST = 991
    }
}
