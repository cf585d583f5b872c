/*
 * Shows the signed-in tenant's plan, quotas, purchase options and recent orders as a native view
 * built from one JSON response, and starts in-app payments. create and onResume call load, which
 * fetches the subscriptions endpoint into the shared context field and then calls render to
 * rebuild every card below the page header from that object. Purchase buttons pass a purchase JSON
 * to confirmPurchase, which picks among enabled payment providers. placeOrder then posts the order
 * and hands the returned payment object to launchAlipay or launchWechatPay. After a payment result
 * or a web fallback, load runs again, directly or through the main-thread handler, so the screen
 * follows server state.
 */
package com.altenex.mail

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.math.min

/**
 * Implements NativeScreen. create must run before load or render, because activity and root are
 * lateinit and are only assigned there.
 */
class SubscriptionScreen : NativeScreen {
    private lateinit var activity: MainActivity
    private lateinit var root: LinearLayout
    /**
     * Bound to the main looper so delayed reloads after a payment run on the UI thread, where
     * views may be changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Last successful subscriptions response. Provider lookups, upgrade prices, plans and orders
     * all read it. A failed load leaves the previous value and views in place.
     */
    private var context: JSONObject = JSONObject()

    override fun create(activity: MainActivity): View {
        this.activity = activity
        // render keeps the first two children of this layout and rebuilds everything after them on
        // each load.
        root = page(activity, "套餐与订单", "查看套餐权益、续费和最近订单。Android 使用支付宝 / 微信原生 App 支付。")
        load()
        // The scroll wrapper holds root, so later renders that change root in place show up
        // without returning a new view.
        return NativeUi.scroll(activity, root)
    }

    /**
     * onResume can arrive before create has set activity; the isInitialized check avoids reading
     * the lateinit property too early.
     */
    override fun onResume() { if (::activity.isInitialized) load() }

    private fun load() {
        // On success the whole response replaces context and the screen is re-rendered. On failure
        // only a toast is shown.
        activity.api.request("/v1/unified/subscriptions", token = activity.session.token) { result ->
            result.onSuccess {
                context = it
                render()
            }
            result.exceptionOrNull()?.let { activity.toast(it.message ?: "套餐加载失败", true) }
        }
    }

    /**
     * Checks alipay first, then wechat, and keeps the provider rows whose enabled flag is true (a
     * missing flag counts as false). This fixed order is the order of the choices in
     * confirmPurchase's dialog.
     */
    private fun enabledPayProviders(): List<JSONObject> {
        return listOf("alipay", "wechat").mapNotNull { code ->
            paymentProvider(code)?.takeIf { it.optBoolean("enabled") }
        }
    }

    /**
     * Purchasing needs both owner rights and at least one enabled provider. A non-owner gets false
     * even when providers are enabled.
     */
    private fun canPay(owner: Boolean) = owner && enabledPayProviders().isNotEmpty()

    /**
     * Lists enabled providers if there are any. Otherwise it joins each provider's non-blank
     * reason, and if there are no reasons it falls back to a generic message. Example: alipay
     * disabled with reason "x" and no wechat row gives "支付宝：x".
     */
    private fun paymentCapabilitySummary(): String {
        val alipay = paymentProvider("alipay")
        val wechat = paymentProvider("wechat")
        val enabled = mutableListOf<String>()
        if (alipay?.optBoolean("enabled") == true) enabled.add("支付宝")
        if (wechat?.optBoolean("enabled") == true) enabled.add("微信")
        if (enabled.isNotEmpty()) return "可用支付：${enabled.joinToString("、")}"
        val reasons = listOfNotNull(
            alipay?.optString("reason")?.takeIf { it.isNotBlank() }?.let { "支付宝：$it" },
            wechat?.optString("reason")?.takeIf { it.isNotBlank() }?.let { "微信：$it" }
        ).joinToString("；")
        return reasons.ifBlank { "支付宝与微信商户参数尚未完成配置" }
    }

