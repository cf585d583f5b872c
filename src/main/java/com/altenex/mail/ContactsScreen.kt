/*
 * Shows a contacts tab that fetches company members and external contacts from one endpoint,
 * narrows them by a scope chip and a search query, and lists them under letter headers with a
 * tappable alphabet rail. create builds every view first. load then stores the JSON in company and
 * external and calls renderScopes and render, which rebuild the chips and the list from those
 * fields plus scope and query. unifiedContacts turns the raw JSON into NativeContact rows.
 * External contacts can be added, edited or deleted through a dialog, and each successful change
 * calls load again.
 */
package com.altenex.mail

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.altenex.mail.NativeUi.dp
import org.json.JSONArray
import org.json.JSONObject

class ContactsScreen : NativeScreen {
    private lateinit var activity: MainActivity
    private lateinit var list: LinearLayout
    private lateinit var scopeRow: LinearLayout
    private lateinit var resultCaption: TextView
    private lateinit var scroll: ScrollView
    private lateinit var alphabetRail: LinearLayout
    /**
     * Fields holding the last successful response; render reads only these, so switching chips or
     * typing never refetches.
     */
    private var company: JSONObject? = null
    private var external: JSONArray = JSONArray()
    /**
     * Filter state that survives reloads, so a refresh keeps the chosen chip and search text.
     */
    private var scope = ContactScope.UNIFIED
    private var query = ""

    override fun create(activity: MainActivity): View {
        this.activity = activity
        val context = activity
        val content = NativeUi.column(context).apply {
            setPadding(dp(context, 14), dp(context, 9), dp(context, 34), dp(context, 24))
        }
        NativeUi.applyTopInset(content, 5)
        content.addView(NativeUi.homeHeader(context, "联系人", "新增", R.drawable.ic_lucide_plus) { showEditor(null) })

        val scopeScroll = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false }
        scopeRow = NativeUi.row(context)
        scopeScroll.addView(scopeRow)
        NativeUi.margins(scopeScroll, context, top = 13)
        content.addView(scopeScroll)

        val search = NativeUi.field(context, "搜索姓名、邮箱、部门或职务").apply {
            NativeUi.addLeadingIcon(this, R.drawable.ic_lucide_search)
            minHeight = dp(context, 43)
            isSingleLine = true
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The query is stored trimmed and lowercased because render compares it
                    // against lowercased fields; for example "  Li " becomes "li".
                    query = s?.toString()?.trim()?.lowercase().orEmpty()
                    // render writes into list, which is assigned a few lines later, so a change
                    // fired before that point is only stored.
                    if (this@ContactsScreen::list.isInitialized) render()
                }
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        NativeUi.margins(search, context, top = 10)
        content.addView(search)

