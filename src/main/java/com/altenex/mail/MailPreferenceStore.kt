/*
 * Keeps mail settings in one private SharedPreferences file under the key constants below. Reads
 * take a default, and boolean() without a fallback yields true for unset keys, so AUTO_MARK_READ
 * reads true until it is saved false.
 */
package com.altenex.mail

import android.content.Context

internal object MailPreferenceStore {
    private const val STORE = "dgg_mail_preferences"
    const val AUTO_MARK_READ = "auto_mark_read"
    const val LOAD_REMOTE_IMAGES = "load_remote_images"
    const val CONFIRM_EMPTY_SUBJECT = "confirm_empty_subject"
    const val CONFIRM_EXTERNAL_LINKS = "confirm_external_links"
    const val SIGNATURE_ENABLED = "signature_enabled"
    const val SIGNATURE = "signature"
    const val DEFAULT_CC = "default_cc"
    const val DEFAULT_BCC = "default_bcc"

    /** 读取布尔偏好，缺省为 true。 */
    fun boolean(activity: MainActivity, key: String, fallback: Boolean = true): Boolean =
        activity.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean(key, fallback)

    /** 读取字符串偏好，缺省为空字符串。 */
    fun string(activity: MainActivity, key: String): String =
        activity.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(key, "").orEmpty()

    /** 保存 Boolean/String 偏好集合。 */
    fun save(activity: MainActivity, values: Map<String, Any>) {
        // All values go into one editor, so a single apply() writes the whole map.
        activity.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().apply {
            for ((key, value) in values) {
                // Values that are neither Boolean nor String are skipped without error.
                when (value) {
                    is Boolean -> putBoolean(key, value)
                    is String -> putString(key, value)
                }
            }
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            apply()
        }
    }
}