    private fun render() {
        // Drops every card from the previous render so repeated loads do not stack duplicates.
        while (root.childCount > 2) root.removeViewAt(2)
        // Without a tenant object nothing past the header is drawn, not even the orders card or
        // the refresh button.
        val tenant = context.optJSONObject("tenant") ?: return
        val currentPlan = context.optJSONObject("currentPlan")
        val kind = tenant.optString("kind")
        val planCode = tenant.optString("planCode")
        val subscriptionState = tenant.optString("subscriptionState")
        val billingCycle = tenant.optString("billingCycle")
        val endsAt = tenant.optString("subscriptionEndsAt")
        val owner = tenant.optBoolean("owner")
        val paymentReady = canPay(owner)
        // Only a personal tenant on personal_pro in one of these three states counts as
        // subscribed. An enterprise tenant never takes the managed-plan branch through this flag.
        val subscribed = kind == "personal" && planCode == "personal_pro" && subscriptionState in setOf("active", "trialing", "legacy")
        // Expiry is checked on state alone, whatever the kind or plan code.
        val expired = subscriptionState == "expired"

        root.addView(NativeUi.card(activity, NativeUi.column(activity).apply {
            addView(NativeUi.row(activity).apply {
                addView(NativeUi.column(activity).apply {
                    addView(NativeUi.text(activity, if (subscribed) "我的订阅" else "CURRENT PLAN", 9f, true, Color.rgb(210, 225, 255)))
                    addView(NativeUi.text(activity, currentPlan?.optString("name") ?: "当前套餐", 21f, true, Color.WHITE))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(NativeUi.text(activity, subscriptionStateLabel(subscriptionState), 10f, true, Color.WHITE).apply {
                    setPadding(NativeUi.dp(activity, 8), NativeUi.dp(activity, 5), NativeUi.dp(activity, 8), NativeUi.dp(activity, 5))
                    background = NativeUi.rounded(Color.argb(40, 255, 255, 255), 0, NativeUi.dp(activity, 12))
                })
            })
            // Picks the line under the plan name. Each case falls back to fixed text when
            // subscriptionEndsAt is blank.
            val subDetail = when {
                subscribed -> endsAt.takeIf { it.isNotBlank() }?.let { "有效期至 ${shortDate(it)} · ${cycleLabel(billingCycle)}" }
                    ?: "已订阅 · ${cycleLabel(billingCycle)}"
                expired -> endsAt.takeIf { it.isNotBlank() }?.let { "已于 ${shortDate(it)} 到期，续订后恢复权益" }
                    ?: "订阅已到期，续订后恢复权益"
                else -> endsAt.takeIf { it.isNotBlank() }?.let { "有效期至 ${shortDate(it)}" }
                    ?: "当前为免费版，开通专业版解锁全部权益"
            }
            addView(NativeUi.text(activity, subDetail, 11f, false, Color.rgb(220, 230, 250)).apply {
                NativeUi.margins(this, activity, top = 4)
            })
            if (subscribed) {
                addView(NativeUi.text(activity, "支付宝 / 微信续费与订单可在下方管理；升级到更长周期将按剩余时间折算。", 10f, false, Color.rgb(210, 225, 255)).apply {
                    NativeUi.margins(this, activity, top = 4)
                })
            }

            // A missing quotas object becomes empty, so every optInt below reads 0.
            val quotas = tenant.optJSONObject("quotas") ?: JSONObject()
            addView(NativeUi.row(activity).apply {
                addView(quotaPill("${quotas.optInt("maxDomains")}", "域名"), LinearLayout.LayoutParams(0, NativeUi.dp(activity, 52), 1f))
                addView(quotaPill("${quotas.optInt("maxMailboxes")}", "邮箱"), LinearLayout.LayoutParams(0, NativeUi.dp(activity, 52), 1f))
                // The pooled key wins whenever it is present, even if its value is 0. The
                // per-mailbox key is used only when the pooled key is absent.
                val storage = quotas.optInt(if (quotas.has("storagePoolMb")) "storagePoolMb" else "storageMbPerMailbox")
                // Zero is shown as unlimited. Values of 1024 and up use integer division, so 1536
                // shows "1 GB" and 512 shows "512 MB".
                val storageLabel = if (storage == 0) "不限" else if (storage >= 1024) "${storage / 1024} GB" else "$storage MB"
                addView(quotaPill(storageLabel, "容量"), LinearLayout.LayoutParams(0, NativeUi.dp(activity, 52), 1f))
            }.apply { NativeUi.margins(this, activity, top = 12) })
        }).apply {
            background = NativeUi.rounded(NativeUi.blue, Color.rgb(36, 79, 189), NativeUi.dp(activity, 15))
            NativeUi.margins(this, activity, top = 4)
        })

        // The non-owner banner is added on top of whichever branch below runs.
        if (!owner) {
            root.addView(banner("当前账号可查看套餐，只有账号所有者可以购买或续费。", true))
        }
        // Enterprise tenants get only a banner, with no plan or add-on cards. Subscribed personal
        // tenants get the management card. Every other tenant gets the subscribe flow.
        if (kind == "enterprise") {
            root.addView(banner("企业套餐请在官网购买；Android 仅同步已开通权益。", false))
        } else if (subscribed) {
            root.addView(managedPlanCard(tenant, paymentReady))
            // secondary=true stops renderAddons from adding its placeholder card when the current
            // plan has no add-ons.
            renderAddons(currentPlan, paymentReady, secondary = true)
        } else {
            val freeNotice = when {
                expired -> "专业版已到期，续订后恢复全部权益。Android 支持支付宝与微信支付。"
                else -> "个人增值支持支付宝 / 微信购买（专业版与增购）。开通后全端同步。"
            }
            root.addView(banner(freeNotice, false))
            renderSubscribePlans(paymentReady, expired)
            // Add-ons can be bought only on personal_pro when the state is not expired and payment
            // is ready. A personal_pro tenant in a state outside the subscribed set, such as free,
            // can still buy.
            renderAddons(currentPlan, paymentReady && planCode == "personal_pro" && !expired, secondary = false)
            // The capability banner is for owners only; non-owners have already been told they
            // cannot buy.
            if (!paymentReady && owner) {
                root.addView(banner("支付能力：" + paymentCapabilitySummary(), true))
            }
        }

        // Orders and the refresh button come last for every tenant that has a tenant object,
        // whichever branch ran above.
        renderOrders()
        root.addView(NativeUi.button(activity, "刷新套餐与订单", false) { load() }.apply {
            NativeUi.margins(this, activity, top = 12)
        })
    }

    /**
     * Builds the card for an active personal_pro subscription: current cycle and end date, then
     * upgrade buttons, a longest-cycle note, or a payment capability message.
     */
    private fun managedPlanCard(tenant: JSONObject, paymentReady: Boolean): View {
        val billingCycle = tenant.optString("billingCycle")
        val endsAt = tenant.optString("subscriptionEndsAt")
        val content = NativeUi.column(activity).apply {
            addView(NativeUi.text(activity, "订阅管理", 15f, true))
            addView(NativeUi.text(activity, "当前 ${cycleLabel(billingCycle)} · 有效期与续费记录可在订单中查看", 10f, false, NativeUi.muted).apply {
                NativeUi.margins(this, activity, top = 4)
            })
            addView(NativeUi.row(activity).apply {
                NativeUi.margins(this, activity, top = 12)
                addView(NativeUi.column(activity).apply {
                    addView(NativeUi.text(activity, "个人专业版", 14f, true))
                    addView(NativeUi.text(activity, endsAt.takeIf { it.isNotBlank() }?.let { "有效期至 ${shortDate(it)}" } ?: "订阅生效中", 11f, false, Color.rgb(35, 133, 90)))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(NativeUi.text(activity, "已订阅", 10f, true, Color.rgb(35, 133, 90)).apply {
                    setPadding(NativeUi.dp(activity, 8), NativeUi.dp(activity, 5), NativeUi.dp(activity, 8), NativeUi.dp(activity, 5))
                    background = NativeUi.rounded(Color.rgb(234, 248, 241), 0, NativeUi.dp(activity, 12))
                })
            })
            addView(NativeUi.text(activity, "续费与取消：Android 使用支付宝 / 微信 App 原生支付开通与升级。续订可在到期前选择更长周期；历史支付见下方「最近订单」。", 11f, false, NativeUi.blue).apply {
                setPadding(NativeUi.dp(activity, 12), NativeUi.dp(activity, 12), NativeUi.dp(activity, 12), NativeUi.dp(activity, 12))
                background = NativeUi.rounded(Color.rgb(237, 244, 255), 0, NativeUi.dp(activity, 10))
                NativeUi.margins(this, activity, top = 12)
            })
            // Holds only the personal_pro cycles ranked above the current one. For example,
            // quarterly leaves just annual.
            val upgrades = planUpgradePrices(billingCycle)
            // Upgrade buttons need payment to be ready. If payment is ready and no higher cycle
            // exists, the longest-cycle note is shown. If payment is not ready, an owner sees why
            // instead.
            if (paymentReady && upgrades.isNotEmpty()) {
                addView(NativeUi.text(activity, "升级订阅周期", 13f, true).apply {
                    NativeUi.margins(this, activity, top = 14)
                })
                addView(NativeUi.text(activity, "升到更长周期将按规则计费；同周期无需重复购买。", 10f, false, NativeUi.muted))
                upgrades.forEach { (cycle, amount) ->
                    val upgradeLabel = "升级 · ${cycleLabel(cycle)}  ¥${amount.formatYuan()}"
                    addView(NativeUi.button(activity, upgradeLabel, true) {
                        // An upgrade sends the same plan purchase shape as a new subscription,
                        // with the plan code fixed to personal_pro and the chosen cycle.
                        confirmPurchase("个人专业版 · ${cycleLabel(cycle)}", JSONObject().put("type", "plan").put("planCode", "personal_pro").put("billingCycle", cycle))
                    }.apply { NativeUi.margins(this, activity, top = 8) })
                }
            } else if (paymentReady) {
                addView(NativeUi.text(activity, "当前已是最长订阅周期（年付）。", 11f, false, NativeUi.muted).apply {
                    NativeUi.margins(this, activity, top = 10)
                })
            } else if (tenant.optBoolean("owner")) {
                addView(NativeUi.text(activity, paymentCapabilitySummary(), 11f, false, Color.rgb(141, 101, 35)).apply {
                    NativeUi.margins(this, activity, top = 10)
                })
            }
        }
        return NativeUi.card(activity, content).apply {
            NativeUi.margins(this, activity, top = 10)
        }
    }

    /**
     * Adds one card per plan that has at least one price, with a button per price. Plans without
     * prices are skipped and not counted.
     */
    private fun renderSubscribePlans(canBuy: Boolean, expired: Boolean) {
        val plans = context.optJSONArray("plans") ?: JSONArray()
        var rendered = 0
        for (i in 0 until plans.length()) {
            val plan = plans.optJSONObject(i) ?: continue
            val prices = plan.optJSONArray("prices") ?: JSONArray()
            if (prices.length() == 0) continue
            rendered += 1
            root.addView(NativeUi.card(activity, NativeUi.column(activity).apply {
                val name = plan.optString("name")
                // Expired tenants see renewal wording in the title and in each button, via
                // actionLabel below.
                val title = if (expired) "续订 $name" else "$name · 立即开通"
                addView(NativeUi.text(activity, title, 15f, true))
                addView(NativeUi.text(activity, if (canBuy) "选择周期后可选支付宝或微信 App 原生支付（人民币）" else "当前无法购买", 10f, false, NativeUi.muted))
                for (j in 0 until prices.length()) {
                    val price = prices.optJSONObject(j) ?: continue
                    val cycle = price.optString("cycle")
                    // A missing amountYuan gives NaN, which formatYuan then prints through the
                    // two-decimal branch.
                    val amountYuan = price.optDouble("amountYuan")
                    val actionLabel = if (expired) "续订" else "立即订阅"
                    addView(NativeUi.button(activity, "$actionLabel · ${cycleLabel(cycle)}  ¥${amountYuan.formatYuan()}", true) {
                        // When buying is not allowed, a click only shows the payment summary and
                        // returns before any order is made. The button is also disabled below.
                        if (!canBuy) {
                            activity.toast(paymentCapabilitySummary(), true)
                            return@button
                        }
                        // The plan code is read from the plan object when the button is clicked.
                        // The code field is never shown on the card.
                        val planCode = plan.optString("code")
                        val planName = plan.optString("name")
                        confirmPurchase("$planName · ${cycleLabel(cycle)}", JSONObject().put("type", "plan").put("planCode", planCode).put("billingCycle", cycle))
                    }.apply {
                        isEnabled = canBuy
                        NativeUi.margins(this, activity, top = 8)
                    })
                }
                // Notes are optional; each one becomes a ticked line under the buttons.
                val notes = plan.optJSONArray("notes")
                if (notes != null && notes.length() > 0) {
                    for (j in 0 until notes.length()) {
                        addView(NativeUi.text(activity, "✓ ${notes.optString(j)}", 9f, false, NativeUi.muted).apply {
                            NativeUi.margins(this, activity, top = 4)
                        })
                    }
                }
            }).apply {
                NativeUi.margins(this, activity, top = 10)
            })
        }
        // Shown when no plan had prices, so the subscribe area is never left empty.
        if (rendered == 0) {
            root.addView(NativeUi.text(activity, "当前账号类型暂无可在线购买的套餐。", 11f, false, NativeUi.muted).apply {
                NativeUi.margins(this, activity, top = 10)
            })
        }
    }

    /**
     * Lists the current plan's add-ons with a price hint and a buy button each. canBuy gates
     * purchase, and secondary decides whether an empty add-on list gets a placeholder.
     */
    private fun renderAddons(currentPlan: JSONObject?, canBuy: Boolean, secondary: Boolean) {
        val addons = currentPlan?.optJSONArray("addons") ?: JSONArray()
        if (addons.length() == 0) {
            val tenantKind = context.optJSONObject("tenant")?.optString("kind")
            // The placeholder card appears only in the subscribe flow for personal tenants who
            // cannot buy yet.
            if (!canBuy && !secondary && tenantKind == "personal") {
                root.addView(NativeUi.card(activity, NativeUi.column(activity).apply {
                    addView(NativeUi.text(activity, "增购域名", 15f, true))
                    addView(NativeUi.text(activity, "开通个人专业版后即可按个增购域名额度。", 11f, false, NativeUi.muted).apply {
                        NativeUi.margins(this, activity, top = 6)
                    })
                }).apply { NativeUi.margins(this, activity, top = 10) })
            }
            return
        }
        root.addView(NativeUi.card(activity, NativeUi.column(activity).apply {
            addView(NativeUi.text(activity, "增购权益", 15f, true))
            addView(NativeUi.text(activity, if (canBuy) "按剩余有效期折算；与当前套餐同时到期（支付宝 / 微信支付）" else "开通并保持专业版有效后可增购", 10f, false, NativeUi.muted))
            for (i in 0 until addons.length()) {
                val addon = addons.optJSONObject(i) ?: continue
                val prices = addon.optJSONArray("prices") ?: JSONArray()
                // Inside this apply block, an unqualified context would resolve to the
                // LinearLayout's Android Context, so the qualified this@SubscriptionScreen
                // reference is needed to reach the JSON response.
                val priceHint = if (addon.optString("code") == "domain" && this@SubscriptionScreen.context.optJSONObject("tenant")?.optString("kind") == "personal") {
                    var monthly: JSONObject? = null
                    for (index in 0 until prices.length()) {
                        val price = prices.optJSONObject(index) ?: continue
                        if (price.optString("cycle") == "monthly") {
                            monthly = price
                            break
                        }
                    }
                    // A domain add-on for a personal tenant shows its monthly price per unit. For
                    // example, amountYuan 5.0 shows "¥5/月/个". With no monthly price the proration
                    // text is shown.
                    monthly?.let { "¥${it.optDouble("amountYuan").formatYuan()}/月/个" } ?: "按套餐剩余时间折算"
                } else {
                    // Every other add-on prefers the annual price and falls back to the first
                    // price. An empty price array gives null, and with it the plain proration
                    // hint.
                    val annualPrice = run {
                        var found: JSONObject? = null
                        for (index in 0 until prices.length()) {
                            val price = prices.optJSONObject(index) ?: continue
                            if (price.optString("cycle") == "annual") {
                                found = price
                                break
                            }
                        }
                        found ?: prices.optJSONObject(0)
                    }
                    annualPrice?.let { "¥${it.optDouble("amountYuan").formatYuan()}/年/个，按剩余时间折算" } ?: "按剩余时间折算"
                }
                addView(NativeUi.row(activity).apply {
                    NativeUi.margins(this, activity, top = 10)
                    addView(NativeUi.column(activity).apply {
                        addView(NativeUi.text(activity, addon.optString("name"), 13f, true))
                        addView(NativeUi.text(activity, priceHint, 10f, false, NativeUi.muted))
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(NativeUi.button(activity, "立即增购", true) {
                        if (!canBuy) {
                            activity.toast("请先开通有效专业版", true)
                            return@button
                        }
                        // The quantity prompt leads on to confirmPurchase, so the provider choice
                        // happens after the quantity is set.
                        askAddonQuantity(addon)
                    }.apply {
                        isEnabled = canBuy
                    }, LinearLayout.LayoutParams(NativeUi.dp(activity, 100), NativeUi.dp(activity, 40)))
                })
            }
        }).apply { NativeUi.margins(this, activity, top = 10) })
    }

    private fun renderOrders() {
        // A missing orders array is treated as empty, which shows the no-orders text.
        val orders = context.optJSONArray("orders") ?: JSONArray()
        root.addView(NativeUi.card(activity, NativeUi.column(activity).apply {
            addView(NativeUi.text(activity, "最近订单", 15f, true))
            addView(NativeUi.text(activity, "支付成功后自动开通权益。", 10f, false, NativeUi.muted))
            if (orders.length() == 0) {
                addView(NativeUi.text(activity, "暂无订单，购买后将显示在这里。", 11f, false, NativeUi.muted).apply {
                    NativeUi.margins(this, activity, top = 8)
                })
            } else {
                // Shows at most 12 orders, taken in the array's order.
                val max = min(orders.length(), 12)
                for (i in 0 until max) {
                    val order = orders.optJSONObject(i) ?: continue
                    // An order with a blank title is labelled by its id instead.
                    addView(NativeUi.text(activity, order.optString("title").ifBlank { order.optString("id") }, 12f, true).apply {
                        NativeUi.margins(this, activity, top = 10)
                    })
                    // The -1 default marks a missing amount so that no price part is shown. A
                    // present amount is in cents: 1990 becomes 19.9 and shows "¥19.90", while 2000
                    // shows "¥20".
                    val amountCents = order.optInt("amountCents", -1)
                    val amountPart = if (amountCents >= 0) " · ¥${(amountCents / 100.0).formatYuan()}" else ""
                    addView(NativeUi.text(activity, "${orderStatusLabel(order.optString("status"))}$amountPart · ${shortDate(order.optString("createdAt"))}", 9f, false, NativeUi.muted))
                }
            }
        }).apply { NativeUi.margins(this, activity, top = 10) })
    }

    /**
     * Asks for an add-on quantity in a numeric field prefilled with 1, then starts the purchase
     * for that add-on code.
     */
    private fun askAddonQuantity(addon: JSONObject) {
        val quantityInput = NativeUi.field(activity, "数量").apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText("1")
        }
        AlertDialog.Builder(activity).setTitle("增购 ${addon.optString("name")}").setView(quantityInput)
            .setNegativeButton("取消", null)
            .setPositiveButton("继续") { _, _ ->
                val quantity = quantityInput.text.toString().toIntOrNull()?.coerceIn(1, 50) ?: 1
                confirmPurchase(addon.optString("name"), JSONObject().put("type", "addon").put("addonCode", addon.optString("code")).put("quantity", quantity))
            }.show()
    }

    /**
     * Checks the enabled providers again when the button is clicked, since context may have
     * changed since render. No providers shows the summary toast; one provider shows a confirm
     * dialog; two show a chooser.
     */
    private fun confirmPurchase(title: String, purchase: JSONObject) {
        val providers = enabledPayProviders()
        if (providers.isEmpty()) {
            activity.toast(paymentCapabilitySummary(), true)
            return
        }
        if (providers.size == 1) {
            val provider = providers.first().optString("code")
            AlertDialog.Builder(activity)
                .setTitle("确认购买")
                .setMessage("$title\n\n将使用${providerLabel(provider)}完成支付。")
                .setNegativeButton("取消", null)
                .setPositiveButton("去支付") { _, _ -> placeOrder(title, purchase, provider) }
                .show()
            return
        }
        val labels = providers.map { providerLabel(it.optString("code")) }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle("选择支付方式：$title")
            .setItems(labels) { _, which ->
                placeOrder(title, purchase, providers[which].optString("code"))
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun providerLabel(code: String) = when (code) {
        "alipay" -> "支付宝"
        "wechat" -> "微信支付"
        else -> code
    }

    /**
     * Posts the purchase with the chosen provider and a new random idempotency key. Every
     * confirmation, including a repeat tap, therefore sends a distinct key.
     */
    private fun placeOrder(title: String, purchase: JSONObject, provider: String) {
        val body = JSONObject().put("provider", provider).put("client", "app").put("idempotencyKey", UUID.randomUUID().toString()).put("purchase", purchase)
        activity.api.request("/v1/unified/subscriptions/orders", method = "POST", body = body, token = activity.session.token) { result ->
            result.onSuccess {
                val payment = it.optJSONObject("payment") ?: JSONObject()
                // Any provider code other than wechat takes the Alipay path. A missing payment
                // object becomes empty, so the launchers fall through to their no-parameters
                // toasts.
                if (provider == "wechat") launchWechatPay(payment) else launchAlipay(payment)
            }
            result.exceptionOrNull()?.let { activity.toast(it.message ?: "下单失败", true) }
        }
    }

    /**
     * Prefers an app payment string from orderString, then orderInfo. Without one it tries a web
     * URL from paymentUrl, then url. Only when neither exists does it stop with a toast and no
     * reload.
     */
    private fun launchAlipay(payment: JSONObject) {
        val orderString = payment.optString("orderString").ifBlank { payment.optString("orderInfo") }
        if (orderString.isBlank()) {
            val webFallback = sequenceOf(payment.optString("paymentUrl"), payment.optString("url"))
                .firstOrNull { it.isNotBlank() }
            if (webFallback != null) {
                val opened = runCatching {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webFallback)))
                }.isSuccess
                if (!opened) activity.toast("无法打开支付宝，请确认已安装支付宝或稍后重试", true)
            } else {
                activity.toast("订单已创建，但未返回支付宝 APP 支付串，请确认服务端已启用 App 支付", true)
                return
            }
            // The reload is scheduled whether or not the URL could be opened, so a server-side
            // state change still shows up.
            handler.postDelayed({ load() }, 2500)
            return
        }
        // On success it toasts and reloads at once. On failure it toasts the error. Either way a
        // second reload follows 1.5 s later.
        AlipayPayManager.pay(activity, orderString) { result ->
            result.onSuccess {
                activity.toast("支付宝支付完成，正在同步权益…")
                load()
            }
            result.exceptionOrNull()?.let { activity.toast(it.message ?: "支付宝支付失败", true) }
            handler.postDelayed({ load() }, 1500)
        }
    }

    /**
     * Uses the wechatApp parameter object if present, else opens a web payment URL. The pay
     * callback switches to the UI thread before toasting or reloading, and an exception thrown
     * while starting the payment becomes a toast.
     */
    private fun launchWechatPay(payment: JSONObject) {
        val wechatApp = payment.optJSONObject("wechatApp")
        if (wechatApp != null) {
            try {
                WechatPayManager.pay(activity, wechatApp) { result ->
                    activity.runOnUiThread {
                        result.onSuccess {
                            activity.toast("微信支付完成，正在同步权益…")
                            load()
                        }
                        result.exceptionOrNull()?.let { activity.toast(it.message ?: "微信支付失败", true) }
                    }
                }
            } catch (error: Throwable) {
                activity.toast(error.message ?: "无法拉起微信支付", true)
            }
            // The URL fallback is skipped whenever wechatApp was present, even if starting the
            // payment failed.
            return
        }
        // paymentUrl is preferred, with url used only when paymentUrl is blank. Unlike the Alipay
        // path, no delayed reload is scheduled here.
        val fallback = payment.optString("paymentUrl").ifBlank { payment.optString("url") }
        if (fallback.isBlank()) {
            activity.toast("订单已创建，但未返回微信支付参数，请确认商户已开通 APP 支付", true)
            return
        }
        val opened = runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallback)))
        }.isSuccess
        if (!opened) activity.toast("无法打开微信支付页面", true)
    }