        resultCaption = NativeUi.text(context, "正在读取统一联系人…", 10f, color = NativeUi.muted)
        NativeUi.margins(resultCaption, context, left = 2, top = 12, bottom = 7)
        content.addView(resultCaption)
        list = NativeUi.column(context)
        content.addView(list)
        scroll = NativeUi.scroll(context, content)
        val frame = FrameLayout(context).apply { setBackgroundColor(NativeUi.surface) }
        frame.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The rail starts hidden; renderAlphabet shows it only once there are at least two letter
        // groups.
        alphabetRail = NativeUi.column(context).apply {
            gravity = Gravity.CENTER
            setPadding(dp(context, 2), dp(context, 4), dp(context, 2), dp(context, 4))
            background = NativeUi.rounded(Color.argb(238, 255, 255, 255), Color.rgb(224, 232, 243), dp(context, 11), dp(context, 1))
            visibility = View.GONE
        }
        val railParams = FrameLayout.LayoutParams(dp(context, 26), FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            marginEnd = dp(context, 4)
        }
        frame.addView(alphabetRail, railParams)
        // The chips are drawn here with the fallback company title, then redrawn by load once the
        // company name is known.
        renderScopes()
        load()
        return NativeUi.appScaffold(activity, frame, NativeUi.AppTab.CONTACTS)
    }

    override fun onResume() {
        // A refetch runs only after create has set activity; before that, the lateinit views load
        // touches do not exist yet.
        if (this::activity.isInitialized) load()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = super.onActivityResult(requestCode, resultCode, data)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean = super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    private fun load() {
        // A loading placeholder replaces the old rows until the request callback swaps in results
        // or an error message.
        list.removeAllViews()
        resultCaption.text = "正在读取统一联系人…"
        list.addView(emptyText("正在读取联系人…"))
        activity.api.request("/v1/unified/contacts", token = activity.session.token) { result ->
            result.onSuccess { data ->
                company = data.optJSONObject("company")
                // A missing "external" array becomes empty, so unifiedContacts simply adds no
                // external rows.
                external = data.optJSONArray("external") ?: JSONArray()
                // The chips are redrawn because the company chip's title comes from the freshly
                // loaded company name.
                renderScopes()
                render()
            }
            result.onFailure {
                resultCaption.text = "联系人加载失败"
                list.removeAllViews()
                list.addView(emptyText(it.message ?: "联系人加载失败"))
                activity.toast(it.message ?: "联系人加载失败", long = true)
            }
        }
    }

    private fun renderScopes() {
        if (!this::scopeRow.isInitialized) return
        scopeRow.removeAllViews()
        // A missing or blank company name falls back to a fixed generic title for the company
        // chip.
        val organizationName = company?.optString("name")?.takeIf { it.isNotBlank() } ?: "企业通讯录"
        listOf(ContactScope.UNIFIED to "统一联系人", ContactScope.COMPANY to organizationName, ContactScope.EXTERNAL to "外部联系人")
            .forEach { (value, title) ->
                val chip = NativeUi.outlineChip(activity, title, scope == value) {
                    scope = value
                    renderScopes()
                    render()
                }
                scopeRow.addView(
                    chip,
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 36)).apply { setMarginEnd(dp(activity, 7)) },
                )
            }
    }

    private fun render() {
        list.removeAllViews()
        // With a blank query every contact passes; otherwise a contact stays if its lowercased
        // name, email or detail contains the query. The survivors are sorted by group letter, then
        // by lowercased name, then by lowercased email.
        val contacts = contacts().filter { contact ->
            query.isBlank() || listOf(contact.name, contact.email, contact.detail)
                .any { it.lowercase().contains(query) }
        }.sortedWith(
            compareBy<NativeContact>(
                { contactLetter(it) },
                { it.name.lowercase() },
                { it.email.lowercase() },
            ),
        )
        // The caption count is taken after filtering, so it reflects the search rather than the
        // whole scope.
        resultCaption.text = when (scope) {
            ContactScope.UNIFIED -> "统一联系人 · ${contacts.size} 位（企业成员与外部联系人）"
            ContactScope.COMPANY -> "企业通讯录 · ${contacts.size} 位"
            ContactScope.EXTERNAL -> "外部联系人 · ${contacts.size} 位"
        }
        // groupBy keeps the sorted order of first appearance, so each header is followed by
        // exactly its sorted rows.
        val groups = contacts.groupBy(::contactLetter)
        groups.forEach { (letter, rows) ->
            list.addView(
                NativeUi.text(activity, letter, 11f, true, NativeUi.blue)
                    .apply {
                        // The tag lets renderAlphabet locate this header by letter when a rail
                        // entry is tapped.
                        tag = "contact-letter-$letter"
                        setPadding(dp(activity, 4), dp(activity, 10), 0, dp(activity, 6))
                    },
            )
            rows.forEach(::addContactRow)
        }
        // With no matches, the message tells apart an empty scope (blank query) from a search that
        // found nothing.
        if (contacts.isEmpty()) {
            list.addView(
                emptyText(
                    if (query.isBlank()) "当前分类还没有联系人"
                    else "没有找到匹配的联系人",
                ),
            )
        }
        // The rail is built only from letters that actually have headers, so every entry has a
        // target.
        renderAlphabet(groups.keys.toList())
    }

    private fun contacts(): List<NativeContact> = unifiedContacts(company, external, scope)

    private fun contactLetter(contact: NativeContact): String {
        val initial = contact.name.trim().firstOrNull()?.uppercaseChar()
        if (initial != null && initial in 'A'..'Z') return initial.toString()
        // Fall back to the e-mail's initial when the name does not start with a Latin letter
        val emailInitial = contact.email.trim().firstOrNull()?.uppercaseChar()
        return if (emailInitial != null && emailInitial in 'A'..'Z') emailInitial.toString() else "#"
    }

    private fun renderAlphabet(letters: List<String>) {
        alphabetRail.removeAllViews()
        // "#" sorts after all letters
        val current = letters.distinct().sortedWith(compareBy { if (it == "#") "ZZZ" else it })
        alphabetRail.visibility = if (current.size > 1) View.VISIBLE else View.GONE
        current.forEach { letter ->
            alphabetRail.addView(
                NativeUi.text(activity, letter, 9f, true, NativeUi.blue).apply {
                    gravity = Gravity.CENTER
                    setOnClickListener {
                        // If the header is not found, the tap does nothing. Otherwise the header's
                        // top is relative to list, so list.top is added to get its position inside
                        // the scrolled content. The 8dp subtraction leaves a small gap above the
                        // header.
                        val target = list.findViewWithTag<View>("contact-letter-$letter") ?: return@setOnClickListener
                        scroll.smoothScrollTo(0, target.top + list.top - dp(activity, 8))
                    }
                },
                LinearLayout.LayoutParams(dp(activity, 22), dp(activity, 19)),
            )
        }
    }

    private fun addContactRow(contact: NativeContact) {
        val row = NativeUi.row(activity).apply {
            setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 8), dp(activity, 10))
            background = NativeUi.rounded(Color.WHITE, NativeUi.border, dp(activity, 12), dp(activity, 1))
            isClickable = true
            isFocusable = true
        }
        // The avatar shows the name's first character, and a fixed placeholder character when that
        // character is blank.
        val avatar = NativeUi.text(activity, contact.name.take(1).ifBlank { "联" }, 15f, bold = true, color = NativeUi.blue).apply {
            gravity = Gravity.CENTER
            background = NativeUi.rounded(NativeUi.softBlue, 0, dp(activity, 12))
        }
        row.addView(avatar, LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 42)))
        val labels = NativeUi.column(activity).apply {
            addView(NativeUi.text(activity, contact.name, 13f, bold = true))
            addView(NativeUi.text(activity, contact.email, 10f, color = NativeUi.muted).apply {
                NativeUi.margins(this, activity, top = 3)
            })
            if (contact.detail.isNotBlank()) {
                addView(NativeUi.text(activity, contact.detail, 9f, color = NativeUi.muted).apply {
                    NativeUi.margins(this, activity, top = 3)
                })
            }
        }
        row.addView(labels, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(activity, 10) })
        // Company members get a badge and a chevron with no edit action. External rows get a pen
        // button that opens the editor with that contact's raw JSON object.
        if (contact.internal) {
            val badge = NativeUi.text(activity, "企业", 9f, true, Color.rgb(37, 133, 91)).apply {
                gravity = Gravity.CENTER
                setPadding(dp(activity, 7), 0, dp(activity, 7), 0)
                background = NativeUi.rounded(Color.rgb(234, 248, 241), 0, dp(activity, 9))
            }
            row.addView(badge, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 28)))
            row.addView(
                NativeUi.icon(activity, R.drawable.ic_lucide_chevron_right, NativeUi.muted, 16),
                LinearLayout.LayoutParams(dp(activity, 22), dp(activity, 34)).apply { marginStart = dp(activity, 4) },
            )
        } else {
            row.addView(
                NativeUi.icon(activity, R.drawable.ic_lucide_pen_line, NativeUi.blue, 17, "编辑联系人")
                    .apply {
                        setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8))
                        setOnClickListener { showEditor(contact.external) }
                    },
                LinearLayout.LayoutParams(dp(activity, 34), dp(activity, 34)),
            )
        }
        // Tapping anywhere else on the row opens a compose screen addressed to the contact's
        // email.
        row.setOnClickListener {
            activity.navigate(ComposeScreen(to = contact.email))
        }
        NativeUi.margins(row, activity, bottom = 6)
        list.addView(row)
    }

    /**
     * With existing null the dialog creates a contact; otherwise it edits that JSON object and
     * also offers a delete button.
     */
    private fun showEditor(existing: JSONObject?) {
        val form = NativeUi.column(activity).apply {
            setPadding(dp(activity, 5), 0, dp(activity, 5), 0)
        }
        val name = NativeUi.field(activity, "姓名（必填）").apply { setText(existing?.optString("displayName")) }
        val email = NativeUi.field(activity, "邮箱（必填）").apply { setText(existing?.optString("email")) }
        val company = NativeUi.field(activity, "公司").apply { setText(existing?.optString("company")) }
        val department = NativeUi.field(activity, "部门").apply { setText(existing?.optString("department")) }
        val jobTitle = NativeUi.field(activity, "职务").apply { setText(existing?.optString("jobTitle")) }
        val phone = NativeUi.field(activity, "电话").apply { setText(existing?.optString("phone")) }
        val note = NativeUi.field(activity, "备注").apply { setText(existing?.optString("note")) }
        listOf(name, email, company, department, jobTitle, phone, note).forEachIndexed { index, view ->
            NativeUi.margins(view, activity, top = if (index == 0) 0 else 7)
            form.addView(view)
        }
        // The buttons are created with null listeners and given real ones in the show listener.
        // Overriding them through getButton stops AlertDialog from dismissing automatically, so a
        // failed validation keeps the form open.
        val builder = AlertDialog.Builder(activity)
            .setTitle(if (existing == null) "新增外部联系人" else "编辑外部联系人")
            .setView(ScrollView(activity).apply { addView(form) })
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", null)
        if (existing != null) builder.setNeutralButton("删除", null)
        val dialog = builder.create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val normalized = email.text.toString().trim().lowercase()
                if (name.text.isNullOrBlank() || !Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(normalized)) {
                    activity.toast("请填写姓名和正确的邮箱地址")
                    return@setOnClickListener
                }
                val body = JSONObject()
                    .put("displayName", name.text.toString().trim())
                    .put("email", normalized)
                    .put("company", company.text.toString().trim())
                    .put("department", department.text.toString().trim())
                    .put("jobTitle", jobTitle.text.toString().trim())
                    .put("phone", phone.text.toString().trim())
                    .put("note", note.text.toString().trim())
                // A new contact is POSTed to the collection; an edit is PUT to a path built from
                // the existing object's "id" passed through ApiClient.query.
                val path = if (existing == null) "/v1/unified/contacts"
                else "/v1/unified/contacts/${ApiClient.query(existing.optString("id"))}"
                activity.api.request(path, if (existing == null) "POST" else "PUT", body, activity.session.token) { saved ->
                    saved.onSuccess {
                        dialog.dismiss()
                        // After a save the view switches to the external scope so the saved
                        // contact is visible. renderScopes runs first so the chip highlight
                        // matches before the reload finishes.
                        scope = ContactScope.EXTERNAL
                        renderScopes()
                        load()
                    }
                    // On failure the dialog stays open with the entered values, so the user can
                    // retry.
                    saved.onFailure { activity.toast(it.message ?: "保存失败", long = true) }
                }
            }
            if (existing != null) {
                // A second confirmation dialog is shown on top of the editor; only its positive
                // button sends the DELETE request.
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    AlertDialog.Builder(activity)
                        .setTitle("删除联系人")
                        .setMessage("确定删除 ${existing.optString("displayName")} 吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("删除") { _, _ ->
                            activity.api.request("/v1/unified/contacts/${ApiClient.query(existing.optString("id"))}", "DELETE", token = activity.session.token) {
                                it.onSuccess {
                                    // A successful delete closes the editor and reloads, leaving
                                    // scope unchanged.
                                    dialog.dismiss()
                                    load()
                                }
                                it.onFailure { error -> activity.toast(error.message ?: "删除失败") }
                            }
                        }
                        .show()
                }
            }
        }
        dialog.show()
    }

    /**
     * Every placeholder and error message in the list uses the same contact-icon empty-state view.
     */
    private fun emptyText(value: String) = NativeUi.emptyState(activity, R.drawable.ic_lucide_contact_round, value)
}

