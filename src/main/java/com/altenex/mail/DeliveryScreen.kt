/*
 * Fetches mail delivery records from the server and shows them as cards, one per message, with a
 * status badge for the message and for each recipient. create builds the page, starts load and
 * wraps it in a scroll view; onResume reloads only after create has run. load passes the "records"
 * array to render on success and shows a toast on failure, so a failed reload leaves the existing
 * cards unchanged. render rebuilds everything below the page's first two children on each call,
 * and statusBadge turns a status code into a label and colour.
 */
package com.altenex.mail

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray

/** 邮件投递追踪:展示邮件服务器的真实投递结果（已受理/已送达/正在重试/投递失败/提交失败）。
 *  服务器若暂未提供投递查询端点,展示"服务未开通"提示。 */
class DeliveryScreen : NativeScreen {
    private lateinit var activity: MainActivity
    private lateinit var root: LinearLayout

    override fun create(activity: MainActivity): View {
        this.activity = activity
        root = page(activity, "投递追踪", "状态来自邮件服务器的真实投递结果，不保存邮件正文。")
        load()
        return NativeUi.scroll(activity, root)
    }

    override fun onResume() {
        // onResume can run before create assigns activity, and reading an unset lateinit property
        // would throw, so the reload is skipped until then.
        if (::activity.isInitialized) load()
    }

    private fun load() {
        // Asks for at most 100 records; a success response without a "records" array is rendered
        // as an empty list.
        activity.api.request("/v1/unified/delivery?limit=100", token = activity.session.token) { result ->
            result.onSuccess { render(it.optJSONArray("records") ?: JSONArray()) }
                .onFailure {
                    // The error is sorted by its text: a message containing "404", "not found" in
                    // any case, or "Route GET" is shown as the service-not-available notice; any
                    // other message is shown as is, or as a generic load-failure text when blank.
                    val message = it.message.orEmpty()
                    activity.toast(
                        if (message.contains("404") || message.contains("not found", true) || message.contains("Route GET")) {
                            "投递查询服务暂未开通，请稍后重试或联系客服"
                        } else {
                            message.ifBlank { "投递记录加载失败" }
                        },
                        true,
                    )
                }
        }
    }

    private fun render(records: JSONArray) {
        // Keeps the first two children and removes the rest, so a reload replaces the old cards
        // instead of adding more; with 6 children, views are removed at index 2 until 2 remain.
        while (root.childCount > 2) root.removeViewAt(2)
        root.addView(NativeUi.card(activity, NativeUi.row(activity).apply {
            addView(NativeUi.column(activity).apply {
                addView(NativeUi.text(activity, "邮件投递追踪", 16f, true))
                addView(NativeUi.text(activity, "状态来自邮件服务器的真实结果，不保存正文。", 10f, false, NativeUi.muted))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The refresh button calls load again, which leads back here and rebuilds the list.
            addView(NativeUi.button(activity, "刷新", false) { load() }, LinearLayout.LayoutParams(NativeUi.dp(activity, 72), NativeUi.dp(activity, 36)))
        }).apply { NativeUi.margins(this, activity, bottom = 8) })
        // An empty array shows one placeholder card and returns before the record loop.
        if (records.length() == 0) {
            root.addView(NativeUi.card(activity, NativeUi.column(activity).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                addView(NativeUi.text(activity, "暂无投递记录", 14f, true).apply { gravity = Gravity.CENTER })
                addView(NativeUi.text(activity, "发送邮件后会在这里显示状态。", 11f, false, NativeUi.muted).apply { gravity = Gravity.CENTER; NativeUi.margins(this, activity, top = 8) })
            }).apply { setPadding(NativeUi.dp(activity, 16), NativeUi.dp(activity, 48), NativeUi.dp(activity, 16), NativeUi.dp(activity, 48)) })
            return
        }
        for (index in 0 until records.length()) {
            // Entries that are not JSON objects are skipped rather than stopping the render.
            val record = records.optJSONObject(index) ?: continue
            val row = NativeUi.column(activity)
            row.addView(NativeUi.row(activity).apply {
                addView(NativeUi.column(activity).apply {
                    addView(NativeUi.text(activity, record.optString("subject").ifBlank { "（无主题）" }, 13f, true))
                    // optString returns an empty string for a missing field, so a record without
                    // mailboxEmail still shows the separator and the date.
                    addView(NativeUi.text(activity, record.optString("mailboxEmail") + " · " + shortDate(record.optString("submittedAt")), 9f, false, NativeUi.muted))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(statusBadge(record.optString("status")))
            })
            // 每个收件人的投递状态
            val recipients = record.optJSONArray("recipients") ?: JSONArray()
            // Recipient rows go into the same column below the header row, so they share the
            // message's card.
            for (r in 0 until recipients.length()) {
                val entry = recipients.optJSONObject(r) ?: continue
                row.addView(NativeUi.row(activity).apply {
                    setPadding(0, NativeUi.dp(activity, 9), 0, 0)
                    addView(NativeUi.column(activity).apply {
                        addView(NativeUi.text(activity, entry.optString("address"), 11f, true))
                        val detail = entry.optString("detail")
                        // The detail line is added only when the server sent non-blank text.
                        if (detail.isNotBlank()) addView(NativeUi.text(activity, detail, 9f, false, NativeUi.muted))
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(statusBadge(entry.optString("status")))
                })
            }
            root.addView(NativeUi.card(activity, row).apply { NativeUi.margins(this, activity, bottom = 8) })
        }
    }

    private fun statusBadge(value: String): TextView {
        // Unknown codes are shown as they are; for example "queued" is labelled "queued".
        val label = mapOf(
            "accepted" to "已受理", "delivered" to "已送达", "deferred" to "正在重试",
            "bounced" to "投递失败", "failed" to "提交失败",
        )[value] ?: value
        // "delivered" is green and "failed" or "bounced" are red; "accepted", "deferred" and any
        // other code use the blue.
        val color = when (value) {
            "delivered" -> Color.rgb(35, 133, 90)
            "failed", "bounced" -> Color.rgb(196, 61, 75)
            else -> NativeUi.blue
        }
        return NativeUi.text(activity, label, 9f, true, color).apply {
            gravity = Gravity.CENTER
            setPadding(NativeUi.dp(activity, 7), 0, NativeUi.dp(activity, 7), 0)
            // The background uses the badge colour at alpha 20 out of 255, a faint tint of the
            // text colour.
            background = NativeUi.rounded(Color.argb(20, Color.red(color), Color.green(color), Color.blue(color)), 0, NativeUi.dp(activity, 12))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, NativeUi.dp(activity, 26))
        }
    }
}
