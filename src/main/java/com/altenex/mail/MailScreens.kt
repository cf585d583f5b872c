/*
 * Builds the native mail screens: an inbox list grouped by date and a single-message view with
 * actions, along with small helpers for addresses, sizes, dates and permissions. The inbox
 * (MailScreen) fetches up to 50 INBOX summaries with the selected mailbox token, sorts them newest
 * first and opens a MessageDetailScreen when a row is tapped. The detail screen fetches the full
 * message with the token of the message's own account. It renders headers, body and attachments,
 * and posts actions such as mark_read and delete to the same folder. A notification tap reaches
 * the same detail screen through openNotificationMessage, which first selects the matching account
 * and resets the stack to the inbox.
 */
package com.altenex.mail

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

fun openNotificationMessage(activity: MainActivity, mailboxId: String?, mailboxEmail: String?, uid: Int, folder: String) {
    // Matches the notification's mailbox by id, or by email ignoring case when an email was given;
    // either match is enough.
    val targetAccount = activity.session.accountObjects().firstOrNull { account ->
        account.optString("mailboxId") == mailboxId ||
            (!mailboxEmail.isNullOrBlank() && account.optString("email").equals(mailboxEmail, true))
    }
    // Switching the session to that mailbox before showing the inbox makes the inbox underneath
    // belong to the same account as the opened message.
    targetAccount?.optString("mailboxId")?.takeIf { it.isNotBlank() }?.let(activity.session::select)
    // When no account matches, the notification's own id and email are kept, so the detail screen
    // still gets something to look up.
    val resolvedMailboxId = targetAccount?.optString("mailboxId")?.takeIf { it.isNotBlank() } ?: mailboxId
    val resolvedMailboxEmail = targetAccount?.optString("email")?.takeIf { it.isNotBlank() } ?: mailboxEmail
    // The inbox becomes the root before the detail screen is pushed, so going back from the
    // message lands on the inbox.
    activity.showRoot(MailScreen())

    // The unread flag is false here, so the detail screen may mark the message read once it loads,
    // if the auto-mark-read preference is on.
    val message = InboxMessage(
            // Placeholder summary; the message is identified by its UID, folder and mailbox.
            uid, "（无主题）", "新邮件", "", null, false, false, 0, false,
            folder, resolvedMailboxId, resolvedMailboxEmail,
            targetAccount?.optString("label")?.takeIf { it.isNotBlank() }
    )
    // Takes the access level from the session at this moment rather than from the notification.
    activity.navigate(MessageDetailScreen(message, activity.session.fullAccess))
}

/**
 * Permissions are treated as unrestricted when the account is null, has no permissions array, or
 * has an empty one. Only a non-empty array that lacks the name denies it.
 */
internal fun accountAllows(account: JSONObject?, permission: String): Boolean {
    val permissions = account?.optJSONArray("permissions") ?: return true
    if (permissions.length() == 0) return true
    return (0 until permissions.length()).any { permissions.optString(it) == permission }
}

/**
 * Joins display names with "、", falling back to the bare address per entry. Non-object entries are
 * skipped, and a null array gives "".
 */
internal fun addressList(value: org.json.JSONArray?): String {
    val labels = mutableListOf<String>()
    for (index in 0 until (value?.length() ?: 0)) {
        val item = value?.optJSONObject(index) ?: continue
        // A recipient with neither a name nor an address still adds an empty label, which leaves
        // an empty slot in the join.
        labels += item.optString("name").ifBlank { item.optString("address") }
    }
    return labels.joinToString("、")
}

/**
 * Unlike addressList, blank addresses are dropped entirely, so the result has only real addresses
 * joined by ", ".
 */
internal fun addressEmails(value: org.json.JSONArray?): String {
    val emails = mutableListOf<String>()
    for (index in 0 until (value?.length() ?: 0)) {
        val item = value?.optJSONObject(index) ?: continue
        item.optString("address").takeIf(String::isNotBlank)?.let(emails::add)
    }
    return emails.joinToString(", ")
}

/**
 * Uses binary units. For example, 1536 bytes falls in the second range and gives 1536/1024.0 =
 * "1.5 KB", while 2097152 gives "2.0 MB". Zero or negative sizes read as unknown.
 */
