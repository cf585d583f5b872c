/*
 * Lists and edits the external mailboxes attached to the signed-in session, backed by the
 * /v1/unified/external-mailboxes API. load fetches both the provider catalogue and the mailbox
 * list, keeps the catalogue in providers and passes the mailboxes to render, which rebuilds the
 * rows below the page header. showEditor builds an add-or-manage dialog from the cached catalogue
 * and sends POST, PUT, verify or DELETE requests. Each successful write updates the session's
 * account list through mergeAccount or removeAccount and then reloads, so screen and session stay
 * in step.
 */
package com.altenex.mail

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

class ExternalMailboxesScreen : NativeScreen {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        super.onActivityResult(requestCode, resultCode, data)

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ): Boolean = super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    private lateinit var activity: MainActivity
    private lateinit var root: LinearLayout
    /**
     * Provider catalogue from the last successful load; showEditor reads it at the moment a dialog
     * opens, so it is empty until the first load succeeds.
     */
    private var providers = JSONArray()

    override fun create(activity: MainActivity): View {
        this.activity = activity
        root = page(activity,
            "其他平台代收邮箱",
            "代收邮箱只能挂在主邮箱或统一账号下，凭证在服务端加密保存。",
        )
        load()
        return NativeUi.scroll(activity, root)
    }

    override fun onResume() {
        // onResume can run before create has set activity, and touching an unset lateinit would
        // throw, hence the guard.
        if (::activity.isInitialized) load()
    }

    private fun load() {
        activity.api.request("/v1/unified/external-mailboxes", token = activity.session.token) { result ->
            result.onSuccess {
                // Missing arrays fall back to empty ones, so a response without providers or
                // mailboxes shows an empty list instead of failing.
                providers = it.optJSONArray("providers") ?: JSONArray()
                render(it.optJSONArray("mailboxes") ?: JSONArray())
            }.onFailure { activity.toast(it.message ?: "代收邮箱加载失败", true) }
        }
    }

    private fun render(mailboxes: JSONArray) {
        // Keeps the first two children of root and drops every later view, so each reload replaces
        // the list rather than appending a second copy.
        while (root.childCount > 2) root.removeViewAt(2)
        root.addView(NativeUi.button(activity, "添加代收邮箱") { showEditor(null) })
        for (index in 0 until mailboxes.length()) {
            val mailbox = mailboxes.optJSONObject(index) ?: continue
            val row = NativeUi.row(activity).apply {
                setPadding(
                    NativeUi.dp(activity, 12),
                    NativeUi.dp(activity, 12),
                    NativeUi.dp(activity, 12),
                    NativeUi.dp(activity, 12),
                )
                background = NativeUi.rounded(Color.WHITE, NativeUi.border, NativeUi.dp(activity, 12), 1)
                addView(
                    NativeUi.column(activity).apply {
                        addView(NativeUi.text(activity, mailbox.optString("email"), 13f, true))
                        addView(
                            NativeUi.text(
                                activity,
                                "${mailbox.optString("label")} · ${mailbox.optString("externalProvider")} · " +
                                    if (mailbox.optString("status") == "active") "正常" else "需验证",
                                9f,
                                false,
                                NativeUi.muted,
                            ),
                        )
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(
                    NativeUi.button(activity, "管理", false) { showEditor(mailbox) },
                    LinearLayout.LayoutParams(NativeUi.dp(activity, 70), NativeUi.dp(activity, 40)),
                )
            }
            NativeUi.margins(row, activity, top = 7)
            root.addView(row)
        }
        if (mailboxes.length() == 0) root.addView(
            NativeUi.text(activity, "还没有添加其他平台邮箱", 12f, false, NativeUi.muted).apply {
                gravity = Gravity.CENTER
                setPadding(0, NativeUi.dp(activity, 60), 0, 0)
            },
        )
    }

    private fun showEditor(existing: JSONObject?) {
        val content = NativeUi.column(activity)
        val labels = ArrayList<String>()
        // labels and codes are filled by two loops that skip the same non-object entries, so index
        // i in one list matches index i in the other.
        for (i in 0 until providers.length()) {
            providers.optJSONObject(i)?.let { labels.add(it.optString("name")) }
        }
        val codes = ArrayList<String>()
        for (i in 0 until providers.length()) {
            providers.optJSONObject(i)?.let { codes.add(it.optString("code")) }
        }
        val provider = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, labels)
            if (existing != null) {
                // indexOf returns -1 for an unknown provider code, and coerceAtLeast(0) turns that
                // into the first entry.
                val selectedIndex = codes.indexOf(existing.optString("externalProvider")).coerceAtLeast(0)
                setSelection(selectedIndex)
            }
        }
        val email = NativeUi.field(activity, "邮箱地址").apply {
            setText(existing?.optString("email").orEmpty())
            // The address can't be changed once a mailbox exists, and the PUT body never carries
            // an email.
            isEnabled = existing == null
        }
        val label = NativeUi.field(activity, "显示名称").apply { setText(existing?.optString("label").orEmpty()) }
        val password = NativeUi.field(activity, if (existing == null) "授权码 / 专用密码" else "新授权码（不修改可留空）", true)
        val help = NativeUi.text(activity, "", 9f, false, NativeUi.muted).apply { setLineSpacing(0f, 1.25f) }
        // Refresh the credential hint and help text whenever another provider is selected.
        provider.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: android.widget.AdapterView<*>?,
                view: android.view.View?,
                position: Int,
                id: Long,
            ) = refreshProviderHelp(password, existing, help, position)

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }
        content.addView(provider)
        listOf(email, label, password).forEach { field ->
            NativeUi.margins(field, activity, top = 7)
            content.addView(field)
        }
        NativeUi.margins(help, activity, top = 6)
        content.addView(help)
        // Fills the hint and help text right away for the starting selection instead of waiting
        // for the listener.
        refreshProviderHelp(password, existing, help, provider.selectedItemPosition.coerceAtLeast(0))

        val dialog = AlertDialog.Builder(activity)
            .setTitle(if (existing == null) "添加代收邮箱" else "管理代收邮箱")
            .setView(content)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", null)
            .apply {
                if (existing != null) setNeutralButton("更多", null)
            }
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val emailValue = email.text.toString().trim()
                // The email needs one @ and a dot in the domain, with no whitespace. The label
                // can't be blank, and a credential is required only when adding.
                if (!Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(emailValue) ||
                    label.text.isNullOrBlank() || (existing == null && password.text.isNullOrBlank())
                ) {
                    activity.toast("请完整填写正确邮箱、名称和授权凭证")
                    return@setOnClickListener
                }
                val body = JSONObject()
                    .put("label", label.text.toString())
                    .put("externalProvider", codes.getOrNull(provider.selectedItemPosition) ?: "aliyun-enterprise")
                // New mailboxes send a lowercased address plus the credential. On edit the
                // credential is sent only when typed, so a blank field keeps the stored one.
                if (existing == null) body.put("email", emailValue.lowercase()).put("password", password.text.toString())
                else if (!password.text.isNullOrBlank()) {
                    body.put("password", password.text.toString())
                }
                val path = if (existing == null) "/v1/unified/external-mailboxes"
                else "/v1/unified/external-mailboxes/${ApiClient.query(existing.optString("id"))}"
                activity.api.request(path, if (existing == null) "POST" else "PUT", body, activity.session.token) { result ->
                    result.onSuccess {
                        dialog.dismiss()
                        // The server may return the saved account. Merging it first keeps the
                        // session's account list current before the reload.
                        mergeAccount(it.optJSONObject("account"))
                        load()
                    }.onFailure {
                        activity.toast(it.message ?: "保存失败", true)
                    }
                }
            }
            // The neutral button exists only in manage mode, so this listener is attached only
            // when existing is non-null.
            existing?.let { selected ->
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    AlertDialog.Builder(activity).setTitle("管理操作")
                        .setItems(arrayOf("验证连接", "删除邮箱")) { _, which ->
                            if (which == 0) {
                                activity.api.request(
                                    "/v1/unified/external-mailboxes/${ApiClient.query(selected.optString("id"))}/verify",
                                    "POST",
                                    token = activity.session.token,
                                ) {
                                    it.onSuccess {
                                        activity.toast("连接验证成功")
                                        load()
                                    }.onFailure { error -> activity.toast(error.message ?: "验证失败", true) }
                                }
                            } else AlertDialog.Builder(activity).setTitle("删除代收邮箱")
                                .setMessage("只移除代收绑定，不会删除原服务商中的邮件。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("删除") { _, _ ->
                                    activity.api.request(
                                        "/v1/unified/external-mailboxes/${ApiClient.query(selected.optString("id"))}",
                                        "DELETE",
                                        token = activity.session.token,
                                    ) {
                                        it.onSuccess {
                                            // A successful delete also closes the editor behind
                                            // the menu, drops the account from the session by
                                            // email and reloads the list.
                                            dialog.dismiss()
                                            removeAccount(selected.optString("email"))
                                            load()
                                        }.onFailure { error -> activity.toast(error.message ?: "删除失败") }
                                    }
                                }.show()
                        }.show()
                }
            }
        }
        dialog.show()
    }

    /**
     * Sets the credential hint and help text for the provider at position. A position with no
     * provider object returns early and leaves both unchanged.
     */
    private fun refreshProviderHelp(password: EditText, existing: JSONObject?, help: TextView, position: Int) {
        val selected = providers.optJSONObject(position) ?: return
        val label = selected.optString("credentialLabel").ifBlank { "授权码 / 专用密码" }
        password.hint = if (existing == null) label else "新$label（不修改可留空）"
        val domains = selected.optJSONArray("allowedDomains")
        val domainText = mutableListOf<String>()
        if (domains != null) for (domainIndex in 0 until domains.length()) {
            // Blank entries are skipped. For example, ["a.com", "", "b.com"] leaves two domains,
            // joined with the separator after the prefix.
            domains.optString(domainIndex).takeIf(String::isNotBlank)?.let(domainText::add)
        }
        val tips = selected.optString("helpText")
        val domainLabel = if (domainText.isEmpty()) "" else domainText.joinToString("、", "支持的邮箱后缀：")
        // Blank parts are filtered out before joining. With helpText "T" and no domains the help
        // reads just "T"; with neither part it becomes empty.
        help.text = listOf(tips, domainLabel).filter(String::isNotBlank).joinToString("\n")
    }

    private fun mergeAccount(account: JSONObject?) {
        if (account == null) return
        val accounts = JSONArray().put(account)
        activity.session.accountObjects().forEach { existing ->
            if (!existing.optString("email").equals(account.optString("email"), true)) accounts.put(existing)
        }
        activity.session.updateAccounts(accounts)
    }

    private fun removeAccount(email: String) {
        // Keeps every account whose email differs from the removed one ignoring case. If nothing
        // matches, the same accounts are written back unchanged.
        val accounts = JSONArray()
        activity.session.accountObjects().forEach { existing ->
            if (!existing.optString("email").equals(email, true)) accounts.put(existing)
        }
        activity.session.updateAccounts(accounts)
    }
}
