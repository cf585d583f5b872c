/*
 * Exercises the account tab and the screens it opens, in Robolectric. Each test loads a JSON seed
 * with Host.reset, signs in through openAccount, clicks views by their labels and waits on visible
 * texts or toasts. It then checks the screen together with the session, the local stores or the
 * server state. openAccount must come after Host.reset, since it signs in against whatever seed
 * was loaded. Some tests edit the seed before the reset, to add a mailbox, an external credential
 * or a pro tenant. Others change server state in the middle of a test through
 * Host.server.withState.
 */
package com.altenex.mail

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import android.widget.Spinner
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J30-J38: the account tab (AccountScreen) and the mailbox, resource and domain screens it leads to. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Signs in, opens the 账号 tab and returns only once 退出登录 is visible. Callers treat that text as
     * proof that the account page is showing, so their next click finds its tiles.
     */
    private fun openAccount(login: String = "alice", password: String = "alice12345"): MainActivity {
        val activity = Host.launchSignedIn(login, password)
        Host.click(activity, "账号")
        Host.waitUntil { "退出登录" in Host.texts(activity) }
        return activity
    }

    /**
     * Checks the header texts from the example seed, then visits every tile. Each click must reach
     * a text found only on that tile's screen, and back must restore the account tab, because the
     * next tile is looked for on that tab.
     */
    @Test
    fun accountHomeShowsUserMailboxesAndEveryEntry() {
        Host.reset(Host.exampleSeed())
        val activity = openAccount()
        val texts = Host.texts(activity)
        assertTrue(texts.containsAll(listOf("王小丽", "alice · alice.backup@example.net", "我的邮箱", "alice@mailbox.example", "个人邮箱", "当前", "新邮件通知")))

        // Each tile opens its screen, and back returns to the account tab.
        mapOf(
            "已绑定邮箱" to "共 1 个邮箱", "代收邮箱" to "其他平台代收邮箱", "资源中心" to "可管理资源", "套餐与订单" to "最近订单",
            "反垃圾" to "反垃圾与黑白名单", "投递追踪" to "邮件投递追踪", "读信设置" to "保存读信设置", "发信设置" to "保存发信设置",
            "扫码登录" to "扫一扫登录", "关于" to "关于示例邮箱", "账号安全" to "二次验证与注销",
        ).forEach { (tile, shown) ->
            Host.click(activity, tile)
            // The test waits here instead of asserting at once, because a screen may show its text
            // only after it has loaded.
            Host.waitUntil { shown in Host.texts(activity) }
            // Back goes through the activity's OnBackPressedDispatcher, so any back callbacks the
            // screens register run. The check right after it does not wait.
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue("退出登录" in Host.texts(activity))
        }

        // The security page's entries.
        Host.click(activity, "账号安全")
        // Runs the same loop one level down, inside the security page. Every back press must land
        // on a page that still shows 账号安全 before the next sub-tile is clicked.
        mapOf(
            "二次验证与注销" to "登录设备批准", "第三方账号" to "第三方账号绑定", "邮箱独立密码" to "独立密码", "扫码登录" to "扫一扫登录",
        ).forEach { (tile, shown) ->
            Host.click(activity, tile)
            Host.waitUntil { shown in Host.texts(activity) }
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue("账号安全" in Host.texts(activity))
        }
    }

    /**
     * Walks the avatar flow. There is no stored avatar at first. The click sends a GET_CONTENT
     * request for images, and a picker result then points at a real PNG in the cache dir. After
     * that, AvatarStore holds an avatar and the avatar view draws a bitmap.
     */
    @Test
    fun pickedAvatarIsSavedAndShown() {
        Host.reset(Host.exampleSeed())
        val activity = openAccount()
        assertNull(AvatarStore.load(activity))
        Host.click(activity, "更换头像")
        // Takes the request Robolectric recorded for the click. Its intent is handed back to
        // receiveResult, so the activity matches the answer to its own request.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals("image/*", started.intent.type)

        // The picker answers with a small PNG from the app's cache.
        val file = File(activity.cacheDir, "avatar.png")
        // A 40 by 30 RGB image with one pixel set gives a PNG that can be decoded. The picture's
        // content is never checked.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB).apply { setRGB(3, 4, 0x2F68EB) }, "png", file)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        assertNotNull(AvatarStore.load(activity))
        // The avatar view is found by its content description, which is the same label that was
        // clicked to change it.
        val avatar = Host.views(activity).filterIsInstance<ImageView>().first { it.contentDescription == "更换头像" }
        assertTrue(avatar.drawable is BitmapDrawable)
    }

    /**
     * Toggles 新邮件通知 three times. Each time it checks the switch, the stored preference from
     * mailNotificationsEnabled, and the notification service being started or stopped.
     */
    @Test
    fun mailNotificationsSwitchOnAndOff() {
        Host.reset(Host.exampleSeed())
        val activity = openAccount()
        val app = shadowOf(activity.application)
        // Clearing the recorded services first means nextStartedService and nextStoppedService
        // below see only services caused by this test's clicks.
        app.clearStartedServices()
        // On by default, but shown off while the system has not allowed notifications.
        assertFalse(Host.switch(activity, "新邮件通知").isChecked)

        Host.click(activity, "新邮件通知")
        // The first switch-on requests POST_NOTIFICATIONS. The test grants it in the shadow
        // application and then replays the callback by hand, where 0 is
        // PackageManager.PERMISSION_GRANTED.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in request.requestedPermissions)
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        // After the grant, the first service started is the realtime notification service.
        assertEquals(RealtimeMailNotificationService::class.java.name, app.nextStartedService.component!!.className)

        // A second click turns the feature off: the stored choice reads false and that same
        // service is stopped.
        Host.click(activity, "新邮件通知")
        assertFalse(activity.mailNotificationsEnabled())
        assertEquals(RealtimeMailNotificationService::class.java.name, app.nextStoppedService.component!!.className)
        // A rebuilt page reads the stored choice.
        Host.click(activity, "关于")
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(Host.switch(activity, "新邮件通知").isChecked)

        // Switching on again goes through no permission prompt, because the earlier grant still
        // holds, so the service start is checked straight away.
        Host.click(activity, "新邮件通知")
        assertTrue(activity.mailNotificationsEnabled())
        assertEquals(RealtimeMailNotificationService::class.java.name, app.nextStartedService.component!!.className)
        Host.click(activity, "关于")
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(Host.switch(activity, "新邮件通知").isChecked)
    }

    /**
     * Saves an avatar first, so sign-out has something to clear. Afterwards, both the in-memory
     * session and a freshly built SessionStore report not authenticated.
     */
    @Test
    fun signOutClearsTheSession() {
        Host.reset(Host.exampleSeed())
        val activity = openAccount()
        val picture = File(activity.cacheDir, "avatar.png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        // getOrThrow makes a failed save fail the test here, rather than later as a misleading
        // null.
        AvatarStore.save(activity, Uri.fromFile(picture)).getOrThrow()
        Host.click(activity, "退出登录")
        assertFalse(activity.session.authenticated)
        assertFalse(SessionStore(activity).authenticated)
        // The next account signed in on the device does not show this one's picture.
        assertNull(AvatarStore.load(activity))
        assertFalse("退出登录" in Host.texts(activity))
    }

    /**
     * Adds a second mailbox that has only the send permission, so the two rows' summaries differ.
     * One reads 完全管理 with one sender identity, the other 可收发 with none.
     */
    @Test
    fun boundMailboxesListAndSwitch() {
        val seed = Host.exampleSeed()
        seed.getJSONArray("users").getJSONObject(0).getJSONArray("mailboxes")
            .put(JSONObject().put("email", "xiaoli@mailbox.example").put("label", "工作邮箱").put("permissions", org.json.JSONArray().put("send")))
        Host.reset(seed)
        val activity = openAccount()
        Host.click(activity, "已绑定邮箱")
        val texts = Host.texts(activity)
        assertTrue(texts.containsAll(listOf("共 2 个邮箱", "点选可切换当前邮箱；自建邮箱可设置独立密码。", "alice@mailbox.example",
            "个人邮箱 · 完全管理 · 1 个发件身份", "xiaoli@mailbox.example", "工作邮箱 · 可收发 · 0 个发件身份")))

        // Clicking a row's address switches the selected account at once, as both the toast and
        // session.selectedAccount show.
        Host.click(activity, "xiaoli@mailbox.example")
        assertEquals("已切换到 xiaoli@mailbox.example", Host.lastToast())
        assertEquals("xiaoli@mailbox.example", activity.session.selectedAccount!!.optString("email"))
        activity.onBackPressedDispatcher.onBackPressed()
        val account = Host.texts(activity)
        // On the account tab the 当前 marker sits two texts after the address it belongs to, so this
        // checks that the marker moved to the new mailbox.
        assertEquals("当前", account[account.indexOf("xiaoli@mailbox.example") + 2])
    }

    /**
     * The first save uses two entries that differ and must be refused with a toast. Matching
     * entries then save the password and sign the user out.
     */
    @Test
    fun mailboxPasswordSignsOut() {
        Host.reset(Host.exampleSeed())
        val activity = openAccount()
        Host.click(activity, "已绑定邮箱")
        Host.click(activity, "独立密码")
        assertTrue("邮箱地址就是独立登录账号；独立登录只能访问当前邮箱。" in Host.texts(activity))
        Host.field(activity, "新密码（至少 8 位）").setText("newbox-2030")
        Host.field(activity, "再次输入新密码").setText("newbox-2031")
        Host.click(activity, "保存独立密码")
        assertEquals("请确认两次密码一致且至少 8 位", Host.lastToast())

        Host.field(activity, "再次输入新密码").setText("newbox-2030")
        Host.click(activity, "保存独立密码")
        // Sign-out does not happen within the click, so the test waits on session.authenticated.
        Host.waitUntil { !activity.session.authenticated }
        assertEquals("密码已更新，请重新登录", Host.lastToast())
        // The mailbox now signs in with its new own password, to that mailbox only.
        val mailboxOnly = Host.launchSignedIn("alice@mailbox.example", "newbox-2030")
        // A session opened with the mailbox address and its own password has fullAccess false.
        assertFalse(mailboxOnly.session.fullAccess)
    }

    @Test
    fun externalMailboxAddEditVerifyDelete() {
        val seed = Host.exampleSeed().put("externalAccounts", JSONObject().put("xiaoli@qq.com", "qq-auth-code"))
        Host.reset(seed)
        val activity = openAccount()
        Host.click(activity, "代收邮箱")
        Host.waitUntil { "还没有添加其他平台邮箱" in Host.texts(activity) }

        Host.click(activity, "添加代收邮箱")
        // Spinner entry 1 selects the provider whose help text is checked next. idle lets the
        // selection listener update the dialog before that check.
        Host.dialogViews().filterIsInstance<Spinner>().first().setSelection(1)
        Host.idle()
        assertTrue("在 QQ 邮箱「设置 - 账户」中开启 IMAP 服务并生成授权码。\n支持的邮箱后缀：qq.com、foxmail.com" in Host.dialogTexts())
        Host.dialogField("邮箱地址").setText("XiaoLi@QQ.com")
        Host.dialogField("显示名称").setText("QQ 邮箱")
        Host.dialogField("授权码").setText("wrong-code")
        Host.clickDialog("保存")
        Host.waitUntil { "xiaoli@qq.com" in Host.texts(activity) }
        assertTrue("QQ 邮箱 · qq · 需验证" in Host.texts(activity))
        assertEquals("xiaoli@qq.com", activity.session.accountObjects().first().optString("email"))

        // Edit: a new credential makes it work.
        Host.click(activity, "管理")
        Host.dialogField("新授权码（不修改可留空）").setText("qq-auth-code")
        Host.clickDialog("保存")
        Host.waitUntil { "QQ 邮箱 · qq · 正常" in Host.texts(activity) }

        Host.click(activity, "管理")
        // Verify and delete sit behind the dialog's 更多 entry, so each of these actions reopens 管理
        // and goes through it.
        Host.clickDialog("更多")
        Host.clickDialog("验证连接")
        Host.waitUntil { Host.lastToast() == "连接验证成功" }

        Host.click(activity, "管理")
        Host.clickDialog("更多")
        Host.clickDialog("删除邮箱")
        // Deleting asks for a second confirmation. Afterwards the address is gone from the
        // session's accountObjects as well as from the screen.
        Host.clickDialog("删除")
        Host.waitUntil { "还没有添加其他平台邮箱" in Host.texts(activity) }
        assertTrue(activity.session.accountObjects().none { it.optString("email") == "xiaoli@qq.com" })
    }

    /**
     * On the seed's 基础版, the domain screen offers only an upgrade, and its button leads to the
     * plans page. Two back presses return from there through the domain screen to the resource
     * centre, which also links to the plans directly.
     */
    @Test
    fun resourceCenterLeadsToDomainsAndPlans() {
        Host.reset(Host.exampleSeed())
        val activity = openAccount()
        Host.click(activity, "资源中心")
        Host.waitUntil { "可管理资源" in Host.texts(activity) }
        val texts = Host.texts(activity)
        assertTrue(texts.containsAll(listOf("基础版", "500 MB", "开通个人专业版", "增购域名额度", "需专业版")))

        Host.click(activity, "管理自定义域名")
        Host.waitUntil { "个人专业版专属功能" in Host.texts(activity) }
        Host.click(activity, "升级专业版并设置")
        Host.waitUntil { "最近订单" in Host.texts(activity) }
        activity.onBackPressedDispatcher.onBackPressed()
        activity.onBackPressedDispatcher.onBackPressed()
        Host.waitUntil { "查看专业版套餐" in Host.texts(activity) }
        Host.click(activity, "查看专业版套餐")
        Host.waitUntil { "最近订单" in Host.texts(activity) }
    }

    @Test
    fun customDomainAddVerifyCopyRemove() {
        val seed = Host.exampleSeed()
        // Moves the first user onto a new personal_pro tenant, so domain management is open, with
        // a quota shown as 0 / 1.
        seed.getJSONArray("tenants").put(JSONObject().put("id", "alice-pro").put("kind", "personal").put("planCode", "personal_pro"))
        seed.getJSONArray("users").getJSONObject(0).put("tenant", "alice-pro")
        Host.reset(seed)
        val activity = openAccount()
        Host.click(activity, "资源中心")
        Host.waitUntil { "专业版" in Host.texts(activity) }
        Host.click(activity, "管理自定义域名")
        Host.waitUntil { "还没有添加自定义域名" in Host.texts(activity) }
        assertTrue("0 / 1" in Host.texts(activity))

        Host.click(activity, "添加自定义域名")
        // The mailbox prefix is filled with the login, alice.
        assertEquals("alice", Host.dialogField("邮箱前缀").text.toString())
        // A name without a dot is refused. The next entry, mixed case with a trailing dot, is
        // accepted and shown as xiaoli.example, lower-cased and with the dot dropped.
        Host.dialogField("一级域名，例如 example.com").setText("example")
        Host.clickDialog("开始接入")
        assertEquals("请输入正确的一级域名", Host.lastToast())
        Host.dialogField("一级域名，例如 example.com").setText("Xiaoli.Example.")
        Host.clickDialog("开始接入")
        Host.waitUntil { "xiaoli.example" in Host.texts(activity) }
        assertEquals("域名已添加，请完成 DNS 配置", Host.lastToast())
        val texts = Host.texts(activity)
        // Adding the domain uses up the quota (1 / 1). It also lists the ownership record name,
        // the MX value with priority 10, and the SPF, DKIM and DMARC rows, all still pending.
        assertTrue(texts.containsAll(listOf("1 / 1", "等待生成发件身份", "待验证", "_dggmail-verify.xiaoli.example", "10 mx.mailbox.example", "所有权", "MX", "SPF", "DKIM", "DMARC")))

        Host.click(activity, "重新验证")
        // Until the server marks the records as published, verifying reports that DNS has not
        // fully taken effect, and the domain stays pending.
        Host.waitUntil { Host.lastToast() == "DNS 尚未全部生效" }
        // The owner publishes the records at the DNS host.
        Host.server.withState { st -> st.domains.single().dnsPublished = true }
        Host.click(activity, "重新验证")
        Host.waitUntil { "已启用" in Host.texts(activity) }
        assertEquals("域名已启用", Host.lastToast())
        assertTrue("alice@xiaoli.example" in Host.texts(activity))

        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        Host.click(activity, "复制 DNS")
        assertEquals("全部 DNS 记录已复制", Host.lastToast())
        // 复制 DNS puts all the records into one clip of five lines. The second line is the MX
        // record, with type, host and value separated by two spaces.
        val all = clipboard.primaryClip!!.getItemAt(0).text.toString().lines()
        assertEquals(5, all.size)
        assertEquals("MX  xiaoli.example  10 mx.mailbox.example", all[1])
        // Clicking one record's value copies just that value, replacing the earlier clip.
        Host.click(activity, "10 mx.mailbox.example")
        assertEquals("10 mx.mailbox.example", clipboard.primaryClip!!.getItemAt(0).text.toString())

        Host.click(activity, "移除")
        // Removal warns that the domain's address stops at once, and it needs 确认移除.
        assertTrue("移除后 alice@xiaoli.example 将立即停止收发。" in Host.dialogTexts())
        Host.clickDialog("确认移除")
        Host.waitUntil { "还没有添加自定义域名" in Host.texts(activity) }
        assertEquals("自定义域名已移除", Host.lastToast())
    }
}
