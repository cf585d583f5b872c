package com.altenex.mail

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Matches an account by mailboxId, or by case-insensitive email when mailboxEmail is non-blank; if
 * none matches, the notification's own IDs are used as given.
 */
fun openNotificationMessage(activity: MainActivity, mailboxId: String?, mailboxEmail: String?, uid: Int, folder: String) {
    val targetAccount = activity.session.accountObjects().firstOrNull { account ->
        account.optString("mailboxId") == mailboxId ||
            (!mailboxEmail.isNullOrBlank() && account.optString("email").equals(mailboxEmail, true))
    }
    targetAccount?.optString("mailboxId")?.takeIf { it.isNotBlank() }?.let(activity.session::select)
    // Prefer the stored account's IDs so the detail screen uses the same mailbox as the selected
    // session.
    val resolvedMailboxId = targetAccount?.optString("mailboxId")?.takeIf { it.isNotBlank() } ?: mailboxId
    val resolvedMailboxEmail = targetAccount?.optString("email")?.takeIf { it.isNotBlank() } ?: mailboxEmail
    activity.showRoot(MailScreen())

    val message = InboxMessage(
            // Placeholder summary; the message is identified by its UID, folder and mailbox.
            uid, "（无主题）", "新邮件", "", null, false, false, 0, false,
            folder, resolvedMailboxId, resolvedMailboxEmail,
            targetAccount?.optString("label")?.takeIf { it.isNotBlank() }
    )
    activity.navigate(MessageDetailScreen(message, activity.session.fullAccess))
}

internal fun accountAllows(account: JSONObject?, permission: String): Boolean {
    // An account with no "permissions" array, or an empty one, allows everything; only a non-empty
    // list restricts.
    val permissions = account?.optJSONArray("permissions") ?: return true
    if (permissions.length() == 0) return true
    return (0 until permissions.length()).any { permissions.optString(it) == permission }
}

internal fun addressList(value: org.json.JSONArray?): String {
    val labels = mutableListOf<String>()
    for (index in 0 until (value?.length() ?: 0)) {
        val item = value?.optJSONObject(index) ?: continue
        // Falls back to the address when the display name is blank; entries that aren't objects
        // are skipped.
        labels += item.optString("name").ifBlank { item.optString("address") }
    }
    return labels.joinToString("、")
}

internal fun addressEmails(value: org.json.JSONArray?): String {
    val emails = mutableListOf<String>()
    for (index in 0 until (value?.length() ?: 0)) {
        val item = value?.optJSONObject(index) ?: continue
        item.optString("address").takeIf(String::isNotBlank)?.let(emails::add)
    }
    return emails.joinToString(", ")
}

internal fun fileSizeLabel(bytes: Long): String = when {
    bytes <= 0L -> "大小未知"
    bytes < 1024L -> "$bytes B"
    // Example: 1536 bytes gives "1.5 KB"; zero or negative sizes are shown as unknown.
    bytes < 1024L * 1024L -> "%.1f KB".format(Locale.CHINA, bytes / 1024.0)
    else -> "%.1f MB".format(Locale.CHINA, bytes / 1024.0 / 1024.0)
}

fun shortDate(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    // Unparseable dates fall back to the first 16 raw characters rather than being dropped.
    val parsed = parseDate(raw) ?: return raw.take(16)
    return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(parsed)
}

internal fun dateGroup(raw: String?): String {
    val date = raw?.let(::parseDate) ?: return "更早"
    // Whole elapsed 24-hour periods, not calendar days: 23 hours ago counts as today, and future
    // dates also land in today.
    val days = ((Date().time - date.time) / 86_400_000L).toInt()
    return when {
        days <= 0 -> "今天"
        days == 1 -> "昨天"
        days <= 7 -> "近一周"
        else -> "更早"
    }
}

internal fun parseDate(raw: String?): Date? {
    // Patterns are tried in order; Locale.US keeps English day and month names parseable in the
    // RFC style.
    val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "EEE, dd MMM yyyy HH:mm:ss Z")
    return patterns.firstNotNullOfOrNull { pattern ->
        runCatching { SimpleDateFormat(pattern, Locale.US).parse(raw) }.getOrNull()
    }
}
