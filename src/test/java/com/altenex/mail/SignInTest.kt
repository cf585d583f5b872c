/*
 * Walks LoginScreen and the flows reached from it through the running activity. It covers unified
 * and mailbox-only password sign-in, a second factor by device approval or SMS code, pending
 * account deletion, social sign-in with binding, registration with consent and captcha, legal
 * texts, password reset and the captcha itself. Host finds fields by their hint and clicks views
 * by their text, while Host.server answers the requests and exposes its sent codes and state.
 * waitUntil covers every step whose result arrives later. Tests reset to the example seed, and
 * some first change alice's entry through seedWithAlice.
 */
package com.altenex.mail

import android.content.pm.ActivityInfo
import android.content.pm.Signature
import android.text.InputType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** J04-J13: LoginScreen and every flow that starts from it. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    // ---- J04 / J05 ----

    @Test
    fun unifiedSignInOpensMailOrTheAccountScreen() {
        val seed = Host.exampleSeed()
        // Adds dave, who has no mailboxes key, so a later sign-in reaches the branch for a session
        // without a mailbox.
        seed.getJSONArray("users").put(JSONObject().put("login", "dave").put("password", "dave12345").put("displayName", "赵四"))
        Host.reset(seed)
        val activity = Host.launch()
        assertTrue(Host.texts(activity).containsAll(listOf("云帆邮箱", "注册个人邮箱", "忘记密码？", "登录")))

        // An empty password is caught on the device; a wrong one by the server.
        Host.field(activity, "统一账号或邮箱地址").setText("alice")
        // Only the login is filled, so the empty password is refused at once with a toast, with no
        // wait needed.
        Host.click(activity, "登录")
        assertEquals("请输入登录密码", Host.lastToast())
        // The login goes in with a capital and a trailing space. The refusal arrives later, as the
        // generic wrong-credentials toast.
        signIn(activity, "Alice ", "wrong-password")
        Host.waitUntil { Host.lastToast() == "账号或密码错误" }
        assertFalse(activity.session.authenticated)

        // The eye shows and hides the password.
        val password = Host.field(activity, "登录密码")
        Host.click(activity, "显示密码")
        // The mask keeps only the variation bits, because inputType also carries the text class.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType and InputType.TYPE_MASK_VARIATION)
        Host.click(activity, "隐藏密码")
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType and InputType.TYPE_MASK_VARIATION)

        signIn(activity, "alice", "alice12345")
        Host.waitUntil { mailShown(activity, "alice@mailbox.example") }
        // Unified sign-in yields a session whose accessScope is full.
        assertEquals("full", activity.session.accessScope)

        // A session with no mailbox lands on the account screen.
        activity.clearSessionAndShowLogin()
        // The same activity signs in again after clearSessionAndShowLogin, without a relaunch.
        signIn(activity, "dave", "dave12345")
        // dave has no mailbox, so the account screen appears with its empty-mailbox message.
        Host.waitUntil { "我的邮箱" in Host.texts(activity) }
        assertTrue("当前账号还没有邮箱" in Host.texts(activity))
    }

    @Test
    fun mailboxSignInGivesASessionLimitedToThatMailbox() {
        Host.reset(Host.exampleSeed())
        val activity = Host.launch()
        // The login screen mentions the separate mailbox password, which sign-in by email address
        // uses.
        assertTrue(Host.texts(activity).any { it.contains("独立密码") })
        // The unified password is not the mailbox's own password.
        signIn(activity, "alice@mailbox.example", "alice12345")
        // With an email address as the login, alice's unified password is refused, so that address
        // only accepts its mailbox's own password.
        Host.waitUntil { Host.lastToast() == "账号或密码错误" }

        signIn(activity, "alice@mailbox.example", "alicebox123")
        Host.waitUntil { mailShown(activity, "alice@mailbox.example") }
        // Mailbox sign-in gives a scope other than full, which cannot switch mailboxes. This
        // matches the rule checked in RulesTest.
        assertNotEquals("full", activity.session.accessScope)
        assertFalse(activity.session.canSwitchMailboxes)
    }

    // ---- J06 ----

    @Test
    fun secondFactorByApprovalOnAnotherDevice() {
        // An mfa object with method device makes password sign-in stop and wait for approval from
        // another of alice's sessions.
        Host.reset(seedWithAlice { put("mfa", JSONObject().put("method", "device")) })
        val activity = Host.launch()
        // Another device of alice sees the request and allows it.
        val other = Host.server.sessionFor("alice").getString("token")
        // Lists the pending approvals using the token of another session of alice, expects exactly
        // one, and posts allow for its challenge.
        fun allowOnTheOtherDevice() {
            val approvals = Host.get("/v1/unified/device-login-approvals", other).getJSONArray("approvals")
            assertEquals(1, approvals.length())
            Host.post("/v1/unified/device-login-approvals/decision",
                JSONObject().put("challenge", approvals.getJSONObject(0).getString("challenge")).put("allow", true), other)
        }

        // Left by the system back, the screen stops asking: a later approval signs nothing in.
        signIn(activity, "alice", "alice12345")
        Host.waitUntil { "等待其他设备批准…" in Host.texts(activity) }
        // System back leaves the waiting screen. The approval that follows must not sign this
        // activity in.
        activity.onBackPressedDispatcher.onBackPressed()
        allowOnTheOtherDevice()
        // Advances the scheduled clock one second at a time, with a brief real pause between
        // steps, so any remaining poll would have run.
        repeat(5) { Host.idle(1_000); Thread.sleep(50) }
        assertFalse(activity.session.authenticated)
        assertTrue("忘记密码？" in Host.texts(activity))

        signIn(activity, "alice", "alice12345")
        Host.waitUntil { "等待其他设备批准…" in Host.texts(activity) }
        assertTrue("完成二次验证" in Host.texts(activity))
        // Four seconds with no decision still leave the session signed out, so the waiting by
        // itself signs nothing in.
        Host.idle(4_000)
        assertFalse(activity.session.authenticated)
        allowOnTheOtherDevice()

        // Idling inside the condition keeps advancing the clock until the approval has been picked
        // up.
        Host.waitUntil { Host.idle(1_000); mailShown(activity, "alice@mailbox.example") }
        assertTrue(activity.session.authenticated)
    }

    @Test
    fun secondFactorByCodeAfterTheCaptcha() {
        // Method sms sends the code to the bound phone, whose number the prompt shows masked.
        Host.reset(seedWithAlice { put("mfa", JSONObject().put("method", "sms")) })
        val activity = Host.launch()
        signIn(activity, "alice", "alice12345")
        Host.waitUntil { "完成二次验证" in Host.texts(activity) }
        assertTrue("请输入发送到绑定手机（138****0001）的 6 位验证码。" in Host.texts(activity))

        // Sending the code goes through the slider captcha first, and passCaptcha completes it.
        Host.click(activity, "发送验证码")
        Host.passCaptcha()
        Host.waitUntil { Host.lastToast() == "验证码已发送" }
        // lastCode reads the code the server sent to that number, so the test knows the right one.
        val code = Host.server.lastCode("13800000001")!!

        // A wrong code is refused and shown; the right one signs in.
        Host.field(activity, "6 位验证码").setText(if (code == "000000") "111111" else "000000")
        // The wrong code was chosen so it can never equal the real one: 111111 when the real code
        // is 000000, and 000000 otherwise.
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
        // Gives alice a pending deletion request, so password sign-in stops on the
        // pending-deletion screen.
        Host.reset(seedWithAlice { put("deletion", JSONObject().put("requestedAt", "-2d")) })
        val activity = Host.launch()
        signIn(activity, "alice", "alice12345")
        Host.waitUntil { "账号注销待处理" in Host.texts(activity) }
        assertTrue(Host.texts(activity).any { it.startsWith("该账号正在注销冷静期") })

        // Cancelling leaves the user on the login screen without a session.
        Host.click(activity, "取消登录")
        Host.waitUntil { "忘记密码？" in Host.texts(activity) }
        assertFalse(activity.session.authenticated)

        signIn(activity, "alice", "alice12345")
        Host.waitUntil { "账号注销待处理" in Host.texts(activity) }
        // Revoking the deletion signs in, and it also clears the request in the server state
        // checked below.
        Host.click(activity, "撤销注销并登录")
        Host.waitUntil { mailShown(activity, "alice@mailbox.example") }
        // withState reads the server's user list directly, so the test can check that alice's
        // deletion is now null.
        assertNull(Host.server.withState { st -> st.users.first { it.login == "alice" }.deletion })
    }

    // ---- J08 / J09 ----

    @Test
    fun socialSignInOpensBindingForANewIdentityAndSignsInOnceBound() {
        // The seed binds Douyin and Alipay identities to alice but not WeChat, so a WeChat sign-in
        // leads to binding.
        Host.reset(seedWithAlice { put("social", org.json.JSONArray().put("douyin").put("alipay")) })
        val activity = Host.launch()

        // Without WeChat on the device nothing starts.
        Host.click(activity, "微信登录")
        // The WeChat button first checks that its package is installed. Without it, only this
        // toast appears.
        Host.waitUntil { Host.lastToast() == "请先安装微信客户端" }

        Host.install("com.tencent.mm")
        Host.click(activity, "微信登录")
        // The sign-in only continues once Host delivers the activity that the app started for
        // authorization.
        Host.deliverStartedActivities()
        Host.waitUntil { "绑定已有账号" in Host.texts(activity) }
        assertTrue("微信授权成功" in Host.texts(activity))
        // Declining to bind returns to login and leaves no session.
        Host.click(activity, "暂不绑定，返回登录")
        assertTrue("忘记密码？" in Host.texts(activity))

        // Douyin and Alipay identities are bound to alice: they sign in directly.
        installDouyin()
        // installDouyin has already added the package together with the authorize activity and
        // signature it needs.
        Host.click(activity, "抖音登录")
        Host.deliverStartedActivities()
        Host.waitUntil { mailShown(activity, "alice@mailbox.example") }
        // A social sign-in records loginMethod social on the session.
        assertEquals("social", activity.session.loginMethod)

        activity.clearSessionAndShowLogin()
        // Alipay only needs its package present. Mail shows without any delivery step.
        Host.install("com.eg.android.AlipayGphone")
        Host.click(activity, "支付宝登录")
        Host.waitUntil { mailShown(activity, "alice@mailbox.example") }
    }

    @Test
    fun bindingByPasswordAndByCode() {
        Host.reset(Host.exampleSeed())
        Host.install("com.tencent.mm")
        installDouyin()
        val activity = Host.launch()

        Host.click(activity, "微信登录")
        Host.deliverStartedActivities()
        Host.waitUntil { "绑定已有账号" in Host.texts(activity) }
        // Binding by password: alice's unified login and password attach the new WeChat identity
        // to her and sign in.
        Host.field(activity, "请输入统一账号或平台邮箱").setText("alice")
        Host.field(activity, "请输入对应的登录密码").setText("alice12345")
        Host.click(activity, "确认绑定并登录")
        Host.waitUntil { mailShown(activity, "alice@mailbox.example") }
        // The server state now lists the WeChat identity among alice's socialIdentities.
        assertTrue(Host.server.withState { st -> "wechat:standin" in st.users.first { it.login == "alice" }.socialIdentities })

        activity.clearSessionAndShowLogin()
        Host.click(activity, "抖音登录")
        Host.deliverStartedActivities()
        Host.waitUntil { "抖音授权成功" in Host.texts(activity) }
        // Switches binding to the code tab. The phone number entered belongs to bob, so the Douyin
        // identity ends up bound to bob, not alice.
        Host.click(activity, "验证码验证")
        Host.field(activity, "请输入绑定手机号").setText("13800000002")
        Host.click(activity, "获取验证码")
        Host.passCaptcha()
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
        // Waits for both the title and the submit text, because the title text also labels the
        // button on the login screen.
        Host.waitUntil { "注册个人邮箱" in Host.texts(activity) && "创建个人邮箱并登录" in Host.texts(activity) }

        Host.field(activity, "姓名或昵称").setText("周新")
        Host.field(activity, "邮箱前缀").setText("alice")
        // The check asks the server whether the prefix is free. alice is already taken.
        Host.click(activity, "检查")
        Host.waitUntil { "该邮箱地址不可用，请更换" in Host.texts(activity) }
        Host.field(activity, "邮箱前缀").setText("zhouxin")
        Host.click(activity, "检查")
        Host.waitUntil { "✓ zhouxin@mailbox.example 可以注册" in Host.texts(activity) }

        // Sending the code first asks for consent, then for the captcha.
        Host.field(activity, "请输入手机号").setText("13900000009")
        // No code is sent yet: the consent dialog comes first, and the captcha only appears after
        // the box is ticked and continue is pressed.
        Host.click(activity, "发送验证码")
        assertTrue("请阅读并同意相关协议" in Host.dialogTexts())
        Host.clickDialog("我已完整阅读、充分理解并同意上述全部协议")
        Host.clickDialog("继续并注册")
        Host.passCaptcha()
        Host.waitUntil { Host.lastToast() == "短信验证码已发送" }

        Host.field(activity, "请输入短信验证码").setText(Host.server.lastCode("13900000009")!!)
        // The hint asks for at least 8 characters, and the password is entered twice.
        Host.field(activity, "设置密码（至少 8 位）").setText("zhouxin123")
        Host.field(activity, "再次输入密码").setText("zhouxin123")
        Host.click(activity, "创建个人邮箱并登录")
        // Creating the account also signs in, before any button on the success sheet is pressed.
        Host.waitUntil { "注册成功" in Host.texts(activity) }
        assertTrue("zhouxin@mailbox.example" in Host.texts(activity))
        assertTrue(activity.session.authenticated)

        Host.click(activity, "进入邮箱")
        Host.waitUntil { mailShown(activity, "zhouxin@mailbox.example") }

        // showRoot brings the success sheet back, so each of its three exits is tried from the
        // same start.
        activity.showRoot(RegistrationSuccessScreen("zhouxin@mailbox.example"))
        Host.click(activity, "完善账号安全")
        // The security action opens a screen above the account screen, so system back lands on the
        // account screen.
        Host.waitUntil { "二次验证与注销" in Host.texts(activity) }
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue("我的邮箱" in Host.texts(activity))

        activity.showRoot(RegistrationSuccessScreen("zhouxin@mailbox.example"))
        Host.click(activity, "返回账号")
        assertTrue("我的邮箱" in Host.texts(activity))

        // The new mailbox signs in with its unified password too.
        activity.clearSessionAndShowLogin()
        // The new account signs in with its prefix as the unified login and the password set at
        // registration.
        signIn(activity, "zhouxin", "zhouxin123")
        Host.waitUntil { mailShown(activity, "zhouxin@mailbox.example") }
    }

    @Test
    fun legalTextsFromLoginAndFromTheConsentDialog() {
        Host.reset(Host.exampleSeed())
        val activity = Host.launch()
        // Legal links on the login screen open the document as a screen, which the done button or
        // system back closes.
        Host.click(activity, "《用户协议》")
        assertTrue(Host.texts(activity).containsAll(listOf("示例信箱用户协议", "一、协议范围与账号", "五、争议与联系")))
        Host.click(activity, "完成")
        assertTrue("忘记密码？" in Host.texts(activity))
        Host.click(activity, "《隐私政策》")
        assertTrue(Host.texts(activity).containsAll(listOf("示例信箱隐私政策", "一、我们处理的信息")))
        activity.onBackPressedDispatcher.onBackPressed()

        Host.click(activity, "注册个人邮箱")
        // Submitting the empty form first raises the consent dialog. Its policy link opens a
        // second dialog, and closing that one leaves the consent dialog still showing.
        Host.click(activity, "创建个人邮箱并登录")
        val consent = ShadowDialog.getLatestDialog()
        Host.clickDialog("《晴空邮箱隐私政策》")
        val document = ShadowDialog.getLatestDialog()
        assertNotEquals(consent, document)
        assertTrue("三、存储与共享" in Host.dialogTexts())
        Host.clickDialog("完成")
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
        // The address is typed in mixed case, and the code is then found under its lower-case
        // form.
        Host.field(activity, "请输入绑定邮箱").setText("Alice.Backup@example.net")
        Host.click(activity, "获取验证码")
        Host.passCaptcha()
        Host.waitUntil { Host.lastToast() == "验证码已发送" }
        Host.field(activity, "请输入 6 位验证码").setText(Host.server.lastCode("alice.backup@example.net")!!)
        Host.field(activity, "至少 8 位字符").setText("newpass2026")
        Host.field(activity, "请再次输入新密码").setText("newpass2026")
        Host.click(activity, "确认重置密码")
        // Success is shown in a dialog, whose button leads back to login.
        Host.waitUntil { "密码重置成功" in Host.dialogTexts() }
        Host.clickDialog("返回登录")

        // The old password now fails and the new one signs in.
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
        val first = Host.captcha()
        // Drops the piece away from the notch: at 30 when the target lies right of 150, at 280
        // otherwise.
        Host.dragCaptcha(if (first.targetX > 150) 30.0 else 280.0)
        // A miss loads a challenge with a new id and records no ticket on the server.
        val second = Host.captcha(notId = first.id)
        assertTrue(Host.server.withState { it.captchaTickets.isEmpty() })

        // Refresh loads another one.
        Host.clickDialog("刷新验证")
        Host.captcha(notId = second.id)

        // Cancel closes it and sends nothing.
        Host.clickDialog("取消")
        // Cancelling closes the dialog, and the outbox stays empty.
        assertNull(Host.dialog())
        assertTrue(Host.server.outbox().isEmpty())

        Host.click(activity, "获取验证码")
        Host.passCaptcha()
        Host.waitUntil { Host.lastToast() == "验证码已发送" }
        assertNull(Host.dialog())
        // A single pass sends exactly one code and closes the dialog.
        assertEquals(1, Host.server.outbox().size)
    }

    // ---- helpers ----

    private fun seedWithAlice(change: JSONObject.() -> Unit): JSONObject = Host.exampleSeed().also { seed ->
        val users = seed.getJSONArray("users")
        (0 until users.length()).map { users.getJSONObject(it) }.first { it.optString("login") == "alice" }.change()
    }

    /**
     * Fills both fields by their hints and presses login. Callers then wait for the outcome.
     */
    private fun signIn(activity: MainActivity, login: String, password: String) {
        Host.field(activity, "统一账号或邮箱地址").setText(login)
        Host.field(activity, "登录密码").setText(password)
        Host.click(activity, "登录")
    }

    /**
     * Mail counts as shown when some text begins with the inbox title for that address, whatever
     * follows it.
     */
    private fun mailShown(activity: MainActivity, email: String) = Host.texts(activity).any { it.startsWith("收件箱 · $email") }

    /** The Douyin app with its authorize activity, signed as the SDK stand-in's registry expects. */
    private fun installDouyin() = Host.install("com.ss.android.ugc.aweme") {
        // Declares one exported authorize activity in the Douyin package, so an intent aimed at
        // that class can resolve.
        activities = arrayOf(ActivityInfo().apply {
            packageName = "com.ss.android.ugc.aweme"
            name = "com.ss.android.ugc.aweme.openauthorize.AwemeAuthorizedActivity"
            exported = true
            applicationInfo = this@install.applicationInfo
        })
        @Suppress("DEPRECATION")
        signatures = arrayOf(Signature("douyin-standin".toByteArray()))
    }
}
