package com.altenex.mail

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.altenex.mail.server.Captcha
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J04-J13: LoginScreen and every flow that starts from it. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    // ---- J04 / J05 ----

    @Test
    fun unifiedSignInOpensMailOrTheAccountScreen() {
        val seed = Host.exampleSeed()
        seed.getJSONArray("users").put(JSONObject().put("login", "dave").put("password", "dave12345").put("displayName", "赵四"))
        Host.reset(seed)
        val activity = Host.launch()
        assertTrue(Host.texts(activity).containsAll(listOf("云帆邮箱", "注册个人邮箱", "忘记密码？", "登录")))

        // An empty password is caught on the device; a wrong one by the server.
        Host.field(activity, "统一账号或邮箱地址").setText("alice")
        Host.click(activity, "登录")
        assertEquals("请输入登录密码", Host.lastToast())
        signIn(activity, "Alice ", "wrong-password")
        Host.waitUntil { Host.lastToast() == "账号或密码错误" }
        assertFalse(activity.session.authenticated)

        // The eye shows and hides the password.
        val password = Host.field(activity, "登录密码")
        Host.click(activity, "显示密码")
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType and InputType.TYPE_MASK_VARIATION)
        Host.click(activity, "隐藏密码")
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType and InputType.TYPE_MASK_VARIATION)

        signIn(activity, "alice", "alice12345")
        Host.waitUntil { mailShown(activity, "alice@mailbox.example") }
        assertEquals("full", activity.session.accessScope)

        // A session with no mailbox lands on the account screen.
        activity.clearSessionAndShowLogin()
        signIn(activity, "dave", "dave12345")
        Host.waitUntil { "我的邮箱" in Host.texts(activity) }
        assertTrue("当前账号还没有邮箱" in Host.texts(activity))
    }

    @Test
    fun mailboxSignInGivesASessionLimitedToThatMailbox() {
        Host.reset(Host.exampleSeed())
        val activity = Host.launch()
        assertTrue(Host.texts(activity).any { it.contains("独立密码") })
        // The unified password is not the mailbox's own password.
        signIn(activity, "alice@mailbox.example", "alice12345")
        Host.waitUntil { Host.lastToast() == "账号或密码错误" }

        signIn(activity, "alice@mailbox.example", "alicebox123")
        Host.waitUntil { mailShown(activity, "alice@mailbox.example") }
        assertNotEquals("full", activity.session.accessScope)
        assertFalse(activity.session.canSwitchMailboxes)
    }

    // ---- J06 ----

    @Test
    fun secondFactorByApprovalOnAnotherDevice() {
        Host.reset(seedWithAlice { put("mfa", JSONObject().put("method", "device")) })
        val activity = Host.launch()
        signIn(activity, "alice", "alice12345")
        Host.waitUntil { "等待其他设备批准…" in Host.texts(activity) }
        assertTrue("完成二次验证" in Host.texts(activity))
        Host.idle(4_000)
        assertFalse(activity.session.authenticated)

        // Another device of alice sees the request and allows it.
        val other = Host.server.sessionFor("alice").getString("token")
        val approvals = get("/v1/unified/device-login-approvals", other).getJSONArray("approvals")
        assertEquals(1, approvals.length())
        Host.post("/v1/unified/device-login-approvals/decision",
            JSONObject().put("challenge", approvals.getJSONObject(0).getString("challenge")).put("allow", true), other)

        Host.waitUntil { Host.idle(1_000); mailShown(activity, "alice@mailbox.example") }
        assertTrue(activity.session.authenticated)
    }

    @Test
    fun secondFactorByCodeAfterTheCaptcha() {
        Host.reset(seedWithAlice { put("mfa", JSONObject().put("method", "sms")) })
        val activity = Host.launch()
        signIn(activity, "alice", "alice12345")
        Host.waitUntil { "完成二次验证" in Host.texts(activity) }
        assertTrue("请输入发送到绑定手机（138****0001）的 6 位验证码。" in Host.texts(activity))

        Host.click(activity, "发送验证码")
        passCaptcha()
        Host.waitUntil { Host.lastToast() == "验证码已发送" }
        val code = Host.server.lastCode("13800000001")!!

        // A wrong code is refused and shown; the right one signs in.
        Host.field(activity, "6 位验证码").setText(if (code == "000000") "111111" else "000000")
        Host.click(activity, "验证并登录")
        Host.waitUntil { "验证码错误或已过期" in Host.texts(activity) }
        assertFalse(activity.session.authenticated)
        Host.field(activity, "6 位验证码").setText(code)
        Host.click(activity, "验证并登录")
        Host.waitUntil { mailShown(activity, "alice@mailbox.example") }
    }

    // ---- J07 ----

    @Test
    fun pendingDeletionLeaveThenRevoke() {
        Host.reset(seedWithAlice { put("deletion", JSONObject().put("requestedAt", "-2d")) })
        val activity = Host.launch()
        signIn(activity, "alice", "alice12345")
        Host.waitUntil { "账号注销待处理" in Host.texts(activity) }
        assertTrue(Host.texts(activity).any { it.startsWith("该账号正在注销冷静期") })

        Host.click(activity, "取消登录")
        Host.waitUntil { "忘记密码？" in Host.texts(activity) }
        assertFalse(activity.session.authenticated)

        signIn(activity, "alice", "alice12345")
        Host.waitUntil { "账号注销待处理" in Host.texts(activity) }
        Host.click(activity, "撤销注销并登录")
        Host.waitUntil { mailShown(activity, "alice@mailbox.example") }
        assertNull(Host.server.withState { st -> st.users.first { it.login == "alice" }.deletion })
    }

    // ---- J08 / J09 ----

    @Test
    fun socialSignInOpensBindingForANewIdentityAndSignsInOnceBound() {
        Host.reset(seedWithAlice { put("social", org.json.JSONArray().put("douyin").put("alipay")) })
        val activity = Host.launch()

        // Without WeChat on the device nothing starts.
        Host.click(activity, "微信登录")
        Host.waitUntil { Host.lastToast() == "请先安装微信客户端" }

        install("com.tencent.mm")
        Host.click(activity, "微信登录")
        Host.deliverStartedActivities()
        Host.waitUntil { "绑定已有账号" in Host.texts(activity) }
        assertTrue("微信授权成功" in Host.texts(activity))
        Host.click(activity, "暂不绑定，返回登录")
        assertTrue("忘记密码？" in Host.texts(activity))

        // Douyin and Alipay identities are bound to alice: they sign in directly.
        installDouyin()
        Host.click(activity, "抖音登录")
        Host.deliverStartedActivities()
        Host.waitUntil { mailShown(activity, "alice@mailbox.example") }
        assertEquals("social", activity.session.loginMethod)

        activity.clearSessionAndShowLogin()
        install("com.eg.android.AlipayGphone")
        Host.click(activity, "支付宝登录")
        Host.waitUntil { mailShown(activity, "alice@mailbox.example") }
    }

    @Test
    fun bindingByPasswordAndByCode() {
        Host.reset(Host.exampleSeed())
        install("com.tencent.mm")
        installDouyin()
        val activity = Host.launch()

        Host.click(activity, "微信登录")
        Host.deliverStartedActivities()
        Host.waitUntil { "绑定已有账号" in Host.texts(activity) }
        Host.field(activity, "请输入统一账号或平台邮箱").setText("alice")
        Host.field(activity, "请输入对应的登录密码").setText("alice12345")
        Host.click(activity, "确认绑定并登录")
        Host.waitUntil { mailShown(activity, "alice@mailbox.example") }
        assertTrue(Host.server.withState { st -> "wechat:standin" in st.users.first { it.login == "alice" }.socialIdentities })

        activity.clearSessionAndShowLogin()
        Host.click(activity, "抖音登录")
        Host.deliverStartedActivities()
        Host.waitUntil { "抖音授权成功" in Host.texts(activity) }
        Host.click(activity, "验证码验证")
        Host.field(activity, "请输入绑定手机号").setText("13800000002")
        Host.click(activity, "获取验证码")
        passCaptcha()
        Host.waitUntil { Host.lastToast() == "验证码已发送" }
        Host.field(activity, "请输入 6 位验证码").setText(Host.server.lastCode("13800000002")!!)
        Host.click(activity, "验证并完成绑定")
        Host.waitUntil { mailShown(activity, "bob@acme.example") }
        assertTrue(Host.server.withState { st -> "douyin:standin" in st.users.first { it.login == "bob" }.socialIdentities })
    }

    // ---- J10 / J11 ----

    @Test
    fun registrationToTheSuccessSheetAndItsThreeWaysOn() {
        Host.reset(Host.exampleSeed())
        val activity = Host.launch()
        Host.click(activity, "注册个人邮箱")
        Host.waitUntil { "注册个人邮箱" in Host.texts(activity) && "创建个人邮箱并登录" in Host.texts(activity) }

        Host.field(activity, "姓名或昵称").setText("周新")
        Host.field(activity, "邮箱前缀").setText("alice")
        Host.click(activity, "检查")
        Host.waitUntil { "该邮箱地址不可用，请更换" in Host.texts(activity) }
        Host.field(activity, "邮箱前缀").setText("zhouxin")
        Host.click(activity, "检查")
        Host.waitUntil { "✓ zhouxin@mailbox.example 可以注册" in Host.texts(activity) }

        // Sending the code first asks for consent, then for the captcha.
        Host.field(activity, "请输入手机号").setText("13900000009")
        Host.click(activity, "发送验证码")
        val consent = ShadowDialog.getLatestDialog()
        assertTrue("请阅读并同意相关协议" in dialogTexts(consent))
        clickIn(consent, "我已完整阅读、充分理解并同意上述全部协议")
        clickIn(consent, "继续并注册")
        passCaptcha()
        Host.waitUntil { Host.lastToast() == "短信验证码已发送" }

        Host.field(activity, "请输入短信验证码").setText(Host.server.lastCode("13900000009")!!)
        Host.field(activity, "设置密码（至少 8 位）").setText("zhouxin123")
        Host.field(activity, "再次输入密码").setText("zhouxin123")
        Host.click(activity, "创建个人邮箱并登录")
        Host.waitUntil { "注册成功" in Host.texts(activity) }
        assertTrue("zhouxin@mailbox.example" in Host.texts(activity))
        assertTrue(activity.session.authenticated)

        Host.click(activity, "进入邮箱")
        Host.waitUntil { mailShown(activity, "zhouxin@mailbox.example") }

        activity.showRoot(RegistrationSuccessScreen("zhouxin@mailbox.example"))
        Host.click(activity, "完善账号安全")
        Host.waitUntil { "二次验证与注销" in Host.texts(activity) }
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue("我的邮箱" in Host.texts(activity))

        activity.showRoot(RegistrationSuccessScreen("zhouxin@mailbox.example"))
        Host.click(activity, "返回账号")
        assertTrue("我的邮箱" in Host.texts(activity))

        // The new mailbox signs in with its unified password too.
        activity.clearSessionAndShowLogin()
        signIn(activity, "zhouxin", "zhouxin123")
        Host.waitUntil { mailShown(activity, "zhouxin@mailbox.example") }
    }

    @Test
    fun legalTextsFromLoginAndFromTheConsentDialog() {
        Host.reset(Host.exampleSeed())
        val activity = Host.launch()
        Host.click(activity, "《用户协议》")
        assertTrue(Host.texts(activity).containsAll(listOf("示例信箱用户协议", "一、协议范围与账号", "五、争议与联系")))
        Host.click(activity, "完成")
        assertTrue("忘记密码？" in Host.texts(activity))
        Host.click(activity, "《隐私政策》")
        assertTrue(Host.texts(activity).containsAll(listOf("示例信箱隐私政策", "一、我们处理的信息")))
        activity.onBackPressedDispatcher.onBackPressed()

        Host.click(activity, "注册个人邮箱")
        Host.click(activity, "创建个人邮箱并登录")
        val consent = ShadowDialog.getLatestDialog()
        clickIn(consent, "《晴空邮箱隐私政策》")
        val document = ShadowDialog.getLatestDialog()
        assertNotEquals(consent, document)
        assertTrue("三、存储与共享" in dialogTexts(document))
        clickIn(document, "完成")
        assertFalse(document.isShowing)
        assertTrue(consent.isShowing)
    }

    // ---- J12 / J13 ----

    @Test
    fun passwordResetThenSignInWithTheNewPassword() {
        Host.reset(Host.exampleSeed())
        val activity = Host.launch()
        Host.click(activity, "忘记密码？")
        Host.waitUntil { "重置统一登录密码" in Host.texts(activity) }
        Host.click(activity, "邮箱重置")
        Host.field(activity, "请输入绑定邮箱").setText("Alice.Backup@example.net")
        Host.click(activity, "获取验证码")
        passCaptcha()
        Host.waitUntil { Host.lastToast() == "验证码已发送" }
        Host.field(activity, "请输入 6 位验证码").setText(Host.server.lastCode("alice.backup@example.net")!!)
        Host.field(activity, "至少 8 位字符").setText("newpass2026")
        Host.field(activity, "请再次输入新密码").setText("newpass2026")
        Host.click(activity, "确认重置密码")
        Host.waitUntil { Host.dialog()?.let { "密码重置成功" in dialogTexts(it) } == true }
        clickIn(Host.dialog()!!, "返回登录")

        signIn(activity, "alice", "alice12345")
        Host.waitUntil { Host.lastToast() == "账号或密码错误" }
        signIn(activity, "alice", "newpass2026")
        Host.waitUntil { mailShown(activity, "alice@mailbox.example") }
    }

    @Test
    fun captchaMissRefreshCancelAndPass() {
        Host.reset(Host.exampleSeed())
        val activity = Host.launch()
        Host.click(activity, "忘记密码？")
        Host.field(activity, "请输入绑定手机号").setText("13800000001")
        Host.click(activity, "获取验证码")

        // A drop away from the notch gives no ticket; a fresh challenge is loaded.
        val first = captchaReady()
        dragCaptcha(if (first.targetX > 150) 30.0 else 280.0)
        val second = captchaReady(notId = first.id)
        assertTrue(Host.server.withState { it.captchaTickets.isEmpty() })

        // Refresh loads another one.
        clickIn(Host.dialog()!!, "刷新验证")
        captchaReady(notId = second.id)

        // Cancel closes it and sends nothing.
        clickIn(Host.dialog()!!, "取消")
        assertNull(Host.dialog())
        assertTrue(Host.server.outbox().isEmpty())

        Host.click(activity, "获取验证码")
        passCaptcha()
        Host.waitUntil { Host.lastToast() == "验证码已发送" }
        assertNull(Host.dialog())
        assertEquals(1, Host.server.outbox().size)
    }

    // ---- helpers ----

    private fun seedWithAlice(change: JSONObject.() -> Unit): JSONObject = Host.exampleSeed().also { seed ->
        val users = seed.getJSONArray("users")
        (0 until users.length()).map { users.getJSONObject(it) }.first { it.optString("login") == "alice" }.change()
    }

    private fun signIn(activity: MainActivity, login: String, password: String) {
        Host.field(activity, "统一账号或邮箱地址").setText(login)
        Host.field(activity, "登录密码").setText(password)
        Host.click(activity, "登录")
    }

    private fun mailShown(activity: MainActivity, email: String) = Host.texts(activity).any { it.startsWith("收件箱 · $email") }

    /** Waits for the captcha dialog to show a loaded challenge (other than [notId]) and gives it. */
    private fun captchaReady(notId: String? = null): Captcha {
        Host.waitUntil {
            Host.dialog()?.let { "拖动滑块到缺口位置" in dialogTexts(it) } == true && Host.server.lastCaptcha().let { it != null && it.id != notId }
        }
        return Host.server.lastCaptcha()!!
    }

    /**
     * Drags the slider so that SlideCaptchaHelper reports offsetX = trackX: it sends
     * sliderX / usable * (trackWidth - 48) + 24, usable being the track minus the 48dp knob and its
     * two 4dp margins.
     */
    private fun dragCaptcha(trackX: Double) {
        val captcha = Host.server.lastCaptcha()!!
        val slider = views(Host.dialog()!!.window!!.decorView).first { it is TextView && it.text == "»" }
        val track = slider.parent as View
        val usable = track.width - slider.layoutParams.width - 2 * NativeUi.dp(slider.context, 4)
        val sliderX = ((trackX - 24) / (captcha.trackWidth - 48) * usable).toFloat()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to sliderX, MotionEvent.ACTION_UP to sliderX)) {
            val event = MotionEvent.obtain(0, 0, action, x, 0f, 0)
            slider.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    private fun passCaptcha() {
        dragCaptcha(captchaReady().targetX.toDouble())
        Host.waitUntil { Host.dialog() == null }
    }

    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    private fun dialogTexts(dialog: Dialog): List<String> =
        views(dialog.window!!.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /** Clicks the text in a dialog (or its nearest clickable parent). */
    private fun clickIn(dialog: Dialog, text: String) {
        var view: View? = views(dialog.window!!.decorView).first { it is TextView && it.text.toString() == text }
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        Host.idle()
    }

    private fun install(packageName: String, configure: PackageInfo.() -> Unit = {}) {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
            configure()
        })
    }

    /** The Douyin app with its authorize activity, signed as the SDK stand-in's registry expects. */
    private fun installDouyin() = install("com.ss.android.ugc.aweme") {
        activities = arrayOf(ActivityInfo().apply {
            packageName = "com.ss.android.ugc.aweme"
            name = "com.ss.android.ugc.aweme.openauthorize.AwemeAuthorizedActivity"
            exported = true
            applicationInfo = this@install.applicationInfo
        })
        @Suppress("DEPRECATION")
        signatures = arrayOf(Signature("douyin-standin".toByteArray()))
    }

    /** A GET to the stand-in as another signed-in device makes it. */
    private fun get(path: String, token: String): JSONObject {
        val connection = URL(Host.server.baseUrl + path).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(200, connection.responseCode)
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }
}