    /**
     * Linear scan returning the first row with a matching code. A missing array or no match gives
     * null, which callers treat as disabled.
     */
    private fun paymentProvider(code: String): JSONObject? {
        val providers = context.optJSONArray("paymentProviders") ?: return null
        for (i in 0 until providers.length()) {
            val row = providers.optJSONObject(i) ?: continue
            if (row.optString("code") == code) return row
        }
        return null
    }

    /**
     * Returns personal_pro's prices for cycles ranked above fromCycle, as cycle and amount pairs.
     * A missing plan or price array gives an empty list.
     */
    private fun planUpgradePrices(fromCycle: String): List<Pair<String, Double>> {
        val fromRank = cycleRank(fromCycle)
        val plans = context.optJSONArray("plans") ?: return emptyList()
        var proPlan: JSONObject? = null
        for (i in 0 until plans.length()) {
            val plan = plans.optJSONObject(i) ?: continue
            if (plan.optString("code") == "personal_pro") {
                proPlan = plan
                break
            }
        }
        val plan = proPlan ?: return emptyList()
        val prices = plan.optJSONArray("prices") ?: return emptyList()
        val upgrades = mutableListOf<Pair<String, Double>>()
        for (i in 0 until prices.length()) {
            val price = prices.optJSONObject(i) ?: continue
            val cycle = price.optString("cycle")
            // A blank or unknown current cycle ranks 0, so every known cycle counts as an upgrade.
            // Unknown price cycles also rank 0 and are never added.
            if (cycleRank(cycle) > fromRank) upgrades.add(cycle to price.optDouble("amountYuan"))
        }
        // Sorting by rank orders the buttons monthly, quarterly, annual, whatever the server
        // order.
        return upgrades.sortedBy { cycleRank(it.first) }
    }

