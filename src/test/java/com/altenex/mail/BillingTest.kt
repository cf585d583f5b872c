/*
 * Tests the plans page and the approval of QR web sign-ins against Host's seeded server, with
 * Alipay's PayTask answering through its settable payAnswer function. Before each test the seed is
 * reloaded without a newer app. After each test payAnswer is set back to its starting value, so a
 * test that makes the cashier pay cannot leak into the next. Unpaid flows end with a cancel toast
 * and a pending order. The paid flow's payAnswer marks the order paid on the server and returns a
 * success result. orders() reads the outcome straight from server state.
 */
package com.altenex.mail

import android.app.Activity
import android.content.Intent
import com.alipay.sdk.app.PayTask
import java.net.URLDecoder
import java.util.function.Function
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J39 plans, orders and payment (SubscriptionScreen), J46 QR sign-in approval (QRApprovalScreen). */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * The answer PayTask holds when the class is built, under which an Alipay payment ends
     * cancelled. It is kept so restoreCashier can put it back.
     */
    private val unpaidAlipay = PayTask.payAnswer

    // No newer app is published, so the automatic update check offers nothing here.
    @Before
    fun seed() = Host.reset(Host.withoutUpdate(Host.exampleSeed()))

    @After
    fun restoreCashier() {
        PayTask.payAnswer = unpaidAlipay
    }

    /**
     * Reaches the plans page through the account tab and the resource centre, waiting for each
     * screen's text before the next click.
     */
    private fun openPlans(): MainActivity {
        val activity = Host.launchSignedIn("alice", "alice12345")
        Host.click(activity, "账号")
        Host.click(activity, "资源中心")
        Host.waitUntil { "查看专业版套餐" in Host.texts(activity) }
        Host.click(activity, "查看专业版套餐")
        Host.waitUntil { "最近订单" in Host.texts(activity) }
        return activity
    }

    /**
     * Title and status of every order on the server, in stored order.
     */
    private fun orders() = Host.server.withState { st -> st.orders.map { it.title to it.status } }

    /**
     * A monthly Alipay order is created and left pending. idle(1_500) moves time on, so the page's
     * delayed reload of the orders can run before the row is waited for.
     */
    @Test
    fun plansAndAlipayOrderStaysPending() {
        val activity = openPlans()
        val texts = Host.texts(activity)
        assertTrue(texts.containsAll(listOf("个人免费版", "免费版", "个人专业版 · 立即开通", "立即订阅 · 连续包月  ¥15",
            "立即订阅 · 连续包季  ¥40", "立即订阅 · 连续包年  ¥148", "✓ 50 GB 网盘空间", "暂无订单，购买后将显示在这里。")))
        // Add-ons wait for an active pro plan.
        assertTrue("开通并保持专业版有效后可增购" in texts)

        Host.click(activity, "立即订阅 · 连续包月  ¥15")
        assertTrue(Host.dialogTexts().containsAll(listOf("选择支付方式：个人专业版 · 连续包月", "支付宝", "微信支付")))
        Host.clickDialog("支付宝")
        Host.waitUntil { Host.lastToast() == "已取消支付宝支付" }
        // The page reads the orders again a moment later.
        Host.idle(1_500)
        Host.waitUntil { "个人专业版 · 月付" in Host.texts(activity) }
        assertTrue(Host.texts(activity).any { it.startsWith("待支付 · ¥15 · ") })
        assertEquals(listOf("个人专业版 · 月付" to "pending"), orders())
    }

    @Test
    fun wechatOrderStaysPending() {
        val activity = openPlans()
        // The WeChat package is installed before the order is placed with 微信支付.
        Host.install("com.tencent.mm")
        Host.click(activity, "立即订阅 · 连续包年  ¥148")
        Host.clickDialog("微信支付")
        Host.waitUntil { orders().isNotEmpty() }
        // WeChat answers through the app's WXPayEntryActivity.
        Host.waitUntil { Host.deliverStartedActivities(); Host.lastToast() == "已取消微信支付" }
        // Unlike the Alipay path, this one is followed by a manual refresh with 刷新套餐与订单 before the
        // yearly order is looked for.
        Host.click(activity, "刷新套餐与订单")
        Host.waitUntil { "个人专业版 · 年付" in Host.texts(activity) }
        assertEquals(listOf("个人专业版 · 年付" to "pending"), orders())
    }

    @Test
    fun paidPlanIsActiveThenUpgradeAndAddon() {
        val activity = openPlans()
        // The cashier pays, and Alipay notifies the server of the order it paid.
        PayTask.payAnswer = Function { orderString ->
            val biz = orderString.split('&').first { it.startsWith("biz_content=") }.substringAfter('=')
            // The order string is made of key=value pairs joined by &. Its URL-decoded biz_content
            // is JSON whose out_trade_no names the order to mark paid. The returned 9000 is taken
            // as a completed payment, as the next toast shows.
            Host.server.markOrderPaid(JSONObject(URLDecoder.decode(biz, "UTF-8")).getString("out_trade_no"))
            "9000"
        }
        Host.click(activity, "立即订阅 · 连续包月  ¥15")
        Host.clickDialog("支付宝")
        // A paid plan turns the page into 订阅管理, with upgrade and add-on entries. The paid order
        // itself reads 处理中, not 待支付.
        Host.waitUntil { "订阅管理" in Host.texts(activity) }
        assertEquals("支付宝支付完成，正在同步权益…", Host.lastToast())
        val texts = Host.texts(activity)
        assertTrue(texts.containsAll(listOf("我的订阅", "个人专业版", "生效中", "已订阅", "升级订阅周期",
            "升级 · 连续包季  ¥40", "升级 · 连续包年  ¥148", "增购权益", "个人专业版 · 月付")))
        assertTrue(texts.any { it.startsWith("处理中 · ¥15 · ") })

        // Back to unpaid: the upgrade and the add-on are ordered and stay pending.
        PayTask.payAnswer = unpaidAlipay
        Host.click(activity, "升级 · 连续包年  ¥148")
        Host.clickDialog("支付宝")
        Host.waitUntil { Host.lastToast() == "已取消支付宝支付" }
        Host.idle(1_500)
        Host.waitUntil { "个人专业版 · 年付" in Host.texts(activity) }

        Host.click(activity, "立即增购")
        assertTrue("增购 自定义域名" in Host.dialogTexts())
        Host.dialogField("数量").setText("2")
        Host.clickDialog("继续")
        Host.waitForToast("已取消支付宝支付") { Host.clickDialog("支付宝") }
        Host.idle(1_500)
        Host.waitUntil { "自定义域名 × 2" in Host.texts(activity) }
        // An add-on quantity of 2 yields a ¥10 pending order titled 自定义域名 × 2.
        assertTrue(Host.texts(activity).any { it.startsWith("待支付 · ¥10 · ") })
        // In the end only the first monthly order is paid. Comparing as a set ignores the order of
        // the rows.
        assertEquals(setOf("个人专业版 · 月付" to "paid", "个人专业版 · 年付" to "pending", "自定义域名 × 2" to "pending"), orders().toSet())
    }

    /**
     * Invalid content is refused twice, first an empty field and then a Wi-Fi QR string. After
     * that, a login code made by the server is approved once by camera scan and once by paste.
     * Both requests must end approved on the server.
     */
    @Test
    fun qrSignInByScanAndByPaste() {
        val activity = Host.launchSignedIn("alice", "alice12345")
        Host.click(activity, "账号")
        Host.click(activity, "扫码登录")
        // Nothing pasted yet, then another kind of code (a Wi-Fi one).
        Host.click(activity, "检查并确认登录")
        assertEquals("二维码内容无效", Host.lastToast())
        Host.field(activity, "粘贴 dggmail://login?... 二维码内容").setText("WIFI:S:home;T:WPA;P:secret;;")
        Host.click(activity, "检查并确认登录")
        assertEquals("二维码内容无效", Host.lastToast())

        // The camera scans the web page's code.
        val scanned = Host.server.newQrLogin("Chrome · Windows")
        Host.click(activity, "打开相机扫描")
        val scan = shadowOf(activity).nextStartedActivityForResult
        // The scan goes out as the ZXing SCAN intent, and its result comes back in the SCAN_RESULT
        // extra.
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", scanned))
        Host.waitUntil { Host.dialog() != null }
        assertTrue(Host.dialogTexts().any { it.startsWith("设备：Chrome · Windows") })
        Host.clickDialog("允许登录")
        Host.waitUntil { Host.lastToast() == "网页登录已确认" }

        // The code's text pasted instead.
        val pasted = Host.server.newQrLogin("Safari · macOS")
        Host.click(activity, "扫码登录")
        Host.field(activity, "粘贴 dggmail://login?... 二维码内容").setText(pasted)
        Host.click(activity, "检查并确认登录")
        Host.waitUntil { Host.dialog() != null }
        assertTrue(Host.dialogTexts().any { it.startsWith("设备：Safari · macOS") })
        Host.waitForToast("网页登录已确认") { Host.clickDialog("允许登录") }

        val statuses = Host.server.withState { st -> st.qrRequests.associate { it.deviceName to it.status } }
        assertEquals(mapOf("Chrome · Windows" to "approved", "Safari · macOS" to "approved"), statuses)
        // Once the second approval is done, the scan page with 打开相机扫描 is no longer shown.
        assertFalse("打开相机扫描" in Host.texts(activity))
    }
}
