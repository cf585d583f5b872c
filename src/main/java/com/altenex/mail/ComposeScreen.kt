/*
 * Builds the mail compose form for new, reply and forward modes, checks what the user entered, and
 * submits it either as a send or as a draft save. create() builds the views and the list of sender
 * accounts. applyAccount() refills the identity spinner and can forget the saved draft, and
 * submit() posts a multipart upload when attachments exist and a JSON body otherwise, with
 * complete() handling the response. After a draft save the returned folder and uid are kept, so
 * later saves replace that draft and a successful send permanently deletes it. Files come back
 * through onActivityResult, and the contact dialog filters and toggles choices through the
 * companion renderer.
 */
package com.altenex.mail

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * source is the message being replied to or forwarded. mode is matched against "reply" and
 * "forward", and any other value is treated as new mail. to prefills the recipient field, and
 * requestedMailboxId picks the preferred sender account.
 */
class ComposeScreen(
    private val source: JSONObject? = null,
    private val mode: String = "new",
    to: String? = null,
    private val requestedMailboxId: String? = null,
) : NativeScreen {
    /**
     * Copied here because inside the class body the name to refers to the recipient EditText, and
     * create() still needs the constructor value.
     */
    private val initialRecipient = to
    private lateinit var activity: MainActivity
    private lateinit var account: Spinner
    private lateinit var from: Spinner
    private lateinit var to: EditText
    private lateinit var cc: EditText
    private lateinit var bcc: EditText
    private lateinit var subject: EditText
    private lateinit var body: EditText
    private lateinit var attachmentList: LinearLayout
    /**
     * Holds only the accounts that passed the send check in create(). The spinner positions and
     * accountIndex index into this list.
     */
    private var accounts: List<JSONObject> = emptyList()
    private var accountIndex = 0
    /**
     * Set just before a request goes out and cleared in complete(), so repeated taps can't submit
     * twice.
     */
    private var submitting = false
    /**
     * Lines up position by position with the from spinner's entries, so submit() reads the sender
     * address by the spinner's selected position.
     */
    private var identityEmails: List<String> = emptyList()
    /**
     * Set from a successful draft save together with savedDraftUID. They make later saves replace
     * that draft and a final send delete it, and applyAccount clears both when the user switches
     * mailbox.
     */
    private var savedDraftFolder: String? = null
    private var savedDraftUID: Int? = null
    private val attachments = mutableListOf<UploadPart>()

    override fun create(activity: MainActivity): View {
        this.activity = activity
        val root = NativeUi.column(activity).apply {
            setPadding(NativeUi.dp(activity, 14), NativeUi.dp(activity, 18), NativeUi.dp(activity, 14), NativeUi.dp(activity, 28))
        }
        root.addView(
            NativeUi.pageHeader(
                activity,
                when (mode) {
                    "reply" -> "回复邮件"
                    "forward" -> "转发邮件"
                    else -> "写邮件"
                },
            ) { activity.navigateBack() },
        )

        // When no account may send, the screen shows only a notice and a back button, and none of
        // the form fields below get created.
        accounts = activity.session.accountObjects().filter { accountAllows(it, "send") }
        if (accounts.isEmpty()) {
            root.addView(NativeUi.text(activity, "当前账号的邮箱均为只读权限，请联系企业管理员调整授权。", 13f, false, NativeUi.muted).also {
                NativeUi.margins(it, activity, top = 20)
            })
            root.addView(NativeUi.button(activity, "返回", false) { activity.navigateBack() }.also {
                NativeUi.margins(it, activity, top = 12)
            })
            return NativeUi.scroll(activity, root)
        }

        // Prefer the requested mailbox as sender. Falls back to the
        // session's current mailbox when none is requested or the
        // requested id isn't one we can send from.
        val requestedIndex = accounts.indexOfFirst { it.optString("mailboxId") == requestedMailboxId }
        accountIndex = if (requestedIndex >= 0) {
            requestedIndex
        } else {
            // indexOfFirst gives -1 when the session's mailbox isn't among the sendable accounts,
            // and coerceAtLeast turns that into 0, so the first account is used.
            accounts.indexOfFirst { it.optString("mailboxId") == activity.session.selectedMailboxId }.coerceAtLeast(0)
        }
        account = Spinner(activity).apply {
            adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                accounts.map { "${it.optString("label").ifBlank { it.optString("email") }} · ${it.optString("email")}" },
            )
            setSelection(accountIndex)
        }
        from = Spinner(activity)
        to = NativeUi.field(activity, "收件人，多个地址用逗号分隔")
        if (!initialRecipient.isNullOrBlank()) {
            to.setText(initialRecipient)
        }
        cc = NativeUi.field(activity, "抄送（选填）")
        bcc = NativeUi.field(activity, "密送（选填）")
        cc.setText(MailPreferenceStore.string(activity, MailPreferenceStore.DEFAULT_CC))
        bcc.setText(MailPreferenceStore.string(activity, MailPreferenceStore.DEFAULT_BCC))
        subject = NativeUi.field(activity, "主题")
        body = NativeUi.field(activity, "邮件正文", multiline = true)
        val originalSubject = source?.optString("subject").orEmpty()
        if (mode == "reply") {
            // In reply mode the first sender of the source replaces any recipient passed in
            // through the constructor.
            to.setText(source?.optJSONArray("from")?.optJSONObject(0)?.optString("address").orEmpty())
            // The prefix check ignores case, so "RE: plan" is kept as it is while "plan" becomes
            // "Re: plan". Forward handles "Fwd:" the same way.
            subject.setText(if (originalSubject.startsWith("Re:", ignoreCase = true)) originalSubject else "Re: $originalSubject")
        } else if (mode == "forward") {
            subject.setText(if (originalSubject.startsWith("Fwd:", ignoreCase = true)) originalSubject else "Fwd: $originalSubject")
            val originalSender = addressList(source?.optJSONArray("from"))
            val originalBody = source?.optString("text").orEmpty()
            // The forwarded block quotes the original senders, subject and plain-text body below
            // two blank lines where the user types.
            body.setText("\n\n---------- 转发邮件 ----------\n发件人：${originalSender}\n主题：${originalSubject}\n\n$originalBody")
        }
        if (MailPreferenceStore.boolean(activity, MailPreferenceStore.SIGNATURE_ENABLED, false)) {
            val signature = MailPreferenceStore.string(activity, MailPreferenceStore.SIGNATURE).trim()
            if (signature.isNotBlank()) {
                val current = body.text.toString()
                // The signature goes ahead of any existing body, so in forward mode the quoted
                // block follows it. A body made only of whitespace is dropped.
                body.setText("\n\n-- \n$signature${if (current.isNotBlank()) current else ""}")
            }
        }
        root.addView(account.also { NativeUi.margins(it, activity, top = 12) })
        root.addView(from.also { NativeUi.margins(it, activity, top = 9) })
        root.addView(NativeUi.row(activity).apply {
            addView(to, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(
                NativeUi.iconChip(activity, R.drawable.ic_lucide_contact_round, ContactPickerLauncher(this@ComposeScreen)).apply {
                    contentDescription = "选择联系人"
                },
                LinearLayout.LayoutParams(NativeUi.dp(activity, 44), NativeUi.dp(activity, 44)).apply { marginStart = NativeUi.dp(activity, 8) },
            )
        }.also { NativeUi.margins(it, activity, top = 9) })
        val recipientOptions = NativeUi.column(activity).apply {
            // The section is hidden only when both default Cc and Bcc are blank.
            visibility = if (cc.text.isBlank() && bcc.text.isBlank()) View.GONE else View.VISIBLE
            addView(cc)
            addView(bcc.also { NativeUi.margins(it, activity, top = 8) })
        }
        val optionsToggle = NativeUi.text(activity, if (recipientOptions.visibility == View.VISIBLE) "− 收起抄送 / 密送" else "＋ 添加抄送 / 密送", 11f, true, NativeUi.blue).apply {
            setPadding(NativeUi.dp(activity, 3), NativeUi.dp(activity, 8), NativeUi.dp(activity, 3), NativeUi.dp(activity, 8))
            setOnClickListener {
                recipientOptions.visibility = if (recipientOptions.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                text = if (recipientOptions.visibility == View.VISIBLE) "− 收起抄送 / 密送" else "＋ 添加抄送 / 密送"
            }
        }
        root.addView(optionsToggle.also { NativeUi.margins(it, activity, top = 2) })
        root.addView(recipientOptions)
        root.addView(subject.also { NativeUi.margins(it, activity, top = 9) })
        root.addView(body.also { NativeUi.margins(it, activity, top = 9) })
        // Runs before the listener below is attached, filling the identity spinner without
        // touching any saved draft.
        applyAccount(accountIndex, clearDraft = false)

        account.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner also reports its initial selection. Comparing against accountIndex
                // ignores that report and any re-selection, so only a real switch resets the
                // identities and forgets the draft saved under the previous mailbox.
                if (position != accountIndex) applyAccount(position, clearDraft = true)
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }
        // Created only after applyAccount. updateAttachmentList checks whether this lateinit is
        // initialized so that calls made before this point are skipped.
        attachmentList = NativeUi.column(activity).also {
            root.addView(it.also { view -> NativeUi.margins(view, activity, top = 10) })
        }
        updateAttachmentList()
        root.addView(NativeUi.row(activity).apply {
            addView(
                NativeUi.button(activity, "添加附件", false) { pickAttachments() },
                LinearLayout.LayoutParams(0, NativeUi.dp(activity, 44), 1f),
            )
            addView(
                NativeUi.text(activity, "最多 10 个，总大小不超过 20 MB", 9f, false, NativeUi.muted).apply {
                    gravity = Gravity.CENTER_VERTICAL or Gravity.END
                },
                LinearLayout.LayoutParams(0, NativeUi.dp(activity, 44), 1f).apply { marginStart = NativeUi.dp(activity, 8) },
            )
        }.also { NativeUi.margins(it, activity, top = 6) })
        root.addView(NativeUi.row(activity).apply {
            addView(
                NativeUi.button(activity, "保存草稿", false) { submit(draft = true) },
                LinearLayout.LayoutParams(0, NativeUi.dp(activity, 48), 1f),
            )
            addView(
                NativeUi.button(activity, "发送邮件") { submit(draft = false) },
                LinearLayout.LayoutParams(0, NativeUi.dp(activity, 48), 1f).apply { marginStart = NativeUi.dp(activity, 8) },
            )
        }.also { NativeUi.margins(it, activity, top = 12) })
        return NativeUi.scroll(activity, root)
    }

    /**
     * Out-of-range indexes are ignored. Otherwise the method makes the account the session's
     * selected mailbox and rebuilds the sender choices from its identities.
     */
    private fun applyAccount(index: Int, clearDraft: Boolean) {
        val selectedAccount = accounts.getOrNull(index) ?: return
        accountIndex = index
        activity.session.select(selectedAccount.optString("mailboxId"))
        val configuredIdentities = selectedAccount.optJSONArray("identities") ?: JSONArray()
        val identities = buildList {
            // This lambda parameter hides the method's index, which has already been stored in
            // accountIndex. Identities without an email are skipped.
            repeat(configuredIdentities.length()) { index ->
                configuredIdentities.optJSONObject(index)
                    ?.takeIf { it.optString("email").isNotBlank() }
                    ?.let(::add)
            }
        }
        // When no usable identity exists, the account's own email becomes the only sender choice.
        identityEmails = identities.map { it.optString("email") }.ifEmpty {
            listOf(selectedAccount.optString("email"))
        }
        val labels = identities.map { item ->
            val name = item.optString("name").ifBlank { item.optString("label") }
            val email = item.optString("email")
            if (name.isBlank() || name.equals(email, ignoreCase = true)) email
            else "$name <$email>"
        }
        from.adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            labels.ifEmpty { identityEmails },
        )
        from.setSelection(0)
        if (clearDraft) {
            savedDraftFolder = null
            savedDraftUID = null
        }
    }

    private fun pickAttachments() {
        // The ten-file limit is checked here before the picker opens, and again in
        // onActivityResult when trimming the picked files.
        if (attachments.size >= 10) {
            activity.toast("最多添加 10 个附件")
            return
        }
        activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            addCategory(Intent.CATEGORY_OPENABLE)
        }, 801)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only request code 801 is claimed. A cancelled pick still returns true but changes
        // nothing.
        if (requestCode != 801) return false
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A single pick arrives in data, a multiple pick in clipData. Both are collected,
            // duplicates are removed, and the list is cut to the free slots: with 8 attached and 5
            // picked, only the first 2 are kept.
            val uris = buildList {
                data.data?.let(::add)
                data.clipData?.let { clip -> repeat(clip.itemCount) { add(clip.getItemAt(it).uri) } }
            }.distinct().take(10 - attachments.size)
            // Each file is read fully into memory. A read that throws shows a toast and is
            // skipped, and a stream that can't be opened (null) is skipped without a message.
            val selected = uris.mapNotNull { uri ->
                runCatching {
                    uploadPart(activity, uri, "attachment") ?: return@mapNotNull null
                }.getOrElse {
                    activity.toast("附件读取失败")
                    null
                }
            }
            // The limit is all-or-nothing per pick, at 20 × 1024 × 1024 = 20,971,520 bytes. With
            // 15 MiB attached, adding 6 MiB gives 21 MiB, so the whole new batch is rejected.
            val nextTotal = (attachments + selected).sumOf { it.bytes.size.toLong() }
            if (nextTotal > 20L * 1024L * 1024L) {
                activity.toast("附件总大小不能超过 20MB", long = true)
            } else {
                attachments.addAll(selected)
            }
            // Runs even when the batch was rejected, which re-renders the unchanged list.
            updateAttachmentList()
        }
        return true
    }

    private fun updateAttachmentList() {
        if (!::attachmentList.isInitialized) return
        attachmentList.removeAllViews()
        if (attachments.isEmpty()) {
            attachmentList.addView(NativeUi.text(activity, "暂无附件", 11f, false, NativeUi.muted))
            return
        }
        // Every remove button keeps the index it had when drawn. Each removal rebuilds all rows,
        // so the indexes stay current.
        attachments.forEachIndexed { index, item ->
            attachmentList.addView(
                NativeUi.row(activity).apply {
                    setPadding(NativeUi.dp(activity, 10), NativeUi.dp(activity, 8), NativeUi.dp(activity, 7), NativeUi.dp(activity, 8))
                    background = NativeUi.rounded(Color.WHITE, NativeUi.border, NativeUi.dp(activity, 9), NativeUi.dp(activity, 1))
                    addView(
                        NativeUi.column(activity).apply {
                            addView(NativeUi.text(activity, item.filename, 11f, true, NativeUi.dark).apply {
                                maxLines = 1
                                ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
                            })
                            addView(NativeUi.text(activity, fileSizeLabel(item.bytes.size.toLong()), 9f, false, NativeUi.muted))
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                    )
                    addView(
                        NativeUi.button(activity, "移除", false) {
                            attachments.removeAt(index)
                            updateAttachmentList()
                        },
                        LinearLayout.LayoutParams(NativeUi.dp(activity, 66), NativeUi.dp(activity, 36)),
                    )
                }.also { NativeUi.margins(it, activity, bottom = 5) },
            )
        }
    }

    private fun addresses(value: String) =
        value.split(Regex("[,，;；\\s]+")).map(String::trim).filter(String::isNotBlank)

    private fun validAddresses(values: List<String>) =
        values.all { Regex("^\\S+@\\S+\\.\\S+$").matches(it) } || values.isEmpty()

    /**
     * Checks run in this order: the busy guard, a required To for sends only, the format of To, Cc
     * and Bcc together, the optional empty-subject prompt, non-empty drafts, then the account and
     * its token.
     */
    private fun submit(draft: Boolean, subjectConfirmed: Boolean = false) {
        if (submitting) return
        val recipients = addresses(to.text.toString())
        if (!draft && recipients.isEmpty()) {
            activity.toast("请填写收件人")
            return
        }
        val cc = addresses(cc.text.toString())
        val bcc = addresses(bcc.text.toString())
        if (!validAddresses(recipients + cc + bcc)) {
            activity.toast("收件地址格式不正确")
            return
        }
        if (!draft && subject.text.toString().trim().isEmpty() && !subjectConfirmed &&
            MailPreferenceStore.boolean(activity, MailPreferenceStore.CONFIRM_EMPTY_SUBJECT)
        ) {
            // Confirming calls submit again with subjectConfirmed set, so this prompt is skipped
            // but every other check runs again on the current field values.
            android.app.AlertDialog.Builder(activity)
                .setTitle("未填写主题")
                .setMessage("仍然发送这封邮件吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("发送") { _, _ -> submit(false, subjectConfirmed = true) }
                .show()
            return
        }
        // Only To, subject, body and attachments count here, so a draft holding nothing but Cc or
        // Bcc is refused.
        if (draft && recipients.isEmpty() &&
            subject.text.toString().trim().isEmpty() &&
            body.text.toString().trim().isEmpty() &&
            attachments.isEmpty()
        ) {
            activity.toast("请先输入一些内容")
            return
        }
        val selectedAccount = accounts.getOrNull(accountIndex)
        if (selectedAccount == null) {
            activity.toast("发件邮箱无效")
            return
        }
        // A blank token stops the submit before submitting is set, so the user can try again.
        val token = selectedAccount.optString("token").takeIf { it.isNotBlank() } ?: run {
            activity.toast("发件邮箱登录已失效")
            return
        }
        val references = JSONArray()
        val originalReferences = source?.optJSONArray("references") ?: JSONArray()
        // Blank references from the source are dropped. On a reply the source's messageId is added
        // once, e.g. ["<a>"] plus "<b>" gives ["<a>", "<b>"].
        repeat(originalReferences.length()) { index ->
            originalReferences.optString(index).takeIf(String::isNotBlank)?.let(references::put)
        }
        val originalMessageId = source?.optString("messageId").orEmpty()
        if (mode == "reply" && originalMessageId.isNotBlank()) {
            var present = false
            repeat(references.length()) { index ->
                if (references.optString(index) == originalMessageId) present = true
            }
            if (!present) references.put(originalMessageId)
        }
        // These are the form fields for the multipart path: the address lists and references are
        // sent as JSON strings, and from is empty when the spinner position has no matching email.
        val fields = mapOf(
            "from" to identityEmails.getOrNull(from.selectedItemPosition).orEmpty(),
            "to" to JSONArray(recipients).toString(),
            "cc" to JSONArray(cc).toString(),
            "bcc" to JSONArray(bcc).toString(),
            "subject" to subject.text.toString().trim(),
            "text" to body.text.toString(),
            "inReplyTo" to if (mode == "reply") source?.optString("messageId").orEmpty() else "",
            "references" to references.toString(),
            "attachmentNames" to JSONArray(attachments.map { it.filename }).toString(),
        )
        // A replace is requested only when a previous draft save in this session returned both a
        // folder and a uid. The folder goes through ApiClient.query before it enters the URL.
        val replaceQuery = if (draft && savedDraftFolder != null && savedDraftUID != null) {
            "?replaceFolder=${ApiClient.query(savedDraftFolder!!)}&replaceUid=$savedDraftUID"
        } else ""
        val endpoint = if (draft) "/v1/messages/drafts$replaceQuery" else "/v1/messages/send"
        submitting = true
        // With attachments the fields map is uploaded as-is, so inReplyTo and references go out in
        // every mode. The JSON path adds them only for replies.
        if (attachments.isNotEmpty()) {
            activity.api.upload(endpoint, fields, attachments, token) { result ->
                complete(result, draft)
            }
        } else {
            val json = JSONObject()
                .put("from", fields["from"])
                .put("to", JSONArray(recipients))
                .put("cc", JSONArray(cc))
                .put("bcc", JSONArray(bcc))
                .put("subject", fields["subject"])
                .put("text", fields["text"])
                .put("attachments", JSONArray())
            if (mode == "reply") {
                json.put("inReplyTo", fields["inReplyTo"])
                json.put("references", references)
            }
            activity.api.request(endpoint, "POST", json, token) { result -> complete(result, draft) }
        }
    }

    private fun complete(result: Result<Any?>, draft: Boolean) {
        // Cleared before the result is checked, so both success and failure allow another submit.
        submitting = false
        result.onSuccess {
            val successPayload = it as JSONObject
            if (draft) {
                val stored = successPayload.optJSONObject("draft")
                // A blank folder or a uid of 0 or less is stored as null, so the next save creates
                // a new draft instead of replacing one.
                savedDraftFolder = stored?.optString("folder")?.takeIf(String::isNotBlank)
                savedDraftUID = stored?.optInt("uid")?.takeIf { value -> value > 0 }
                activity.toast("草稿已保存")
            } else {
                val finish = {
                    activity.toast("邮件已发送")
                    activity.navigateBack()
                }
                val committedFolder = savedDraftFolder
                val committedUID = savedDraftUID
                // When this composition was saved as a draft, that draft is permanently deleted
                // after the send, using the current account's token. The screen closes whatever
                // that delete returns.
                if (committedFolder != null && committedUID != null) {
                    val action = JSONObject()
                        .put("action", "permanent_delete")
                        .put("uids", JSONArray().put(committedUID))
                    val committedToken = accounts.getOrNull(accountIndex)?.optString("token")
                    activity.api.request(
                        "/v1/messages/actions?folder=${ApiClient.query(committedFolder)}",
                        "POST",
                        action,
                        committedToken,
                    ) { finish() }
                } else {
                    finish()
                }
            }
        }
        // Shows the error's own message when it has one, otherwise a fallback that depends on
        // draft.
        result.onFailure { activity.toast(it.message ?: if (draft) "草稿保存失败" else "发送失败", long = true) }
    }

    /**
     * Flattened entries from unifiedContacts, holding only the fields the picker rows display and
     * filter on.
     */
    data class ContactChoice(val name: String, val email: String, val detail: String)

    /** 从统一联系人中挑选收件人，选中的地址加入收件人一栏。 */
    fun showContactPicker() {
        /**
         * Loads contacts with the session token rather than the selected sender account's token.
         */
        activity.api.request("/v1/unified/contacts", token = activity.session.token) { result ->
            result.onSuccess { data -> openContactPicker(contactChoices(data)) }
            result.onFailure { activity.toast(it.message ?: "联系人加载失败", long = true) }
        }
    }

    private fun contactChoices(data: JSONObject): List<ContactChoice> =
        unifiedContacts(data.optJSONObject("company"), data.optJSONArray("external") ?: JSONArray(), ContactScope.UNIFIED)
            .map { ContactChoice(it.name, it.email, it.detail) }

    private fun openContactPicker(choices: List<ContactChoice>) {
        // Addresses already in To are shown as added and are not picked again.
        val existing = addresses(to.text.toString()).map(String::lowercase).toSet()
        // Keeps tap order, so picked addresses are appended to To in the order they were chosen.
        val selected = LinkedHashSet<String>()
        // A mutable holder, so the static renderer and the text watcher can reach the dialog,
        // which is only built further down.
        val dialog = Ref.ObjectRef<AlertDialog?>()
        val search = NativeUi.field(activity, "搜索姓名、邮箱或部门").apply {
            NativeUi.addLeadingIcon(this, R.drawable.ic_lucide_search)
            minHeight = NativeUi.dp(activity, 43)
            isSingleLine = true
        }
        val caption = NativeUi.text(activity, "", 10f, false, NativeUi.muted)
        val rows = NativeUi.column(activity)
        val content = NativeUi.column(activity).apply {
            setPadding(NativeUi.dp(activity, 16), NativeUi.dp(activity, 8), NativeUi.dp(activity, 16), 0)
            addView(search)
            addView(caption.also { NativeUi.margins(it, activity, left = 2, top = 8, bottom = 6) })
            addView(ScrollView(activity).apply { addView(rows) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(activity, 320)))
        }
        dialog.element = AlertDialog.Builder(activity)
            .setTitle("选择收件人")
            .setView(content)
            .setNegativeButton("取消", null)
            .setPositiveButton("添加") { _, _ ->
                val current = addresses(to.text.toString())
                // To is read again at confirm time, and any pick already present there, ignoring
                // case, is skipped before everything is joined with ", ".
                val added = selected.filter { email -> current.none { it.equals(email, ignoreCase = true) } }
                to.setText((current + added).joinToString(", "))
            }
            .create()
        search.addTextChangedListener(ContactPickerTextWatcher(search, rows, choices, caption, this, existing, selected, dialog))
        // The dialog is shown before the first render because AlertDialog buttons exist only after
        // show(). The render can then disable the add button while nothing is selected.
        dialog.element?.show()
        renderContactChoices(search, rows, choices, caption, this, existing, selected, dialog, "")
    }

    companion object {
        /**
         * Lists the choices whose name, email or detail contain the query; tapping a row checks or
         * unchecks it and renders again with the search box's current text.
         */
        fun renderContactChoices(
            search: EditText,
            rows: LinearLayout,
            choices: List<ContactChoice>,
            caption: TextView,
            screen: ComposeScreen,
            existing: Set<String>,
            selected: LinkedHashSet<String>,
            dialog: Ref.ObjectRef<AlertDialog?>,
            query: String,
        ) {
            val activity = screen.activity
            // The query is trimmed and lowercased. A blank query matches every contact, and
            // otherwise a contact matches when its name, email or detail contains the query,
            // ignoring case; "sa" matches the detail "Sales".
            val keyword = query.trim().lowercase()
            val matches = choices.filter { choice ->
                keyword.isBlank() || listOf(choice.name, choice.email, choice.detail).any { it.lowercase().contains(keyword) }
            }
            rows.removeAllViews()
            matches.forEach { choice ->
                val added = choice.email.lowercase() in existing
                rows.addView(NativeUi.row(activity).apply {
                    setPadding(NativeUi.dp(activity, 4), NativeUi.dp(activity, 7), NativeUi.dp(activity, 4), NativeUi.dp(activity, 7))
                    addView(CheckBox(activity).apply {
                        // Contacts already in To show as checked and disabled. The checkbox takes
                        // no clicks, so taps reach the row's click handler instead.
                        isChecked = added || choice.email in selected
                        isEnabled = !added
                        isClickable = false
                        isFocusable = false
                        NativeUi.tintCheckbox(this)
                    })
                    addView(NativeUi.column(activity).apply {
                        addView(NativeUi.text(activity, choice.name, 13f, true))
                        addView(NativeUi.text(activity, if (added) "${choice.email} · 已在收件人中" else choice.email, 10f, false, NativeUi.muted).apply {
                            NativeUi.margins(this, activity, top = 3)
                        })
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = NativeUi.dp(activity, 6) })
                    if (!added) {
                        isClickable = true
                        setOnClickListener {
                            // remove returns false when the email wasn't selected, in which case
                            // it is added, so each tap toggles it. The list is then rebuilt with
                            // whatever text is in the search box.
                            if (!selected.remove(choice.email)) selected.add(choice.email)
                            renderContactChoices(search, rows, choices, caption, screen, existing, selected, dialog, search.text.toString())
                        }
                    }
                })
            }
            if (matches.isEmpty()) {
                // Distinguishes an empty contact list from a filter that matched nothing.
                rows.addView(NativeUi.text(activity, if (choices.isEmpty()) "还没有联系人" else "没有找到匹配的联系人", 12f, false, NativeUi.muted).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, NativeUi.dp(activity, 30), 0, NativeUi.dp(activity, 30))
                })
            }
            // The selected count includes picks hidden by the current filter.
            caption.text = "找到 ${matches.size} 位联系人 · 已选 ${selected.size} 位"
            // Before the dialog is shown there is no button, and the safe call skips this.
            dialog.element?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = selected.isNotEmpty()
        }
    }
}

/**
 * A picked file as an upload part named [name], or null when its stream can't be opened.
 */
internal fun uploadPart(activity: MainActivity, uri: Uri, name: String): UploadPart? {
    // The whole stream is read into memory. A provider that returns no stream gives null, and a
    // missing MIME type falls back to application/octet-stream.
    val bytes = activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    return UploadPart(
        name = name,
        filename = displayName(activity, uri),
        bytes = bytes,
        contentType = activity.contentResolver.getType(uri) ?: "application/octet-stream",
    )
}

/**
 * Uses the provider's DISPLAY_NAME when present. Otherwise it takes the part after the last slash
 * of the final path segment, e.g. "primary:Download/a.pdf" gives "a.pdf", and "attachment" when
 * even that is missing.
 */
private fun displayName(activity: MainActivity, uri: Uri): String {
    val cursor = activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
    val name = cursor?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
    if (!name.isNullOrBlank()) return name
    return uri.lastPathSegment?.substringAfterLast('/') ?: "attachment"
}