internal fun fileSizeLabel(bytes: Long): String = when {
    bytes <= 0L -> "大小未知"
    bytes < 1024L -> "$bytes B"
    bytes < 1024L * 1024L -> "%.1f KB".format(Locale.CHINA, bytes / 1024.0)
    else -> "%.1f MB".format(Locale.CHINA, bytes / 1024.0 / 1024.0)
}

/**
 * Hands a downloaded file to another app through the FileProvider; false when no app takes it.
 */
internal fun openDownloadedFile(activity: MainActivity, file: File, contentType: String): Boolean {
    // The authority string must match the FileProvider declared for the app, and the file must sit
    // in a directory that provider exposes, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(activity, "com.altenex.mail.files", file)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, contentType.ifBlank { "application/octet-stream" })
        // The receiving app gets only temporary read access to this one content URI, not to the
        // file path.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // startActivity throws when no activity handles the intent; runCatching turns that into a
    // false result.
    return runCatching { activity.startActivity(intent) }.isSuccess
}

/**
 * Formats as month-day hour:minute. A string no pattern can parse is shown as its first 16
 * characters rather than dropped.
 */
fun shortDate(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    val parsed = parseDate(raw) ?: return raw.take(16)
    return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(parsed)
}

/**
 * Counts whole elapsed days by integer division. For example, a message 36 hours old gives
 * 129600000 / 86400000 = 1, which is "昨天". Anything under 24 hours, or dated in the future
 * (negative days), counts as today.
 */
internal fun dateGroup(raw: String?): String {
    val date = raw?.let(::parseDate) ?: return "更早"
    val days = ((Date().time - date.time) / 86_400_000L).toInt()
    return when {
        days <= 0 -> "今天"
        days == 1 -> "昨天"
        days <= 7 -> "近一周"
        else -> "更早"
    }
}

/**
 * Tries ISO 8601 with milliseconds, ISO 8601 without them, then the RFC 822-style mail header
 * form. The first pattern that parses wins, and null means none did.
 */
internal fun parseDate(raw: String?): Date? {
    // Locale.US is needed for the third pattern because day and month names in mail headers are
    // English.
    val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "EEE, dd MMM yyyy HH:mm:ss Z")
    return patterns.firstNotNullOfOrNull { pattern ->
        runCatching { SimpleDateFormat(pattern, Locale.US).parse(raw) }.getOrNull()
    }
}

/** 邮件首页：当前邮箱的收件箱，最新的在前，按日期分组。 */
class MailScreen : NativeScreen {
    /**
     * Set in create; onResume checks it because the screen can be resumed before create has run.
     */
    private lateinit var activity: MainActivity
    private lateinit var caption: TextView
    private lateinit var list: LinearLayout

    override fun create(activity: MainActivity): View {
        this.activity = activity
        val account = activity.session.selectedAccount
        val content = NativeUi.column(activity).apply {
            setPadding(NativeUi.dp(activity, 14), NativeUi.dp(activity, 9), NativeUi.dp(activity, 14), NativeUi.dp(activity, 24))
        }
        NativeUi.applyTopInset(content, 5)
        // Only a mailbox allowed to send gets the compose action.
        val compose: (() -> Unit)? = if (accountAllows(account, "send")) ({ activity.navigate(ComposeScreen()) }) else null
        content.addView(NativeUi.homeHeader(activity, "邮件", "写邮件", R.drawable.ic_lucide_pen_line, compose))
        caption = NativeUi.text(activity, "收件箱 · ${account?.optString("email").orEmpty()}", 10f, color = NativeUi.muted)
        NativeUi.margins(caption, activity, left = 2, top = 12, bottom = 7)
        content.addView(caption)
        list = NativeUi.column(activity)
        content.addView(list)
        // The list is filled asynchronously; create returns the scaffold right away with the
        // loading placeholder in place.
        load()
        return NativeUi.appScaffold(activity, NativeUi.scroll(activity, content), NativeUi.AppTab.MAIL)
    }

    override fun onResume() {
        // Reloads each time the screen comes back, so read state and deletions made in the detail
        // screen show up.
        if (this::activity.isInitialized) load()
    }

