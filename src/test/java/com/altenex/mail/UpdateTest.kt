/*
 * Checks the About screen and AppUpdateManager's update flow against the update data in
 * Host.server. It covers the automatic check after launch, the offer dialog, the download, the
 * digest check and hand-off to the package installer, the detour for install permission, and the
 * manual check. assertInstallsPackage is the shared check: the install intent must grant read
 * access to a content URI whose bytes hash to the server's digest. Before each test, the manager's
 * static state is cleared through reflection, so tests cannot leak into one another.
 */
package com.altenex.mail

import android.content.Intent
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J47 About (AboutMailScreen), J48 app update (AppUpdateManager). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Before
    fun seed() {
        Host.reset(Host.exampleSeed())
        // Each test is a new start of the app: AppUpdateManager checks automatically once per
        // process, and Robolectric keeps objects from one test to the next.
        AppUpdateManager::class.java.getDeclaredField("automaticCheckPerformed").apply { isAccessible = true }.setBoolean(null, false)
        // pendingInstall is cleared too, so a package left waiting for permission in one test
        // cannot be installed in the next.
        AppUpdateManager::class.java.getDeclaredField("pendingInstall").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Gives lowercase hex SHA-256, the form in which the server's digest is compared.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Checks that the intent views an APK through this app's file provider authority with read
     * permission granted, so the installer can open a file it does not own.
     */
    private fun assertInstallsPackage(activity: MainActivity, install: Intent) {
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.altenex.mail.files", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The installer reads the very package the update site serves.
        val bytes = activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        // Hashing the bytes read back through the URI ties the installed file to the digest the
        // server publishes.
        assertEquals(Host.server.withState { it.update.digest }, sha256(bytes))
    }

    @Test
    fun automaticCheckAfterLaunchInstallsVerifiedPackage() {
        val activity = Host.launch()
        // Install permission is granted before the offer appears, so accepting goes straight to
        // the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        Host.waitUntil { Host.dialog() != null }
        // The dialog texts come in order: the title, a message with version, build and release
        // notes, then the two buttons.
        assertEquals(listOf("发现新版本 2.4.0", "发现新版本 2.4.0（250）。\n\n• 新增网盘共享\n• 优化收信速度", "稍后", "立即更新"), Host.dialogTexts())
        Host.clickDialog("立即更新")
        assertInstallsPackage(activity, Host.nextStartedActivity(activity))
    }

    @Test
    fun installResumesAfterThePermission() {
        val activity = Host.launch()
        // Without install permission, accepting downloads the package and sends the user to this
        // app's unknown-sources settings.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        Host.waitUntil { Host.dialog() != null }
        Host.clickDialog("立即更新")
        val settings = Host.nextStartedActivity(activity)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.altenex.mail", settings.dataString)
        assertEquals("下载完成，请允许顶呱呱邮箱安装更新；返回后将继续安装", Host.lastToast())

        // The user allows it in settings and comes back to the app.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming runs the resume path, which picks up the pending install now that
        // permission is granted.
        Host.controller.pause().resume()
        assertInstallsPackage(activity, Host.nextStartedActivity(activity))
    }

    @Test
    fun aboutShowsVersionOpensWebsiteAndChecksByHand() {
        val activity = Host.launchSignedIn("alice", "alice12345")
        // The automatic check's offer, put off.
        Host.waitUntil { Host.dialog() != null }
        // Dismissing the automatic offer keeps the dialog out of the way of the About screen
        // checks.
        Host.clickDialog("稍后")
        Host.click(activity, "账号")
        Host.click(activity, "关于")
        // About shows the running version 2.3.12, build 242, which is older than the 2.4.0 being
        // offered.
        assertTrue(Host.texts(activity).containsAll(listOf("示例邮箱", "Android 2.3.12（242）", "检查更新", "官方网站", "product.example")))

        Host.click(activity, "官方网站")
        val site = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("https://product.example/", site.dataString)

        // A package whose digest differs from the manifest's is refused.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // The manifest's sha256 is replaced by a value the served package does not hash to.
        Host.server.withState { it.update.sha256 = "0".repeat(64) }
        Host.click(activity, "检查更新")
        Host.waitUntil { "立即更新" in Host.dialogTexts() }
        Host.clickDialog("立即更新")
        Host.waitUntil { Host.lastToast() == "更新包安全校验失败，已停止安装" }
        // Drains every started activity and checks that none is a view intent, so the installer
        // was never opened.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
        // No .apk remains in the updates cache directory after the refusal.
        assertFalse(File(activity.cacheDir, "updates").listFiles().orEmpty().any { it.name.endsWith(".apk") })

        // Nothing newer: the manual check says so.
        Host.server.withState { it.update.latestBuild = 242; it.update.latestVersion = "2.3.12" }
        // The server's latest build now equals the running build 242, so the manual check reports
        // by toast that the app is current.
        Host.click(activity, "检查更新")
        Host.waitUntil { Host.lastToast() == "当前已是最新版本 2.3.12（242）" }
    }
}
