/*
 * Stands in for the API server's subscriptions and the payment providers' order side: plans,
 * add-ons, orders created pending with an Alipay order string or a WeChat app-pay request. Nobody
 * pays here (the billing SDK stand-ins answer unpaid); a test marks an order paid with
 * ApiStandIn.markOrderPaid, which applies it to the tenant as the providers' notification would.
 */
package com.altenex.mail.server

import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import org.json.JSONObject

private class Price(val cycle: String, val amountYuan: Double)
private class Product(val code: String, val name: String, val prices: List<Price>, val notes: List<String> = emptyList())

private val PRO = Product(
    "personal_pro", "个人专业版",
    listOf(Price("monthly", 15.0), Price("quarterly", 40.0), Price("annual", 148.0)),
    listOf("50 GB 网盘空间", "包含 1 个自定义域名额度", "优先投递与专属客服"),
)
private val PLAN_NAMES = mapOf("personal_free" to "个人免费版", "personal_pro" to "个人专业版", "enterprise_standard" to "企业标准版")
private val ADDONS = listOf(
    Product("domain", "自定义域名", listOf(Price("monthly", 5.0), Price("annual", 50.0))),
    Product("storage", "网盘扩容 50 GB", listOf(Price("annual", 60.0))),
    Product("mailbox", "邮箱额度", listOf(Price("annual", 30.0))),
)
private val CYCLE_NAMES = mapOf("monthly" to "月付", "quarterly" to "季付", "annual" to "年付")

internal fun ApiStandIn.billingRoutes(r: Router) {
    r.get("/v1/unified/subscriptions") { c ->
        val st = c.state
        val user = st.user(c.session().userId)
        val tenant = st.tenant(user.tenantId)
        fun product(p: Product) = json("code" to p.code, "name" to p.name, "notes" to org.json.JSONArray(p.notes),
            "prices" to jsonArray(p.prices) { json("cycle" to it.cycle, "amountYuan" to it.amountYuan) })
        json(
            "tenant" to st.tenantJson(tenant, user),
            "currentPlan" to json("name" to (PLAN_NAMES[tenant.planCode] ?: tenant.planCode),
                "addons" to jsonArray(if (tenant.kind == "personal") ADDONS else emptyList(), ::product)),
            "plans" to jsonArray(if (tenant.kind == "personal") listOf(PRO) else emptyList(), ::product),
            "paymentProviders" to jsonArray(listOf("alipay", "wechat")) { json("code" to it, "enabled" to true) },
            "orders" to jsonArray(st.orders.filter { it.tenantId == tenant.id }.sortedByDescending { it.createdAt }) { o ->
                json("id" to o.id, "title" to o.title, "status" to o.status, "amountCents" to o.amountCents,
                    "createdAt" to iso(o.createdAt))
            },
        )
    }
    r.post("/v1/unified/subscriptions/orders") { c ->
        val st = c.state
        val user = st.user(c.session().userId)
        val tenant = st.tenant(user.tenantId)
        val provider = c.str("provider")
        if (provider !in setOf("alipay", "wechat")) fail(400, "PROVIDER_INVALID", "不支持的支付方式")
        st.orders.firstOrNull { it.idempotencyKey == c.str("idempotencyKey") && it.tenantId == tenant.id }?.let {
            return@post json("order" to json("id" to it.id), "payment" to payment(it))
        }
        if (tenant.ownerId != user.id) fail(403, "NOT_OWNER", "只有账号所有者可以购买")
        if (tenant.kind != "personal") fail(403, "ENTERPRISE", "企业套餐请联系客户经理")
        val purchase = c.json.optJSONObject("purchase") ?: fail(400, "PURCHASE_REQUIRED", "缺少购买内容")
        val (title, amount) = when (purchase.optString("type")) {
            "plan" -> {
                val price = PRO.prices.firstOrNull { it.cycle == purchase.optString("billingCycle") }
                if (purchase.optString("planCode") != PRO.code || price == null) fail(400, "PLAN_INVALID", "套餐或周期无效")
                "${PRO.name} · ${CYCLE_NAMES[price.cycle]}" to price.amountYuan
            }
            "addon" -> {
                val addon = ADDONS.firstOrNull { it.code == purchase.optString("addonCode") } ?: fail(400, "ADDON_INVALID", "增购项目无效")
                val quantity = purchase.optInt("quantity")
                if (quantity !in 1..50) fail(400, "QUANTITY_INVALID", "数量需在 1-50 之间")
                if (tenant.planCode != PRO.code || tenant.subscriptionState == "expired") fail(403, "PLAN_REQUIRED", "增购需要有效的个人专业版")
                "${addon.name} × $quantity" to addon.prices.first().amountYuan * quantity
            }
            else -> fail(400, "PURCHASE_INVALID", "购买类型无效")
        }
        val order = Order(st.nextId("ord"), tenant.id, c.str("idempotencyKey"), provider, title, purchase, Math.round(amount * 100).toInt(), Instant.now())
        st.orders += order
        json("order" to json("id" to order.id), "payment" to payment(order))
    }
}