    /**
     * Ranks the billing cycles for comparison; anything unrecognised ranks 0.
     */
    private fun cycleRank(cycle: String) = when (cycle) {
        "monthly" -> 1
        "quarterly" -> 2
        "annual" -> 3
        else -> 0
    }

    /**
     * An unknown cycle shows its raw code, and a blank one shows a dash.
     */
    private fun cycleLabel(cycle: String) = mapOf(
        "monthly" to "连续包月", "quarterly" to "连续包季", "annual" to "连续包年", "free" to "免费"
    )[cycle] ?: cycle.ifBlank { "—" }

    /**
     * An unknown subscription state shows its raw value, and a blank one shows a dash.
     */
    private fun subscriptionStateLabel(state: String) = mapOf(
        "free" to "免费版", "trialing" to "试用中", "active" to "生效中", "expired" to "已到期", "legacy" to "原有套餐"
    )[state] ?: state.ifBlank { "—" }

    /**
     * Whole amounts print without decimals and others with two, so 29.0 gives "29" and 29.9 gives
     * "29.90". String.format uses the default locale, so the decimal separator can differ.
     */
    private fun Double.formatYuan(): String {
        return if (this % 1.0 == 0.0) toInt().toString() else String.format("%.2f", this)
    }
    /**
     * An unknown status shows its raw text, and unlike the other label helpers a blank status
     * stays blank.
     */
    private fun orderStatusLabel(status: String) = mapOf(
        "pending" to "待支付", "paid" to "处理中", "applied" to "已开通", "expired" to "已过期", "cancelled" to "已取消"
    )[status] ?: status