/**
 * The contacts of one scope from GET /v1/unified/contacts: company members, then external contacts.
 */
internal fun unifiedContacts(company: JSONObject?, external: JSONArray, scope: ContactScope): List<NativeContact> {
    // Members are appended before external contacts; the duplicate filter at the end relies on
    // this order.
    val result = mutableListOf<NativeContact>()
    // UNIFIED includes both sources, COMPANY skips the external loop, and EXTERNAL skips the
    // member loop.
    if (scope != ContactScope.EXTERNAL) {
        val members = company?.optJSONArray("members") ?: JSONArray()
        for (i in 0 until members.length()) {
            val member = members.optJSONObject(i) ?: continue
            // Only a member's first email entry is used, and members without one are left out
            // because no row could address them.
            val email = member.optJSONArray("emails")?.optJSONObject(0)?.optString("email").orEmpty()
            if (email.isBlank()) continue
            // A blank display name falls back to the email, so name is never blank for a row with
            // an email.
            val name = member.optString("displayName").ifBlank { email }
            // Blank parts are dropped before joining; for example, department "Sales" with an
            // empty job title gives "Sales", with no stray separator.
            val detail = listOf(member.optString("department"), member.optString("jobTitle"))
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            result.add(NativeContact(name, email, detail, internal = true))
        }
    }
    if (scope != ContactScope.COMPANY) {
        for (i in 0 until external.length()) {
            val contact = external.optJSONObject(i) ?: continue
            val email = contact.optString("email")
            if (email.isBlank()) continue
            val name = contact.optString("displayName").ifBlank { email }
            val detail = listOf(contact.optString("company"), contact.optString("department"), contact.optString("jobTitle"))
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            // The raw JSON object travels with the row so the editor can prefill its fields and
            // read its id.
            result.add(NativeContact(name, email, detail, external = contact))
        }
    }
    val seen = mutableSetOf<String>()
    return result.filter { seen.add(it.email.lowercase()) }
}
