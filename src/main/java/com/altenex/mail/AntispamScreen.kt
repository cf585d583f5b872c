/*
 * Shows each mailbox's anti-spam whitelist and blacklist rules and lets the user add, change and
 * delete them through the unified antispam API. load fetches the mailbox settings and then the
 * policy lists, and only when both succeed passes them to render, which rebuilds one card per
 * mailbox. Each edit dialog sends one request and calls load again on success, so the screen
 * redraws from server state instead of patching views. create must assign activity and root before
 * load, render or any dialog runs.
 */
package com.altenex.mail

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import org.json.JSONArray
import org.json.JSONObject

class AntispamScreen : NativeScreen {
    /**
     * Assigned in create; onResume checks whether it is initialized to tell if the screen has been
     * built yet.
     */
    private lateinit var activity: MainActivity
    /**
     * Page container: its first two children are kept across renders, and everything after them is
     * mailbox cards.
     */
    private lateinit var root: LinearLayout

    override fun create(activity: MainActivity): View {
        this.activity = activity
        root = page(activity, "反垃圾与黑白名单", "默认接收全部邮件，不按垃圾评分拦截。白名单优先放行；黑名单可选择进垃圾箱或拒收。代收邮箱由原服务商管理。")
        load()
        return NativeUi.scroll(activity, root)
    }

    override fun onResume() {
        // onResume can arrive before create has assigned activity, so the reload is skipped until
        // then; after that, every resume refetches both lists.
        if (::activity.isInitialized) load()
    }