private fun payment(order: Order): JSONObject {
    val yuan = "%.2f".format(order.amountCents / 100.0)
    return if (order.provider == "alipay") {
        val biz = json("out_trade_no" to order.id, "total_amount" to yuan, "subject" to order.title, "product_code" to "QUICK_MSECURITY_PAY")
        val params = "app_id=2021000000000000&biz_content=${URLEncoder.encode(biz.toString(), "UTF-8")}&charset=utf-8" +
            "&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=${URLEncoder.encode(iso(order.createdAt), "UTF-8")}&version=1.0"
        // Like the sign-in authorization string, the order string is signed with a plain SHA-256
        // hex digest rather than the Base64 RSA2 signature that Alipay expects for sign_type=RSA2.
        json("orderString" to "$params&sign=${sha256Hex(params)}")
    } else {
        // The prepay id is made up here from the order time and random hex. In WeChat Pay, the
        // prepay id comes back from the payment provider's own order-creation call.
        val fields = linkedMapOf(
            "noncestr" to randomHex(16), "package" to "Sign=WXPay", "partnerid" to "1900000109",
            "prepayid" to "wx${order.createdAt.epochSecond}${randomHex(8)}", "timestamp" to order.createdAt.epochSecond.toString(),
        )
        // The sign is an unkeyed SHA-256 over these five fields, in upper case, and no appid field
        // is included. WeChat Pay signs the app-pay request with the merchant's key over fields
        // that include appid.
        val sign = sha256Hex(fields.entries.joinToString("&") { "${it.key}=${it.value}" }).uppercase()
        json("wechatApp" to json("partnerId" to fields["partnerid"], "prepayId" to fields["prepayid"], "packageValue" to fields["package"],
            "nonceStr" to fields["noncestr"], "timeStamp" to fields["timestamp"], "sign" to sign))
    }
}

/** Marks a pending order paid and applies it: the plan and cycle (extending a running one), or the add-on. */
fun State.markOrderPaid(orderId: String) {
    val order = orders.first { it.id == orderId }
    if (order.status != "pending") return
    order.status = "paid"
    val tenant = tenant(order.tenantId)
    val purchase = order.purchase
    val quantity = purchase.optInt("quantity", 1)
    when (purchase.optString("type")) {
        "plan" -> {
            val now = Instant.now()
            val from = tenant.subscriptionEndsAt?.takeIf { tenant.planCode == PRO.code && tenant.subscriptionState == "active" && it.isAfter(now) } ?: now
            val months = mapOf("monthly" to 1L, "quarterly" to 3L, "annual" to 12L).getValue(purchase.optString("billingCycle"))
            tenant.planCode = PRO.code
            tenant.subscriptionState = "active"
            tenant.billingCycle = purchase.optString("billingCycle")
            tenant.subscriptionEndsAt = from.atOffset(ZoneOffset.UTC).plusMonths(months).toInstant()
            applyPlanQuotas(tenant)
        }
        "addon" -> when (purchase.optString("addonCode")) {
            "domain" -> tenant.maxDomains += quantity
            "storage" -> tenant.storagePoolMb = (tenant.storagePoolMb ?: 0) + 51200 * quantity
            "mailbox" -> tenant.maxMailboxes += quantity
        }
    }
}
