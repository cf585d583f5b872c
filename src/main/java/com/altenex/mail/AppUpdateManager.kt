/*
 * Checks a remote JSON manifest for a newer Android release, offers it in a dialog, downloads the
 * package into the cache with size and SHA-256 checks, and hands it to the system installer.
 * Control runs check → fetchRelease on the worker thread → showUpdate on the UI thread →
 * downloadAndInstall → downloadPackage on the worker → launchInstaller. If the user has not yet
 * allowed package installs, the file is parked in pendingInstall and resumePendingInstall picks it
 * up when the activity comes back. Volatile flags are shared between the UI thread and the single
 * worker to block duplicate checks and downloads.
 */
package com.altenex.mail

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

object AppUpdateManager {
    private const val TAG = "DGG-AppUpdate"
    /**
     * 250 MiB is 262,144,000 bytes. The cap is checked against the reported Content-Length and
     * again against the running byte count.
     */
    private const val MAX_APK_BYTES = 250L * 1024L * 1024L
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    private data class AndroidRelease(
        val latestVersion: String,
        val latestBuild: Int,
        val minimumSupportedBuild: Int,
        val forceUpdate: Boolean,
        val title: String,
        val packageUrl: String,
        val sha256: String,
        val releaseNotes: List<String>,
    )

    /**
     * One thread runs both the manifest check and the download, so a download queued behind a
     * running check waits for it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Only the first automatic check per process goes ahead. Manual checks ignore this flag.
     */
    @Volatile private var automaticCheckPerformed = false
    @Volatile private var checking = false
    @Volatile private var downloadInProgress = false
    /**
     * Set when install permission is missing and cleared when the installer is launched or the
     * settings page cannot be opened.
     */
    @Volatile private var pendingInstall: File? = null

