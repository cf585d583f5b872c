/*
 * Drives MainActivity under Robolectric through Host, checking both what the screens show and what
 * the server stored. Each test first resets the server from the example seed, so no test depends
 * on another. It then opens a settings screen, acts through clicks, dialogs and fields, and waits
 * for texts or toasts. The helpers cover the repeated steps: open navigates to a tile, codeFlow
 * runs the send-code-and-confirm dialog, and clickInRow finds a button by its row label. The
 * server is read back through Host.server.withState or its HTTP routes.
 */
package com.altenex.mail

import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J40-J45: security, social accounts, antispam, delivery tracking and the mail preferences. */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    /**
     * Two tiles sit one level deeper, under 账号安全, so that entry is clicked first. Waiting for
     * shown confirms the target screen has loaded before the test acts.
     */
    private fun open(tile: String, shown: String): MainActivity {
        val activity = Host.launchSignedIn("alice", "alice12345")
        Host.click(activity, "账号")
        if (tile in listOf("二次验证与注销", "第三方账号")) Host.click(activity, "账号安全")
        Host.click(activity, tile)
        Host.waitUntil { shown in Host.texts(activity) }
        return activity
    }

    /** What another device polls while its sign-in waits for approval. */
    private fun signInStatus(challenge: String): JSONObject = Host.get("/v1/unified/auth/mfa/status?challenge=$challenge")

    /**
     * Signs in as alice under another deviceId. With device approval on, the reply holds an mfa
     * challenge; if it does not, getJSONObject throws and the test fails.
     */
    private fun otherDeviceSignsIn(device: String): String =
        Host.post("/v1/unified/auth/login", JSONObject().put("login", "alice").put("password", "alice12345")
            .put("deviceName", device).put("deviceId", "other-device")).getJSONObject("mfa").getString("challenge")

    /** Opens the code dialog of [button], passes the captcha, and confirms with the code the stand-in sent to [destination]. */
    private fun codeFlow(activity: MainActivity, button: String, destination: String, confirm: String) {
        // The sent toast is awaited around the send-code and captcha steps, so confirming cannot
        // start before a code exists.
        Host.click(activity, button)
        Host.waitForToast("验证码已发送") {
            Host.clickDialog("发送验证码")
            Host.passCaptcha()
        }
        // The code is the one the server last sent to destination, so the test needs no real
        // message.
        Host.dialogField("6 位验证码").setText(Host.server.lastCode(destination))
        Host.clickDialog(confirm)
    }

    /** Clicks the button titled [button] in the row that shows [rowText]. */
    private fun clickInRow(activity: MainActivity, rowText: String, button: String) {
        // Starting from the label text, the search fails at once if the label is not on screen.
        var row: View? = Host.views(activity).first { it is TextView && it.text.toString() == rowText }
        // Climbs ancestors from the label and searches each subtree. The smallest enclosing view
        // holding such a button wins, so with three 绑定 buttons on screen the one beside 微信 is
        // taken.
        while (row != null) {
            val target = Host.views(row).firstOrNull { it is Button && it.text.toString() == button }
            if (target != null) { target.performClick(); Host.idle(); return }
            row = row.parent as? View
        }
        // Reached only when even the root holds no matching button.
        throw AssertionError("no $button beside $rowText")
    }

    @Test
    fun secondFactorOnOffAndOtherDevicesSignIns() {
        Host.reset(Host.exampleSeed())
        val activity = open("二次验证与注销", "二次验证未开启")
        // Enabling sends the code to the phone number and confirms with it.
        codeFlow(activity, "发送验证码并开启", "13800000001", "确认开启")
        Host.waitUntil { "二次验证已开启" in Host.texts(activity) }
        assertEquals("二次验证已开启（短信）", Host.lastToast())
        assertTrue("当前方式：手机验证码" in Host.texts(activity))

        // Turning the second factor off needs a fresh code as well.
        codeFlow(activity, "关闭二次验证", "13800000001", "确认关闭")
        Host.waitUntil { "二次验证未开启" in Host.texts(activity) }
        assertEquals("二次验证已关闭", Host.lastToast())

        // Device approval: another device's sign-in waits here for allow or deny.
        Host.click(activity, "其他在线设备批准")
        Host.click(activity, "开启设备批准验证")
        Host.waitUntil { "当前方式：其他在线设备批准" in Host.texts(activity) }
        val allowed = otherDeviceSignsIn("办公室电脑")
        // The pending list is re-read only when 刷新申请 is clicked, so the new request shows up after
        // that.
        Host.click(activity, "刷新申请")
        Host.waitUntil { "办公室电脑" in Host.texts(activity) }
        clickInRow(activity, "办公室电脑", "允许")
        Host.waitUntil { "当前没有待批准申请。" in Host.texts(activity) }
        assertEquals("已允许", Host.lastToast())
        // The waiting device's status poll turns approved and returns a non-blank session token.
        val signedIn = signInStatus(allowed)
        assertEquals("approved", signedIn.getString("status"))
        assertTrue(signedIn.getString("token").isNotBlank())

        val denied = otherDeviceSignsIn("陌生手机")
        Host.click(activity, "刷新申请")
        Host.waitUntil { "陌生手机" in Host.texts(activity) }
        clickInRow(activity, "陌生手机", "拒绝")
        Host.waitUntil { "当前没有待批准申请。" in Host.texts(activity) }
        assertEquals("denied", signInStatus(denied).getString("status"))
    }

    @Test
    fun deletionRequestedThenRevokedWithCodes() {
        Host.reset(Host.exampleSeed())
        val activity = open("二次验证与注销", "注销个人账号")
        // The confirmation code must have six digits.
        Host.click(activity, "验证码注销并退出")
        // Three digits fail on the client. The toast is checked without waiting, because the check
        // runs on click.
        Host.dialogField("6 位验证码").setText("123")
        Host.clickDialog("确认注销")
        assertEquals("请输入 6 位验证码", Host.lastToast())

        codeFlow(activity, "验证码注销并退出", "13800000001", "确认注销")
        // A confirmed deletion signs this device out.
        Host.waitUntil { !activity.session.authenticated }
        assertEquals("账号已进入 30 天注销冷静期", Host.lastToast())
        assertNotNull(Host.server.withState { st -> st.userByLogin("alice")!!.deletion })

        // A device that stayed signed in revokes it, here by the recovery e-mail.
        SessionStore(activity).save(Host.server.sessionFor("alice"))
        val again = Host.launch()
        Host.click(again, "账号")
        Host.click(again, "账号安全")
        Host.click(again, "二次验证与注销")
        Host.waitUntil { Host.texts(again).any { it.startsWith("已于 ") && it.contains("申请，将于 ") } }
        // Index 1 switches the code destination from the phone to the recovery e-mail that
        // codeFlow then reads.
        Host.views(again).filterIsInstance<Spinner>().first().setSelection(1)
        Host.idle()
        codeFlow(again, "验证码撤销注销", "alice.backup@example.net", "确认撤销")
        Host.waitUntil { Host.lastToast() == "注销申请已撤销" }
        Host.waitUntil { "验证码注销并退出" in Host.texts(again) }
        assertNull(Host.server.withState { st -> st.userByLogin("alice")!!.deletion })
    }

    @Test
    fun socialAccountsBindAndUnbind() {
        Host.reset(Host.exampleSeed())
        val activity = open("第三方账号", "微信")
        // All three providers start unbound, in this order.
        assertEquals(listOf("微信", "未绑定", "绑定", "抖音", "未绑定", "绑定", "支付宝", "未绑定", "绑定"),
            Host.texts(activity).dropWhile { it != "微信" })

        // Without the WeChat app there is nothing to authorize with.
        clickInRow(activity, "微信", "绑定")
        Host.waitUntil { Host.lastToast() == "请先安装微信客户端" }

        Host.install("com.tencent.mm")
        clickInRow(activity, "微信", "绑定")
        // Runs the activities the bind started, so the authorization answer reaches the app.
        Host.deliverStartedActivities()
        Host.waitUntil { Host.lastToast() == "绑定成功" }
        Host.waitUntil { Host.texts(activity).dropWhile { it != "微信" }.take(3) == listOf("微信", "已绑定", "解绑") }
        assertTrue("wechat:standin" in Host.server.withState { st -> st.userByLogin("alice")!!.socialIdentities.toSet() })

        clickInRow(activity, "微信", "解绑")
        assertTrue("解绑后将不能继续使用微信直接登录。" in Host.dialogTexts())
        Host.clickDialog("解绑")
        Host.waitUntil { Host.lastToast() == "已解绑" }
        Host.waitUntil { Host.texts(activity).dropWhile { it != "微信" }.take(3) == listOf("微信", "未绑定", "绑定") }
    }

    @Test
    fun antispamAddChangeActionDelete() {
        Host.reset(Host.exampleSeed())
        val activity = open("反垃圾", "新增黑白名单")
        assertTrue("alice@mailbox.example" in Host.texts(activity))

        Host.click(activity, "新增黑白名单")
        // Index 1 picks the blacklist, as the 移入垃圾箱 entry and blacklist heading below confirm.
        Host.dialogViews().filterIsInstance<Spinner>().first().setSelection(1)
        Host.dialogField("完整邮箱或 *@example.com").setText(" Ads@Shop.Example ")
        Host.clickDialog("保存")
        Host.waitUntil { "ads@shop.example · 移入垃圾箱" in Host.texts(activity) }
        assertTrue("黑名单（进垃圾箱 / 拒收）" in Host.texts(activity))

        // With the spinner left at its default, the wildcard goes to the list shown as 优先进入收件箱.
        Host.click(activity, "新增黑白名单")
        Host.dialogField("完整邮箱或 *@example.com").setText("*@acme.example")
        Host.clickDialog("保存")
        Host.waitUntil { "*@acme.example · 优先进入收件箱" in Host.texts(activity) }

        // Changing the blacklist action goes out as PATCH.
        clickInRow(activity, "ads@shop.example · 移入垃圾箱", "方式")
        Host.clickDialog("直接拒收")
        Host.waitUntil { "ads@shop.example · 直接拒收" in Host.texts(activity) }
        // 直接拒收 is stored as the action "delete".
        assertEquals("delete", Host.server.withState { st -> st.policies.single { it.sender == "ads@shop.example" }.action })

        clickInRow(activity, "ads@shop.example · 直接拒收", "删除")
        assertTrue("确定删除 ads@shop.example 吗？" in Host.dialogTexts())
        Host.clickDialog("删除")
        Host.waitUntil { "ads@shop.example · 直接拒收" !in Host.texts(activity) }
        // After deletion only the wildcard policy remains.
        assertEquals(listOf("*@acme.example"), Host.server.withState { st -> st.policies.map { it.sender } })
    }

    @Test
    fun deliveryTrackingShowsEachRecipient() {
        val seed = Host.exampleSeed()
        // Bob refuses alice's mail outright.
        seed.getJSONArray("users").getJSONObject(1).put("mailboxes", JSONArray().put(JSONObject().put("email", "bob@acme.example")
            .put("label", "工作邮箱").put("antispam", JSONArray().put(JSONObject().put("list", "blacklist").put("sender", "alice@mailbox.example").put("action", "delete")))))
        Host.reset(seed)
        val activity = open("投递追踪", "暂无投递记录")
        // The send uses the selected mailbox's own token, not the session token.
        val mailboxToken = activity.session.selectedAccount!!.getString("token")
        Host.post("/v1/messages/send", JSONObject().put("from", "alice@mailbox.example").put("subject", "合同草稿")
            .put("text", "请查收").put("to", JSONArray().put("carol@acme.example").put("bob@acme.example"))
            .put("cc", JSONArray().put("partner@outside.example")).put("bcc", JSONArray()).put("attachments", JSONArray()), mailboxToken)

        Host.click(activity, "刷新")
        Host.waitUntil { "合同草稿" in Host.texts(activity) }
        // After the subject comes a sender line with a time suffix and one more text. Then each
        // recipient shows three texts: address, detail and status, in to-then-cc order.
        val texts = Host.texts(activity).dropWhile { it != "合同草稿" }
        assertTrue(texts[1].startsWith("alice@mailbox.example · "))
        assertEquals(listOf("carol@acme.example", "已投递到收件箱", "已送达", "bob@acme.example", "收件人已拒收该发件人", "投递失败",
            "partner@outside.example", "已提交外部投递", "已受理"), texts.drop(3))
    }

    @Test
    fun readAndSendPreferencesAreSavedAndReadBack() {
        Host.reset(Host.exampleSeed())
        val activity = open("读信设置", "保存读信设置")
        // Remote images start enabled; the click turns the switch off before saving.
        assertTrue(Host.switch(activity, "加载邮件中的远程图片").isChecked)
        Host.click(activity, "加载邮件中的远程图片")
        Host.click(activity, "保存读信设置")
        assertEquals("读信设置已保存", Host.lastToast())
        // Going back and reopening makes the screen read the saved values again.
        activity.onBackPressedDispatcher.onBackPressed()
        Host.click(activity, "读信设置")
        assertFalse(Host.switch(activity, "加载邮件中的远程图片").isChecked)
        assertTrue(Host.switch(activity, "打开邮件后自动标为已读").isChecked)
        assertTrue(Host.switch(activity, "打开外部链接前确认").isChecked)
        activity.onBackPressedDispatcher.onBackPressed()

        Host.click(activity, "发信设置")
        assertFalse(Host.switch(activity, "启用邮件签名").isChecked)
        Host.click(activity, "无主题时提醒我")
        // The surrounding spaces are dropped on save, as the read-back below shows.
        Host.field(activity, "默认抄送邮箱，多个用逗号分隔").setText(" boss@acme.example ")
        Host.click(activity, "启用邮件签名")
        Host.field(activity, "输入邮件签名").setText("王小丽\n示例贸易")
        Host.click(activity, "保存发信设置")
        assertEquals("发信设置已保存", Host.lastToast())
        activity.onBackPressedDispatcher.onBackPressed()
        Host.click(activity, "发信设置")
        assertFalse(Host.switch(activity, "无主题时提醒我").isChecked)
        assertEquals("boss@acme.example", Host.field(activity, "默认抄送邮箱，多个用逗号分隔").text.toString())
        assertEquals("", Host.field(activity, "默认密送邮箱，多个用逗号分隔").text.toString())
        assertTrue(Host.switch(activity, "启用邮件签名").isChecked)
        // Line breaks in the signature survive the save.
        assertEquals("王小丽\n示例贸易", Host.field(activity, "输入邮件签名").text.toString())
    }
}