    /**
     * Every path clears the list first, so a reload never stacks rows on top of older results.
     */
    private fun load() {
        list.removeAllViews()
        // A session without a mailbox has no inbox to ask for.
        val account = activity.session.selectedAccount ?: run {
            list.addView(emptyText("当前账号还没有邮箱"))
            return
        }
        list.addView(emptyText("正在读取邮件…"))
        // The request carries the selected mailbox token rather than the session token, so it only
        // reaches that mailbox.
        activity.api.request("/v1/messages?folder=INBOX&limit=50", token = activity.session.selectedMailboxToken) { result ->
            result.onSuccess { data -> render(account, data.optJSONArray("messages") ?: JSONArray()) }
            result.onFailure {
                list.removeAllViews()
                list.addView(emptyText(it.message ?: "邮件加载失败"))
                activity.toast(it.message ?: "邮件加载失败", long = true)
            }
        }
    }

    /**
     * Each summary is stamped with the account it came from, so the detail screen can later find
     * that account's token.
     */
    private fun render(account: JSONObject, items: JSONArray) {
        list.removeAllViews()
        // Non-object entries in the response are skipped rather than shown as empty rows.
        val messages = (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            val from = item.optJSONArray("from")
            InboxMessage(
                item.optInt("uid"),
                item.optString("subject").ifBlank { "（无主题）" },
                addressList(from).ifBlank { "（未知发件人）" },
                addressEmails(from),
                item.optString("date").takeIf(String::isNotBlank),
                item.optBoolean("seen"),
                item.optBoolean("flagged"),
                item.optInt("attachments"),
                item.optBoolean("groupMail"),
                "INBOX",
                account.optString("mailboxId").takeIf(String::isNotBlank),
                account.optString("email").takeIf(String::isNotBlank),
                account.optString("label").takeIf(String::isNotBlank),
            )
        }.sortedByDescending { parseDate(it.date)?.time ?: 0L }
        // The count shown is the number of parsed messages, which can be less than the array
        // length when entries were skipped.
        caption.text = "收件箱 · ${account.optString("email")} · ${messages.size} 封"
        if (messages.isEmpty()) {
            list.addView(emptyText("收件箱暂无邮件"))
            return
        }
        // The list is sorted newest first, so the groups come out as 今天, 昨天, 近一周, 更早.
        val groups = MessageDateGrouping(messages).fold({ _, _ -> mutableListOf<InboxMessage>() }) { _, rows, message ->
            rows.apply { add(message) }
        }
        groups.forEach { (label, rows) ->
            list.addView(NativeUi.text(activity, label.toString(), 11f, true, NativeUi.blue).apply {
                setPadding(NativeUi.dp(activity, 4), NativeUi.dp(activity, 10), 0, NativeUi.dp(activity, 6))
            })
            rows.forEach(::addMessageRow)
        }
    }

