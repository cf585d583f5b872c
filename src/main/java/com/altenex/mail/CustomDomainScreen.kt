/*
 * Shows a scrollable page where the signed-in user manages custom mail domains, all read from the
 * personal domains endpoint. create builds a column with a loading placeholder and calls load,
 * which stores the response in domainConfig and hands off to render; render rebuilds the whole
 * column from that JSON each time. The add dialog, verify and remove actions each send their own
 * request and call load again on success, so the page always redraws from the server's reply. Copy
 * actions read DNS records from the same JSON and put text on the system clipboard. create must
 * run first, because it sets the lateinit activity and root that every other method uses.
 */
package com.altenex.mail

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor flag is overwritten from planCode by load before render, its only reader, runs,
 * so the fetched plan decides which view is shown.
 */
internal class CustomDomainScreen(
    private var professionalHint: Boolean = false
) : NativeScreen {
    /**
     * Assigned in create; calling load, render or any action before create would fail on these
     * uninitialized properties.
     */
    private lateinit var activity: MainActivity
    private lateinit var root: LinearLayout
    /**
     * Holds the last successful payload from the domains endpoint. It starts empty and each load
     * replaces it whole, never merging fields.
     */
    private var domainConfig: JSONObject = JSONObject()

    override fun create(activity: MainActivity): View {
        this.activity = activity
        root = NativeUi.column(activity).apply {
            setPadding(NativeUi.dp(activity, 14), NativeUi.dp(activity, 10), NativeUi.dp(activity, 14), NativeUi.dp(activity, 28))
        }
        NativeUi.applyTopInset(root, 4)
        renderHeader()
        // Placeholder stays until render clears the column; if load fails, only a toast appears
        // and this text remains on screen.
        root.addView(NativeUi.text(activity, "正在读取域名配置…", 11f, bold = false, color = NativeUi.muted).apply {
            gravity = Gravity.CENTER
            setPadding(0, NativeUi.dp(activity, 60), 0, 0)
        })
        // load only hands a callback to the API client, so the scroll view is returned at once and
        // filled in when the callback runs.
        load()
        return NativeUi.scroll(activity, root)
    }

    private fun renderHeader() {
        root.addView(NativeUi.pageHeader(activity, "自定义域名") { activity.navigateBack() })
    }

    private fun load() {
        activity.api.request("/v1/unified/personal/domains", token = activity.session.token) { result ->
            result.onSuccess {
                domainConfig = it
                // Only an exact planCode of personal_pro unlocks the domain list; a missing field
                // yields an empty string and therefore the locked view.
                professionalHint = domainConfig.optString("planCode") == "personal_pro"
                render()
            }
            result.onFailure { activity.toast(it.message ?: "域名配置加载失败", true) }
        }
    }

    private fun render() {
        // Everything is cleared, header and placeholder included, so the header and inset are
        // added again; this keeps repeated loads from stacking duplicate cards.
        root.removeAllViews()
        NativeUi.applyTopInset(root, 4)
        renderHeader()
        // A missing domains array counts as empty and a missing maxDomains gives 0, so a bare
        // payload shows the counter as "0 / 0".
        val domains = domainConfig.optJSONArray("domains") ?: JSONArray()
        val maximum = domainConfig.optInt("maxDomains")

        root.addView(
            NativeUi.card(
                activity,
                NativeUi.row(activity).apply {
                    addView(
                        NativeUi.icon(activity, R.drawable.ic_lucide_globe_2, NativeUi.blue, 22).apply {
                            setPadding(
                                NativeUi.dp(activity, 13),
                                NativeUi.dp(activity, 13),
                                NativeUi.dp(activity, 13),
                                NativeUi.dp(activity, 13)
                            )
                            background = NativeUi.rounded(
                                NativeUi.softBlue,
                                0,
                                NativeUi.dp(activity, 13)
                            )
                        },
                        LinearLayout.LayoutParams(NativeUi.dp(activity, 48), NativeUi.dp(activity, 48))
                    )
                    addView(NativeUi.column(activity).apply {
                        addView(NativeUi.text(activity, "自定义邮箱域名", 15f, bold = true))
                        addView(NativeUi.text(activity, "使用自己的域名创建和发送邮件", 9f, bold = false, color = NativeUi.muted).apply {
                            NativeUi.margins(this, activity, top = 3)
                        })
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginStart = NativeUi.dp(activity, 10)
                    })
                    // Counter of listed entries against the quota, e.g. one domain with maxDomains
                    // 1 reads "1 / 1".
                    addView(NativeUi.text(activity, "${domains.length()} / $maximum", 12f, bold = true, color = NativeUi.blue))
                }
            ).apply { NativeUi.margins(this, activity, top = 13) }
        )

        // Users without the pro plan get only the summary card and an upgrade card; the early
        // return skips the domain list and both bottom buttons, even when the payload lists
        // domains.
        if (!professionalHint) {
            root.addView(NativeUi.card(activity, NativeUi.column(activity).apply {
                gravity = Gravity.CENTER
                setPadding(NativeUi.dp(activity, 8), NativeUi.dp(activity, 20), NativeUi.dp(activity, 8), NativeUi.dp(activity, 20))
                addView(
                    NativeUi.icon(activity, R.drawable.ic_lucide_lock_keyhole, NativeUi.blue, 28),
                    LinearLayout.LayoutParams(NativeUi.dp(activity, 32), NativeUi.dp(activity, 32))
                )
                addView(NativeUi.text(activity, "个人专业版专属功能", 16f, bold = true).apply {
                    gravity = Gravity.CENTER
                    NativeUi.margins(this, activity, top = 8)
                })
                addView(
                    NativeUi.text(
                        activity,
                        "升级后包含 1 个自定义域名额度，并自动生成 MX、SPF、DKIM 与 DMARC 配置。",
                        10f,
                        bold = false,
                        color = NativeUi.muted
                    ).apply {
                        gravity = Gravity.CENTER
                        NativeUi.margins(this, activity, top = 6, bottom = 12)
                    }
                )
                addView(NativeUi.button(activity, "升级专业版并设置") {
                    activity.navigate(SubscriptionScreen())
                })
            }).apply { NativeUi.margins(this, activity, top = 10) })
            return
        }

        // Entries that are not JSON objects are skipped here, but they still count toward the
        // length used by the counter and the empty check below.
        for (index in 0 until domains.length()) {
            domains.optJSONObject(index)?.let { domain ->
                root.addView(domainCard(domain).apply { NativeUi.margins(this, activity, top = 10) })
            }
        }
        // The empty-state card appears only when the array has no entries at all.
        if (domains.length() == 0) {
            root.addView(NativeUi.card(activity, NativeUi.column(activity).apply {
                gravity = Gravity.CENTER
                setPadding(0, NativeUi.dp(activity, 30), 0, NativeUi.dp(activity, 30))
                addView(
                    NativeUi.icon(activity, R.drawable.ic_lucide_globe_2, NativeUi.blue, 26),
                    LinearLayout.LayoutParams(NativeUi.dp(activity, 30), NativeUi.dp(activity, 30))
                )
                addView(NativeUi.text(activity, "还没有添加自定义域名", 14f, bold = true).apply {
                    gravity = Gravity.CENTER
                    NativeUi.margins(this, activity, top = 8)
                })
                addView(NativeUi.text(activity, "添加后会显示完整 DNS 配置指引", 10f, bold = false, color = NativeUi.muted).apply {
                    gravity = Gravity.CENTER
                    NativeUi.margins(this, activity, top = 4)
                })
            }).apply { NativeUi.margins(this, activity, top = 10) })
        }

        // The server decides whether another domain may be added; if canAdd is absent or false, a
        // button leading to the subscription screen takes the add button's place.
        if (domainConfig.optBoolean("canAdd")) {
            root.addView(NativeUi.button(activity, "添加自定义域名") { showCreateDialog() }.apply {
                NativeUi.addButtonIcon(this, R.drawable.ic_lucide_plus, Color.WHITE, 16)
                NativeUi.margins(this, activity, top = 11)
            })
        } else {
            root.addView(NativeUi.button(activity, "购买更多域名额度", filled = false) {
                activity.navigate(SubscriptionScreen())
            }.apply { NativeUi.margins(this, activity, top = 11) })
        }
    }

    /**
     * Builds one card: the domain name and alias with a status badge, then one row per DNS record
     * present, then copy, verify and remove buttons that all act on this domain's JSON.
     */
    private fun domainCard(domain: JSONObject): View {
        return NativeUi.card(activity, NativeUi.column(activity).apply {
            addView(NativeUi.row(activity).apply {
                addView(NativeUi.column(activity).apply {
                    addView(NativeUi.text(activity, domain.optString("name"), 14f, bold = true))
                    // A blank or missing alias address shows placeholder text instead of an empty
                    // line.
                    addView(NativeUi.text(activity, domain.optString("aliasAddress").ifBlank { "等待生成发件身份" }, 9f, bold = false, color = NativeUi.muted).apply {
                        NativeUi.margins(this, activity, top = 3)
                    })
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // Any status other than exactly active, missing included, is shown as pending with
                // amber colors instead of green.
                val active = domain.optString("status") == "active"
                addView(NativeUi.text(activity, if (active) "已启用" else "待验证", 9f, bold = true, color = Color.rgb(if (active) 34 else 189, if (active) 133 else 119, if (active) 90 else 33)).apply {
                    setPadding(NativeUi.dp(activity, 8), NativeUi.dp(activity, 5), NativeUi.dp(activity, 8), NativeUi.dp(activity, 5))
                    background = NativeUi.rounded(
                        if (active) Color.rgb(234, 248, 241) else Color.rgb(255, 247, 231),
                        0,
                        NativeUi.dp(activity, 9)
                    )
                })
            })
            val records = domain.optJSONObject("dnsRecords") ?: JSONObject()
            // Fixed display order; record keys outside this list are ignored and absent keys
            // produce no row. copyDns uses the same list, so clipboard order matches the screen.
            for (key in listOf("ownership", "mx", "spf", "dkim", "dmarc")) {
                records.optJSONObject(key)?.let { record ->
                    addView(dnsRow(key, record).apply { NativeUi.margins(this, activity, top = 7) })
                }
            }
            addView(NativeUi.row(activity).apply {
                // Each button captures this card's records or domain object, so the actions always
                // target the domain the card was built from.
                addView(NativeUi.button(activity, "复制 DNS", filled = false) { copyDns(records) }, LinearLayout.LayoutParams(0, NativeUi.dp(activity, 40), 1f))
                addView(NativeUi.button(activity, "重新验证") { verify(domain) }, LinearLayout.LayoutParams(0, NativeUi.dp(activity, 40), 1f).apply {
                    marginStart = NativeUi.dp(activity, 7)
                })
                addView(NativeUi.button(activity, "移除", filled = false) { remove(domain) }, LinearLayout.LayoutParams(NativeUi.dp(activity, 72), NativeUi.dp(activity, 40)).apply {
                    marginStart = NativeUi.dp(activity, 7)
                })
            }.apply { NativeUi.margins(this, activity, top = 11) })
        })
    }

    /**
     * One tappable row per DNS record, showing type, host, value trimmed to three lines, and a
     * label taken from the record key.
     */
    private fun dnsRow(key: String, record: JSONObject): View {
        return NativeUi.row(activity).apply {
            setPadding(NativeUi.dp(activity, 8), NativeUi.dp(activity, 8), NativeUi.dp(activity, 8), NativeUi.dp(activity, 8))
            background = NativeUi.rounded(
                Color.rgb(248, 250, 255),
                NativeUi.border,
                NativeUi.dp(activity, 8),
                NativeUi.dp(activity, 1)
            )
            addView(NativeUi.text(activity, record.optString("type"), 9f, bold = true, color = NativeUi.blue), LinearLayout.LayoutParams(NativeUi.dp(activity, 35), LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(NativeUi.column(activity).apply {
                addView(NativeUi.text(activity, record.optString("host"), 9f, bold = true))
                addView(NativeUi.text(activity, record.optString("value"), 8f, bold = false, color = NativeUi.muted).apply {
                    maxLines = 3
                    NativeUi.margins(this, activity, top = 3)
                })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The ownership key gets its own label; every other key is uppercased, e.g. dkim is
            // shown as DKIM.
            addView(NativeUi.text(activity, if (key == "ownership") "所有权" else key.uppercase(), 8f, bold = false, color = NativeUi.muted))
            // A tap copies only the record value, not its type or host; copyDns copies all three.
            setOnClickListener { copy(record.optString("value"), "DNS 记录已复制") }
        }
    }

    private fun showCreateDialog() {
        val container = NativeUi.column(activity).apply { setPadding(NativeUi.dp(activity, 6), 0, NativeUi.dp(activity, 6), 0) }
        val domainInput = NativeUi.field(activity, "一级域名，例如 example.com")
        val existing = domainConfig.optJSONObject("mailbox")?.optString("email").orEmpty()
        val aliasInput = NativeUi.field(activity, "邮箱前缀").apply {
            setText(existing.substringBefore('@'))
        }
        container.addView(domainInput)
        container.addView(aliasInput.apply { NativeUi.margins(this, activity, top = 8) })
        container.addView(NativeUi.text(activity, "该前缀会生成你的自定义域名邮箱地址。", 9f, bold = false, color = NativeUi.muted).apply {
            NativeUi.margins(this, activity, top = 5)
        })
        val dialog = AlertDialog.Builder(activity).setTitle("添加自定义域名").setView(container)
            .setNegativeButton("取消", null).setPositiveButton("开始接入", null).create()
        // The positive button is rebound so invalid input keeps the dialog open
        dialog.setOnShowListener {
            // getButton returns the button only once the dialog is showing, which is why the
            // rebinding happens inside the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Trims, lowercases and drops one trailing dot, so " Example.COM. " becomes
                // example.com before validation and sending.
                val domain = domainInput.text.toString().trim().lowercase().removeSuffix(".")
                val alias = aliasInput.text.toString().trim().lowercase()
                // Requires one or more labels followed by a dot, each 1 to 63 letters, digits or
                // hyphens that neither start nor end with a hyphen, then a final label of 2 to 63
                // letters. For example, example.com passes and -bad.com fails.
                if (!domain.matches(Regex("^(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$"))) {
                    activity.toast("请输入正确的一级域名")
                    return@setOnClickListener
                }
                // The prefix must be 1 to 64 characters; dots, underscores and hyphens are allowed
                // only inside, so a.b passes while .ab and ab- fail.
                if (!alias.matches(Regex("^[a-z0-9](?:[a-z0-9._-]{0,62}[a-z0-9])?$"))) {
                    activity.toast("邮箱前缀格式不正确")
                    return@setOnClickListener
                }
                activity.api.request(
                    "/v1/unified/personal/domains", "POST",
                    JSONObject().put("domain", domain).put("localPart", alias),
                    activity.session.token
                ) { result ->
                    result.onSuccess {
                        // The dialog closes only on success; on failure it stays open with the
                        // typed input so the user can correct it and retry.
                        dialog.dismiss()
                        activity.toast("域名已添加，请完成 DNS 配置")
                        load()
                    }
                    result.onFailure { activity.toast(it.message ?: "域名添加失败", true) }
                }
            }
        }
        dialog.show()
    }

    /**
     * The id is passed through ApiClient.query before going into the path. The toast reflects the
     * status in the response's domain object, while the card itself is redrawn from a full reload.
     */
    private fun verify(domain: JSONObject) {
        activity.api.request(
            "/v1/unified/personal/domains/${ApiClient.query(domain.optString("id"))}/verify",
            "POST", token = activity.session.token
        ) { result ->
            result.onSuccess {
                val active = it.optJSONObject("domain")?.optString("status") == "active"
                activity.toast(if (active) "域名已启用" else "DNS 尚未全部生效")
                load()
            }
            result.onFailure { activity.toast(it.message ?: "验证失败", true) }
        }
    }

    private fun remove(domain: JSONObject) {
        // Nothing is deleted until the user confirms; the message names the alias address, or the
        // domain name when the alias is blank.
        AlertDialog.Builder(activity)
            .setTitle("移除自定义域名")
            .setMessage("移除后 ${domain.optString("aliasAddress").ifBlank { domain.optString("name") }} 将立即停止收发。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认移除") { _, _ ->
                activity.api.request(
                    "/v1/unified/personal/domains/${ApiClient.query(domain.optString("id"))}",
                    "DELETE", token = activity.session.token
                ) { result ->
                    result.onSuccess {
                        activity.toast("自定义域名已移除")
                        load()
                    }
                    result.onFailure { activity.toast(it.message ?: "移除失败", true) }
                }
            }
            .show()
    }

    /**
     * Each present record becomes one line of type, host and value separated by two spaces, in the
     * same key order as the cards. With no records, an empty string is copied.
     */
    private fun copyDns(records: JSONObject) {
        copy(
            listOf("ownership", "mx", "spf", "dkim", "dmarc").mapNotNull { key ->
                records.optJSONObject(key)?.let { record ->
                    listOf(record.optString("type"), record.optString("host"), record.optString("value")).joinToString("  ")
                }
            }.joinToString("\n"),
            "全部 DNS 记录已复制"
        )
    }

    /**
     * Shared by single-row taps and copy-all: it replaces the primary clip with plain text, then
     * confirms with a toast.
     */
    private fun copy(value: String, message: String) {
        val manager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newPlainText("Acme DNS", value))
        activity.toast(message)
    }
}