    /**
     * A padded, rounded notice text. amber picks the warning colours; otherwise the blue info
     * colours are used.
     */
    private fun banner(text: String, amber: Boolean): TextView = NativeUi.text(
        activity,
        text,
        11f,
        false,
        if (amber) Color.rgb(141, 101, 35) else Color.rgb(69, 104, 176)
    ).apply {
        setPadding(NativeUi.dp(activity, 12), NativeUi.dp(activity, 12), NativeUi.dp(activity, 12), NativeUi.dp(activity, 12))
        background = NativeUi.rounded(if (amber) Color.rgb(255, 250, 240) else Color.rgb(238, 244, 255), 0, NativeUi.dp(activity, 10))
        NativeUi.margins(this, activity, top = 10)
    }

    /**
     * A centred value over a small label, used three times in the plan card's quota row.
     */
    private fun quotaPill(value: String, label: String) = NativeUi.column(activity).apply {
        gravity = Gravity.CENTER
        addView(NativeUi.text(activity, value, 13f, true, Color.WHITE).apply { gravity = Gravity.CENTER })
        addView(NativeUi.text(activity, label, 9f, false, Color.rgb(210, 225, 255)).apply {
            gravity = Gravity.CENTER
            NativeUi.margins(this, activity, top = 3)
        })
    }
}