    private fun addMessageRow(message: InboxMessage) {
        val row = NativeUi.row(activity).apply {
            setPadding(NativeUi.dp(activity, 10), NativeUi.dp(activity, 10), NativeUi.dp(activity, 10), NativeUi.dp(activity, 10))
            background = NativeUi.rounded(Color.WHITE, NativeUi.border, NativeUi.dp(activity, 12), NativeUi.dp(activity, 1))
            isClickable = true
            isFocusable = true
            // The access flag is read from the session at tap time, not when the row was built.
            setOnClickListener { activity.navigate(MessageDetailScreen(message, activity.session.fullAccess)) }
        }
        // Unread messages get a blue dot and bold sender and subject.
        row.addView(View(activity).apply {
            // Seen rows still get the 8dp dot, drawn transparent, so sender and subject line up
            // across read and unread rows.
            background = NativeUi.oval(if (message.seen) Color.TRANSPARENT else NativeUi.blue)
            contentDescription = if (message.seen) null else "未读"
        }, LinearLayout.LayoutParams(NativeUi.dp(activity, 8), NativeUi.dp(activity, 8)).apply { marginEnd = NativeUi.dp(activity, 8) })
        val labels = NativeUi.column(activity).apply {
            addView(NativeUi.row(activity).apply {
                addView(NativeUi.text(activity, message.sender, 13f, !message.seen).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(NativeUi.text(activity, shortDate(message.date), 9f, false, NativeUi.muted))
            })
            addView(NativeUi.text(activity, message.subject, 12f, !message.seen, if (message.seen) NativeUi.muted else NativeUi.dark).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                NativeUi.margins(this, activity, top = 4)
            })
        }
        row.addView(labels, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (message.flagged) {
            row.addView(NativeUi.icon(activity, R.drawable.ic_lucide_star, Color.rgb(230, 162, 35), 15, "星标"),
                LinearLayout.LayoutParams(NativeUi.dp(activity, 20), NativeUi.dp(activity, 20)).apply { marginStart = NativeUi.dp(activity, 6) })
        }
        if (message.attachments > 0) {
            row.addView(NativeUi.icon(activity, R.drawable.ic_lucide_paperclip, NativeUi.muted, 15, "附件"),
                LinearLayout.LayoutParams(NativeUi.dp(activity, 20), NativeUi.dp(activity, 20)).apply { marginStart = NativeUi.dp(activity, 6) })
        }
        NativeUi.margins(row, activity, bottom = 6)
        list.addView(row)
    }

    /**
     * Used both for the empty inbox and for the loading and error states, so all of them replace
     * the list contents the same way.
     */
    private fun emptyText(value: String) = NativeUi.emptyState(activity, R.drawable.ic_lucide_inbox, value)
}

/**
 * 邮件详情：读取整封邮件，按读信设置显示正文；附件下载后打开；可回复、转发和删除。Mail calls use the
 * message's own mailbox token.
 */
internal class MessageDetailScreen(private val message: InboxMessage, private val fullAccess: Boolean) : NativeScreen {
    private lateinit var activity: MainActivity
    private lateinit var root: LinearLayout
    private var account: JSONObject? = null
    /**
     * Guards so a repeated successful load on this instance does not post mark_read a second time.
     */
    private var markedRead = false

    override fun create(activity: MainActivity): View {
        this.activity = activity
        // Falls back to the selected account when the message's mailbox is not among the session's
        // accounts; its token then serves the requests.
        account = activity.session.accountObjects().firstOrNull { it.optString("mailboxId") == message.mailboxId }
            ?: activity.session.selectedAccount
        root = NativeUi.column(activity).apply {
            setPadding(NativeUi.dp(activity, 14), NativeUi.dp(activity, 18), NativeUi.dp(activity, 14), NativeUi.dp(activity, 28))
        }
        root.addView(NativeUi.pageHeader(activity, "邮件详情") { activity.navigateBack() })
        root.addView(NativeUi.text(activity, "正在读取邮件…", 12f, false, NativeUi.muted).apply {
            NativeUi.margins(this, activity, top = 20)
        })
        load()
        return NativeUi.scroll(activity, root)
    }

    /**
     * An account without a token yields "", which is still passed to every request.
     */
    private fun token() = account?.optString("token").orEmpty()

    /**
     * The folder is encoded with ApiClient.query, so folder names with spaces or special
     * characters survive in the query string.
     */
    private fun folderQuery() = "folder=${ApiClient.query(message.folder)}"

    private fun load() {
        activity.api.request("/v1/messages/${message.uid}?${folderQuery()}", token = token()) { result ->
            result.onSuccess { data ->
                render(data.optJSONObject("message") ?: JSONObject())
                // Marking read happens only after a successful load, for a message whose summary
                // said unread, and when the read preference allows it. Its result is ignored.
                if (!message.seen && !markedRead && MailPreferenceStore.boolean(activity, MailPreferenceStore.AUTO_MARK_READ)) {
                    markedRead = true
                    action("mark_read") {}
                }
            }
            result.onFailure {
                // Child 0 is the page header; removing from index 1 until one child is left clears
                // the loading text or earlier content but keeps the header.
                while (root.childCount > 1) root.removeViewAt(1)
                root.addView(NativeUi.text(activity, it.message ?: "邮件加载失败", 12f, false, NativeUi.muted).apply {
                    NativeUi.margins(this, activity, top = 20)
                })
                activity.toast(it.message ?: "邮件加载失败", long = true)
            }
        }
    }