    /**
     * Both results are passed unchanged to the NativeScreen defaults; nothing in this screen
     * starts activities or requests permissions.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = super.onActivityResult(requestCode, resultCode, data)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    private fun load() {
        // The policies request is issued only inside the settings callback, so render never
        // receives policies without settings. A success whose body is null renders nothing and
        // shows no toast.
        activity.api.request("/v1/unified/antispam", token = activity.session.token) { settingsResult ->
            val settings = settingsResult.getOrNull()
            if (settingsResult.isSuccess && settings != null) {
                activity.api.request("/v1/unified/antispam/policies", token = activity.session.token) { policiesResult ->
                    val policies = policiesResult.getOrNull()
                    if (policiesResult.isSuccess && policies != null) {
                        // Both responses keep their per-mailbox arrays under "mailboxes"; a
                        // missing key becomes an empty array, which renders no cards.
                        val mailboxes = settings.optJSONArray("mailboxes") ?: JSONArray()
                        val policyGroups = policies.optJSONArray("mailboxes") ?: JSONArray()
                        render(mailboxes, policyGroups)
                    }
                    policiesResult.exceptionOrNull()?.let { activity.toast(it.message ?: "黑白名单加载失败") }
                }
            }
            // Reached on settings failure, in which case the nested policies request was never
            // sent; the server message is preferred over the fixed text.
            settingsResult.exceptionOrNull()?.let { activity.toast(it.message ?: "反垃圾设置加载失败") }
        }
    }

    private fun render(mailboxes: JSONArray, policies: JSONArray) {
        // Removes every view after the first two children, so each reload replaces the earlier
        // cards instead of adding to them.
        while (root.childCount > 2) root.removeViewAt(2)
        for (index in 0 until mailboxes.length()) {
            val group = mailboxes.optJSONObject(index) ?: continue
            // Pairs the mailbox with its policy group by comparing "id" strings; the first match
            // wins, and with no match the policy set below is empty.
            val policy = (0 until policies.length()).asSequence()
                .mapNotNull { policies.optJSONObject(it) }
                .firstOrNull { it.optString("id") == group.optString("id") }
            root.addView(NativeUi.card(activity, NativeUi.column(activity).apply {
                addView(NativeUi.text(activity, group.optString("email"), 14f, true))
                // A non-blank server "message" replaces the built-in hint, which differs for
                // editable and read-only mailboxes.
                addView(NativeUi.text(activity, group.optString("message").ifBlank { if (group.optBoolean("editable")) "默认接收全部邮件。黑名单可设置：移入垃圾箱 / 直接拒收。" else "当前邮箱暂不支持管理黑白名单" }, 10f, false, NativeUi.muted).also {
                    NativeUi.margins(it, activity, 0, 4)
                })
                // Read-only mailboxes show only the address and hint: no add button and no
                // entries, even if policies exist for them.
                if (group.optBoolean("editable")) {
                    addView(NativeUi.button(activity, "新增黑白名单", false) { showPolicyEditor(group) }.also { NativeUi.margins(it, activity, 0, 7) })
                    val policySet = policy?.optJSONObject("policies") ?: JSONObject()
                    listOf("whitelist" to "白名单（优先放行）", "blacklist" to "黑名单（进垃圾箱 / 拒收）").forEach { (listName, title) ->
                        val entries = policySet.optJSONArray(listName) ?: JSONArray()
                        // A list heading appears only when that list has entries.
                        if (entries.length() > 0) {
                            addView(NativeUi.text(activity, title, 12f, true).also { NativeUi.margins(it, activity, 0, 9) })
                        }
                        for (entryIndex in 0 until entries.length()) {
                            val entry = entries.optJSONObject(entryIndex) ?: continue
                            // Only the exact action "delete" is shown as rejection; any other or
                            // missing blacklist action is shown as moving to trash.
                            val actionText = if (listName == "blacklist") { if (entry.optString("action") == "delete") "直接拒收" else "移入垃圾箱" } else "优先进入收件箱"
                            addView(NativeUi.row(activity).apply {
                                addView(NativeUi.text(activity, "${entry.optString("sender")} · $actionText", 10f, false), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                                // Inherited entries are display-only and get neither the action
                                // button nor the delete button.
                                if (listName == "blacklist" && !entry.optBoolean("inherited")) {
                                    addView(NativeUi.button(activity, "方式", false) { changeBlacklistAction(group, entry) }, LinearLayout.LayoutParams(NativeUi.dp(activity, 58), NativeUi.dp(activity, 36)).apply { marginEnd = NativeUi.dp(activity, 4) })
                                }
                                if (!entry.optBoolean("inherited")) {
                                    addView(NativeUi.button(activity, "删除", false) { deletePolicy(group, entry) }, LinearLayout.LayoutParams(NativeUi.dp(activity, 58), NativeUi.dp(activity, 36)))
                                }
                            }.also { row -> NativeUi.margins(row, activity, 0, 4) })
                        }
                    }
                }
            }).also { NativeUi.margins(it, activity, 0, 0, 0, 8) })
        }
    }

    private fun showPolicyEditor(group: JSONObject) {
        val content = NativeUi.column(activity)
        val listSelector = Spinner(activity)
        val listItems = listOf("白名单（优先放行）", "黑名单")
        listSelector.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, listItems)
        val senderInput = NativeUi.field(activity, "完整邮箱或 *@example.com")
        val actionSelector = Spinner(activity)
        val actionItems = listOf("移入垃圾箱", "直接拒收")
        actionSelector.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, actionItems)
        content.addView(listSelector)
        content.addView(senderInput.also { NativeUi.margins(it, activity, 0, 7) })
        content.addView(actionSelector.also { NativeUi.margins(it, activity, 0, 7) })
        AlertDialog.Builder(activity)
            .setTitle("新增黑白名单")
            .setView(content)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val listName = if (listSelector.selectedItemPosition == 0) "whitelist" else "blacklist"
                val body = JSONObject()
                    .put("list", listName)
                    .put("sender", senderInput.text.toString().trim().lowercase())
                // The action spinner is always shown but read only for blacklist rules: position 0
                // sends "trash", position 1 "delete".
                if (listName == "blacklist") body.put("action", if (actionSelector.selectedItemPosition == 0) "trash" else "delete")
                // The rule is posted under the mailbox group's id, and a success reloads the whole
                // screen to show it.
                activity.api.request("/v1/unified/antispam/${group.optString("id")}/policies", "POST", body, token = activity.session.token) { result ->
                    if (result.isSuccess) load()
                    result.exceptionOrNull()?.let { activity.toast(it.message ?: "保存失败", true) }
                }
            }
            .show()
    }

    private fun changeBlacklistAction(group: JSONObject, policy: JSONObject) {
        val targets = arrayOf("移入垃圾箱", "直接拒收")
        AlertDialog.Builder(activity)
            .setTitle(policy.optString("sender"))
            .setItems(targets) { _, choice ->
                val action = if (choice == 0) "trash" else "delete"
                // PATCHes only the action of the rule, addressed by its own id; choice 0 maps to
                // "trash" and 1 to "delete", matching the order of the items.
                activity.api.request(
                    "/v1/unified/antispam/${group.optString("id")}/policies/${policy.optString("id")}",
                    "PATCH",
                    JSONObject().put("action", action),
                    token = activity.session.token,
                ) { result ->
                    if (result.isSuccess) load()
                    result.exceptionOrNull()?.let { activity.toast(it.message ?: "更新失败", true) }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The DELETE request is sent only from the confirm button; cancelling leaves the rule
     * untouched, and a success reloads the lists.
     */
    private fun deletePolicy(group: JSONObject, policy: JSONObject) {
        AlertDialog.Builder(activity)
            .setTitle("删除规则")
            .setMessage("确定删除 ${policy.optString("sender")} 吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                activity.api.request(
                    "/v1/unified/antispam/${group.optString("id")}/policies/${policy.optString("id")}",
                    "DELETE",
                    token = activity.session.token,
                ) { result ->
                    if (result.isSuccess) load()
                    result.exceptionOrNull()?.let { activity.toast(it.message ?: "删除失败") }
                }
            }
            .show()
    }
}