    fun check(activity: MainActivity, manual: Boolean) {
        // The automatic flag is set before the busy test, so an automatic check that arrives
        // during a manual one is used up and not retried.
        if (!manual && automaticCheckPerformed) return
        if (!manual) automaticCheckPerformed = true
        if (checking) {
            if (manual) activity.toast("正在检查最新版本…")
            return
        }
        checking = true
        executor.execute {
            val result = runCatching { fetchRelease() }
            // Cleared before posting to the UI thread, so a manual check issued while the result
            // is being shown can start.
            checking = false
            activity.runOnUiThread {
                // The activity may have closed during the network call; the result is then
                // dropped.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                result.onSuccess { release ->
                    val currentBuild = 242
                    // With current build 242, a latest build of 243 is newer. A latest build of
                    // 242 counts only if its version beats 2.3.12, such as 2.3.13. A build of 241
                    // is never offered, whatever its version string.
                    val hasNewerBuild = release.latestBuild > currentBuild
                    val sameBuildHasNewerVersion =
                        release.latestBuild == currentBuild &&
                            compareVersions(release.latestVersion, "2.3.12") > 0
                    Log.i(TAG, "update check current=2.3.12/$currentBuild latest=${release.latestVersion}/${release.latestBuild} newer=${hasNewerBuild || sameBuildHasNewerVersion}")
                    if (hasNewerBuild || sameBuildHasNewerVersion) showUpdate(activity, release)
                    else if (manual) activity.toast("当前已是最新版本 2.3.12（242）")
                }.onFailure {
                    // Failed automatic checks stay silent.
                    if (manual) activity.toast("版本检查失败，请检查网络后重试", true)
                }
            }
        }
    }

    private fun fetchRelease(): AndroidRelease {
        // Each key and value is URL-encoded. The timestamp is in seconds.
        val query = listOf(
            "platform" to "android",
            "version" to "2.3.12",
            "build" to "242",
            "t" to (System.currentTimeMillis() / 1_000L).toString(),
        ).joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" }
        val connection = (URL("${BuildConfig.UPDATE_MANIFEST_URL}?$query").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "DGGMail-Android/2.3.12 (242)")
        }
        try {
            val status = connection.responseCode
            // Thrown errors become the failure result in check's runCatching.
            if (status !in 200..299) throw IllegalStateException("Version service returned $status")
            val json = connection.inputStream.bufferedReader().use { it.readText() }
            // Missing android, downloadURL, latestVersion or latestBuild throws JSONException, so
            // the whole check fails.
            val latest = JSONObject(json).getJSONObject("android")
            val sourceNotes = latest.optJSONArray("releaseNotes")
            val fallbackUrl = latest.getString("downloadURL")
            // packageURL is preferred; when it is missing or blank, downloadURL is used.
            val packageUrl = latest.optString("packageURL").ifBlank { fallbackUrl }
            return AndroidRelease(
                latestVersion = latest.getString("latestVersion"),
                latestBuild = latest.getInt("latestBuild"),
                minimumSupportedBuild = latest.optInt("minimumSupportedBuild", 0),
                forceUpdate = latest.optBoolean("forceUpdate", false),
                title = latest.optString("title", "发现新版本"),
                packageUrl = packageUrl,
                sha256 = latest.optString("sha256").trim().lowercase(Locale.ROOT),
                releaseNotes = if (sourceNotes == null) emptyList() else {
                    (0 until sourceNotes.length()).mapNotNull { index ->
                        sourceNotes.optString(index).trim().takeIf(String::isNotEmpty)
                    }
                },
            )
        } finally {
            // Runs on both success and error paths.
            connection.disconnect()
        }
    }

    private fun showUpdate(activity: MainActivity, release: AndroidRelease) {
        val currentBuild = 242
        // For example, minimumSupportedBuild 250 against build 242 makes the update required even
        // without forceUpdate.
        val required = release.forceUpdate || currentBuild < release.minimumSupportedBuild
        val message = buildString {
            append(
                if (required) "当前版本已停止支持，需要更新后继续使用。"
                else "发现新版本 ${release.latestVersion}（${release.latestBuild}）。"
            )
            val notes = release.releaseNotes.joinToString("\n") { "• $it" }
            if (notes.isNotBlank()) append("\n\n").append(notes)
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(release.title.ifBlank { if (required) "需要更新" else "发现新版本" })
            .setMessage(message)
            .setPositiveButton("立即更新") { _, _ -> downloadAndInstall(activity, release) }
        // A required update gets no dismiss button and cannot be cancelled with back or an outside
        // tap.
        if (!required) builder.setNegativeButton("稍后", null)
        builder.setCancelable(!required).show()
    }

    private fun downloadAndInstall(activity: MainActivity, release: AndroidRelease) {
        // This flag is set on the UI thread here and cleared on the worker when the job ends.
        if (downloadInProgress) {
            activity.toast("安装包正在下载，请稍候")
            return
        }
        val packageUri = runCatching { Uri.parse(release.packageUrl) }.getOrNull()
        // A failed parse gives null, and null or any scheme other than https is rejected.
        if (packageUri?.scheme != "https") {
            activity.toast("更新地址无效，请稍后重试", true)
            return
        }
        // Accepts exactly 64 lowercase hex characters. An absent sha256, which becomes empty,
        // stops the download before any bytes are fetched.
        if (!Regex("^[a-f0-9]{64}$").matches(release.sha256)) {
            activity.toast("更新包缺少安全校验信息，已停止下载", true)
            return
        }
        val progress = ProgressDialog(activity).apply {
            setTitle("正在下载更新")
            setMessage("正在安全下载 ${release.latestVersion}…")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = 100
            // The bar stays indeterminate until the response headers show whether a length is
            // known.
            isIndeterminate = true
            setCancelable(false)
            show()
        }
        downloadInProgress = true
        executor.execute {
            val downloaded = runCatching { downloadPackage(activity, release, progress) }
            downloadInProgress = false
            activity.runOnUiThread {
                // Wrapped because the dialog's window may already be gone.
                runCatching { progress.dismiss() }
                if (!activity.isFinishing && !activity.isDestroyed) {
                    downloaded.onSuccess { file -> launchInstaller(activity, file) }
                    downloaded.onFailure {
                        Log.w(TAG, "update download failed: ${it::class.java.simpleName}")
                        // Messages thrown by downloadPackage are shown as written. An exception
                        // with no message falls back to the generic text.
                        activity.toast(it.message ?: "更新包下载失败，请稍后重试", true)
                    }
                }
            }
        }
    }

    private fun downloadPackage(activity: MainActivity, release: AndroidRelease, progress: ProgressDialog): File {
        val directory = File(activity.cacheDir, "updates").apply {
            if (!exists() && !mkdirs()) throw IllegalStateException("无法创建更新目录")
        }
        // For example, "2.4.0 beta" becomes "2.4.0-beta", keeping the file name free of path
        // characters.
        val safeVersion = release.latestVersion.replace(Regex("[^A-Za-z0-9._-]"), "-")
        val file = File(directory, "dgg-mail-${safeVersion}-${release.latestBuild}.apk")
        // A cached file with a matching hash is reused, such as on a second tap after an earlier
        // download.
        if (file.isFile && fileSha256(file) == release.sha256) return file

        // Any leftover partial file from an earlier attempt is removed first.
        val partial = File(directory, file.name + ".part").apply { delete() }
        val connection = (URL(release.packageUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 20_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            useCaches = false
            setRequestProperty("Accept", "$APK_MIME_TYPE, application/octet-stream;q=0.9")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "DGGMail-Android/2.3.12 (242)")
        }
        try {
            val status = connection.responseCode
            if (status !in 200..299) throw IllegalStateException("更新服务器返回 $status")
            val reportedSize = connection.contentLengthLong
            // contentLengthLong is -1 when the length is unknown, so only a reported length over
            // the cap is rejected here.
            if (reportedSize > MAX_APK_BYTES) throw IllegalStateException("更新包大小异常")
            activity.runOnUiThread { progress.isIndeterminate = reportedSize <= 0L }

            var downloaded = 0L
            var lastPercent = -1
            val digest = MessageDigest.getInstance("SHA-256")
            connection.inputStream.use { input ->
                FileOutputStream(partial).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read.toLong()
                        // The running count also catches servers that omit or understate the
                        // length.
                        if (downloaded > MAX_APK_BYTES) throw IllegalStateException("更新包大小异常")
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        if (reportedSize > 0L) {
                            // For example, 5,000,000 of 20,000,000 bytes gives 25. A UI post
                            // happens only when the whole percent changes, so there are at most
                            // 101 posts.
                            val percent = (downloaded * 100L / reportedSize).toInt().coerceIn(0, 100)
                            if (percent != lastPercent) {
                                lastPercent = percent
                                activity.runOnUiThread { progress.progress = percent }
                            }
                        }
                    }
                    // Forces the bytes to disk before the file is renamed into place.
                    output.fd.sync()
                }
            }
            // Applies only when a length was reported; a short or long body fails here.
            if (reportedSize > 0L && downloaded != reportedSize) throw IllegalStateException("更新包下载不完整")
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (actual != release.sha256) throw IllegalStateException("更新包安全校验失败，已停止安装")
            // The old final file is removed first so renameTo has a free target.
            file.delete()
            if (!partial.renameTo(file)) throw IllegalStateException("无法保存更新包")
            return file
        } catch (error: Throwable) {
            // Any failure, including a hash mismatch, removes the partial file and rethrows so
            // downloadAndInstall can show the message.
            partial.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    private fun launchInstaller(activity: MainActivity, file: File) {
        if (!file.isFile) {
            activity.toast("更新包不存在，请重新下载", true)
            return
        }
        val packageManager = activity.packageManager
        // Checks whether the user has allowed this app to install packages.
        if (!packageManager.canRequestPackageInstalls()) {
            // The file is parked before the settings page opens so resumePendingInstall can
            // continue the install afterwards.
            pendingInstall = file
            activity.toast("下载完成，请允许顶呱呱邮箱安装更新；返回后将继续安装")
            runCatching {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:com.altenex.mail"),
                    )
                )
            }.onFailure {
                pendingInstall = null
                activity.toast("无法打开安装授权页面，请在系统设置中允许安装未知应用", true)
            }
            return
        }
        // Cleared before launching so a later resume does not open the installer again.
        pendingInstall = null
        // The authority must match the FileProvider declared for the app, and the file must sit
        // under a path that provider exposes.
        val uri = FileProvider.getUriForFile(activity, "com.altenex.mail.files", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // The URI is also placed in clipData so the read grant flag covers it for the
            // receiving installer.
            clipData = ClipData.newRawUri("dgg-mail-update", uri)
            setDataAndType(uri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching { activity.startActivity(intent) }.onFailure {
            activity.toast("无法打开系统安装器，请稍后重试", true)
        }
    }

    /**
     * Returns quietly when nothing is pending or permission is still missing. The posted call runs
     * after the current UI work, and launchInstaller then clears pendingInstall.
     */
    fun resumePendingInstall(activity: MainActivity) {
        val file = pendingInstall ?: return
        if (!activity.packageManager.canRequestPackageInstalls()) return
        activity.window.decorView.post { launchInstaller(activity, file) }
    }

    /**
     * Uses the same hex format as downloadPackage, so a plain string comparison decides whether a
     * cached file is reused.
     */
    private fun fileSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Compares dot-separated parts as numbers, treating missing or non-numeric parts as 0.
     * "2.3.12" beats "2.3.9" because 12 > 9, and "2.3" equals "2.3.0". "2.3.12-beta" ranks below
     * "2.3.1" because "12-beta" counts as 0.
     */
    private fun compareVersions(lhs: String, rhs: String): Int {
        val left = lhs.split('.').map { it.toIntOrNull() ?: 0 }
        val right = rhs.split('.').map { it.toIntOrNull() ?: 0 }
        val length = maxOf(left.size, right.size)
        for (index in 0 until length) {
            val difference = left.getOrElse(index) { 0 }.compareTo(right.getOrElse(index) { 0 })
            if (difference != 0) return difference
        }
        return 0
    }

    /**
     * Form encoding in UTF-8, so a space becomes '+'.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name())
}