    private fun action(name: String, completion: (Result<JSONObject>) -> Unit) {
        // The action endpoint takes a list of UIDs; here it always holds just this message's UID.
        val body = JSONObject().put("action", name).put("uids", JSONArray().put(message.uid))
        activity.api.request("/v1/messages/actions?${folderQuery()}", "POST", body, token(), completion)
    }

    private fun render(loaded: JSONObject) {
        // Clearing down to the header first means a second render replaces the page instead of
        // adding a copy.
        while (root.childCount > 1) root.removeViewAt(1)
        fun line(value: String) = NativeUi.text(activity, value, 11f, false, NativeUi.muted).apply {
            NativeUi.margins(this, activity, top = 5)
        }
        root.addView(NativeUi.card(activity, NativeUi.column(activity).apply {
            addView(NativeUi.text(activity, loaded.optString("subject").ifBlank { "（无主题）" }, 18f, true))
            addView(NativeUi.text(activity, "发件人：${addressList(loaded.optJSONArray("from"))}", 12f, true).apply {
                NativeUi.margins(this, activity, top = 10)
            })
            addView(line(addressEmails(loaded.optJSONArray("from"))))
            addView(line("收件人：${addressList(loaded.optJSONArray("to"))}"))
            val cc = addressList(loaded.optJSONArray("cc"))
            if (cc.isNotBlank()) addView(line("抄送：$cc"))
            addView(line("时间：${shortDate(loaded.optString("date"))}"))
        }).apply { NativeUi.margins(this, activity, top = 8) })

        val html = loaded.optString("html")
        // HTML wins when present; otherwise plain text is shown selectable, with 1.35x line
        // spacing.
        val body: View = if (html.isNotBlank()) htmlBody(html) else {
            NativeUi.text(activity, loaded.optString("text"), 14f).apply {
                setLineSpacing(0f, 1.35f)
                setTextIsSelectable(true)
            }
        }
        root.addView(NativeUi.card(activity, body).apply { NativeUi.margins(this, activity, top = 9) })

        val attachments = loaded.optJSONArray("attachments") ?: JSONArray()
        if (attachments.length() > 0) {
            root.addView(NativeUi.text(activity, "附件（${attachments.length()}）", 13f, true).apply {
                NativeUi.margins(this, activity, left = 2, top = 14, bottom = 6)
            })
            for (index in 0 until attachments.length()) {
                val item = attachments.optJSONObject(index) ?: continue
                root.addView(NativeUi.row(activity).apply {
                    setPadding(NativeUi.dp(activity, 10), NativeUi.dp(activity, 8), NativeUi.dp(activity, 7), NativeUi.dp(activity, 8))
                    background = NativeUi.rounded(Color.WHITE, NativeUi.border, NativeUi.dp(activity, 9), NativeUi.dp(activity, 1))
                    addView(NativeUi.column(activity).apply {
                        addView(NativeUi.text(activity, item.optString("filename").ifBlank { "附件" }, 12f, true).apply {
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.MIDDLE
                        })
                        addView(NativeUi.text(activity, fileSizeLabel(item.optLong("size")), 9f, false, NativeUi.muted))
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(
                        NativeUi.button(activity, "下载", false) { download(item) },
                        LinearLayout.LayoutParams(NativeUi.dp(activity, 66), NativeUi.dp(activity, 36)),
                    )
                }.also { NativeUi.margins(it, activity, bottom = 5) })
            }
        }

        // Without send permission only the delete button is added, and it takes the full row
        // width.
        root.addView(NativeUi.row(activity).apply {
            // Reply and forward open the compose screen, which sends only from mailboxes allowed to.
            if (accountAllows(account, "send")) {
                addView(NativeUi.button(activity, "回复", false) {
                    activity.navigate(ComposeScreen(source = loaded, mode = "reply", requestedMailboxId = message.mailboxId))
                }, LinearLayout.LayoutParams(0, NativeUi.dp(activity, 46), 1f))
                addView(NativeUi.button(activity, "转发", false) {
                    activity.navigate(ComposeScreen(source = loaded, mode = "forward", requestedMailboxId = message.mailboxId))
                }, LinearLayout.LayoutParams(0, NativeUi.dp(activity, 46), 1f).apply { marginStart = NativeUi.dp(activity, 8) })
            }
            addView(NativeUi.button(activity, "删除", false) { confirmDelete() },
                LinearLayout.LayoutParams(0, NativeUi.dp(activity, 46), 1f).apply { marginStart = NativeUi.dp(activity, if (childCount > 0) 8 else 0) })
        }.also { NativeUi.margins(it, activity, top = 14) })
    }

    private fun htmlBody(html: String): View {
        val remoteImages = MailPreferenceStore.boolean(activity, MailPreferenceStore.LOAD_REMOTE_IMAGES)
        val confirmLinks = MailPreferenceStore.boolean(activity, MailPreferenceStore.CONFIRM_EXTERNAL_LINKS)
        val web = WebView(activity).apply {
            // Remote images stay blocked unless the read preferences allow them; inline ones
            // still show.
            settings.blockNetworkImage = !remoteImages
            webViewClient = object : WebViewClient() {
                // Returning true for every request keeps the WebView from navigating inside the
                // message; each link goes through openLink instead.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    openLink(request.url, confirmLinks)
                    return true
                }
            }
            // A null base URL means relative links and images in the mail have no origin to
            // resolve against.
            loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        }
        return NativeUi.column(activity).apply {
            // With remote images off, this one message can still load them by hand.
            if (!remoteImages) {
                addView(NativeUi.text(activity, "加载远程图片", 11f, true, NativeUi.blue).apply {
                    setPadding(NativeUi.dp(activity, 3), NativeUi.dp(activity, 4), NativeUi.dp(activity, 3), NativeUi.dp(activity, 10))
                    setOnClickListener {
                        // Turning the block off on a WebView that has already loaded makes it
                        // fetch the images it had held back, without reloading the page.
                        web.settings.blockNetworkImage = false
                        visibility = View.GONE
                    }
                })
            }
            addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Any URI the message links to is handed to the system as an ACTION_VIEW intent; a missing
     * handler becomes a toast instead of a crash.
     */
    private fun openLink(uri: Uri, confirm: Boolean) {
        val open = {
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                .onFailure { activity.toast("无法打开链接") }
        }
        if (!confirm) {
            open()
            return
        }
        AlertDialog.Builder(activity)
            .setTitle("打开外部链接")
            .setMessage(uri.toString())
            .setNegativeButton("取消", null)
            .setPositiveButton("打开") { _, _ -> open() }
            .show()
    }

    private fun download(item: JSONObject) {
        // The attachment index from the response is what the download URL uses, not the row's
        // position in the list.
        val index = item.optInt("index")
        // Saved under the cache's attachments/ folder, which the FileProvider hands out.
        val directory = File(activity.cacheDir, "attachments").apply { mkdirs() }
        // Only the part after the last '/' is kept, so a name like "a/b.pdf" is saved as "b.pdf"
        // inside attachments/. A name ending in '/' or blank becomes, for example, "attachment-3".
        val file = File(directory, item.optString("filename").substringAfterLast('/').ifBlank { "attachment-$index" })
        // Downloads write to the same file name each time, so fetching the same attachment again
        // replaces the cached copy.
        activity.api.download("/v1/messages/${message.uid}/attachments/$index?${folderQuery()}", token(), file) { result ->
            result.onSuccess {
                // contentType may be blank, in which case openDownloadedFile falls back to a
                // generic binary type.
                if (!openDownloadedFile(activity, it, item.optString("contentType"))) activity.toast("没有可以打开此附件的应用", true)
            }
            result.onFailure { activity.toast(it.message ?: "附件下载失败", long = true) }
        }
    }

    private fun confirmDelete() {
        AlertDialog.Builder(activity)
            .setTitle("删除邮件")
            .setMessage("确定删除这封邮件吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                action("delete") { result ->
                    result.onSuccess {
                        activity.toast("邮件已删除")
                        // Leaving the screen after a successful delete lets the inbox's onResume
                        // reload without the deleted message.
                        activity.navigateBack()
                    }
                    result.onFailure { activity.toast(it.message ?: "删除失败", true) }
                }
            }
            .show()
    }
}
