/*
 * Drives the mail screens end to end: each test signs in through a real login request to the
 * server Host runs, taps and types through Host as a user would, then checks both what the screens
 * show and what the server now holds. The server state is read directly through `withState`, so a
 * send, read flag, draft or delete is checked where it lands rather than through the app. Before
 * each test, `seed` replaces the whole server state, so no test sees mail another one sent. Tests
 * that need other data rebuild the seed and call `Host.reset` again before launching.
 */
package com.altenex.mail

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Spinner
import com.altenex.mail.server.Message
import com.altenex.mail.server.iso
import java.io.File
import java.util.concurrent.ThreadPoolExecutor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J14 inbox, J15 reading with the read preferences, J16 attachments, J17 reply / forward / delete,
 * J18 sending, J19 drafts, J20 picking recipients, J21 new-mail notifications.
 */
@RunWith(RobolectricTestRunner::class)
class MailTest {
    /**
     * `Host.reset` replaces the server state whole on every call, so a test can reset again with
     * an edited seed and the later call wins.
     */
    @Before
    fun seed() {
        // No newer app is published, and notifications are allowed: no update dialog and no
        // permission request come between the steps.
        Host.reset(Host.withoutUpdate(Host.exampleSeed()))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Signs in by posting the login to the server, saves the returned session and launches. It
     * then waits for a seeded inbox subject, because the list loads asynchronously and an earlier
     * look would find it empty.
     */
    private fun inbox(): MainActivity {
        val activity = Host.launchSignedIn("alice", "alice12345")
        Host.waitUntil { "下周会议议程" in Host.texts(activity) }
        return activity
    }

    /**
     * `Host.click` taps the first view showing `subject`, or its nearest clickable ancestor. The
     * reply button appears only once the read screen has replaced the list, so waiting for it
     * means the message is open.
     */
    private fun open(activity: MainActivity, subject: String) {
        Host.click(activity, subject)
        Host.waitUntil { "回复" in Host.texts(activity) }
    }

    /**
     * Reads the server's own records, not the app's view. `first` throws if no mailbox has that
     * address, while an empty folder gives an empty list, which the tests use to show nothing
     * arrived.
     */
    private fun messages(mailbox: String, folder: String): List<Message> = Host.server.withState { st ->
        val box = st.mailboxes.first { it.email == mailbox }
        st.messages.filter { it.mailboxId == box.id && it.folder == folder }
    }

    /** Idles until the app's API client has no request left running, then handles their results. */
    private fun settle(activity: MainActivity) {
        // Reads the private `executor` field by reflection, so renaming that field or changing its
        // type breaks this helper. `activeCount` counts the threads running a task at that moment.
        val executor = ApiClient::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(activity.api) as ThreadPoolExecutor
        Host.waitUntil { executor.activeCount == 0 }
        // The finished requests post their results to the main looper; this idle runs those
        // callbacks.
        Host.idle()
    }

    /**
     * The marks come in view order, so the list follows the rows from top to bottom; every other
     * content description is dropped.
     */
    private fun marks(activity: Activity): List<String> =
        Host.views(activity).mapNotNull { it.contentDescription?.toString() }.filter { it in setOf("未读", "星标", "附件") }

    /**
     * `single()` fails unless exactly one WebView is visible, so this only works on a read screen
     * that shows an HTML body.
     */
    private fun webView(activity: Activity): WebView = Host.views(activity).filterIsInstance<WebView>().single()

    /**
     * Plays a tap on a link in the main frame. The app's client must return true, meaning it
     * handled the URL itself instead of letting the WebView navigate.
     */
    private fun click(web: WebView, url: String) {
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request))
    }

    @Test
    fun inboxNewestFirstInDateGroupsWithMarks() {
        val activity = inbox()
        val texts = Host.texts(activity)
        // `indexOf` gives -1 for a missing label, so the check needs every label present and the
        // indices already ascending: group headers, then sender and subject for each row, newest
        // first.
        val order = listOf("今天", "张伟", "样品已寄出", "李明", "下周会议议程", "近一周", "网上商城", "本周优惠").map(texts::indexOf)
        assertTrue("$texts", order.none { it < 0 } && order == order.sorted())
        assertTrue("收件箱 · alice@mailbox.example · 3 封" in texts)
        val seeded = messages("alice@mailbox.example", "INBOX").first { it.subject == "下周会议议程" }
        // Formats the seeded date with the app's own `shortDate`, so the expectation does not
        // depend on the test clock.
        assertTrue(shortDate(iso(seeded.date)) in texts)
        // Unread dots on the two new ones, the star on the flagged one, the clip on the one with a file.
        assertEquals(listOf("未读", "星标", "未读", "附件"), marks(activity))
    }

    @Test
    fun readingFollowsTheReadPreferences() {
        val activity = inbox()
        // Defaults: marked read on open, remote images load, links ask first.
        open(activity, "下周会议议程")
        val texts = Host.texts(activity)
        assertTrue(texts.containsAll(listOf("下周会议议程", "发件人：李明", "bob@acme.example", "收件人：alice@mailbox.example", "agenda.txt")))
        assertTrue(texts.any { it.startsWith("小丽你好") })
        // The label is computed from the UTF-8 byte count, not the character count: each line is 3
        // ASCII bytes, 4 CJK characters at 3 bytes each and a newline, so 16 bytes, giving 32 in
        // all.
        assertTrue(fileSizeLabel("1. 季度回顾\n2. 新品计划\n".toByteArray().size.toLong()) in texts)
        // Marking read is a separate request sent after the open, so the flag is awaited on the
        // server.
        Host.waitUntil { messages("alice@mailbox.example", "INBOX").first { it.subject == "下周会议议程" }.seen }
        activity.onBackPressed()
        Host.waitUntil { "本周优惠" in Host.texts(activity) }
        open(activity, "本周优惠")
        var web = webView(activity)
        // The body reaches the WebView as HTML markup, not as escaped text.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("<b>满 100 减 20</b>"))
        assertFalse(web.settings.blockNetworkImage)
        // With remote images allowed, no button offers to load them.
        assertFalse("加载远程图片" in Host.texts(activity))
        click(web, "https://shop.example/sale")
        assertTrue(Host.dialogTexts().containsAll(listOf("打开外部链接", "https://shop.example/sale", "取消", "打开")))
        Host.clickDialog("打开")
        // `nextStartedActivity` takes the intent off the shadow's queue, so the second link check
        // further down sees only its own launch.
        assertEquals(Uri.parse("https://shop.example/sale"), shadowOf(activity).nextStartedActivity.data)
        activity.onBackPressed()

        // All three off.
        MailPreferenceStore.save(activity, mapOf("auto_mark_read" to false, "load_remote_images" to false, "confirm_external_links" to false))
        // Back returns to the list, which must show again before the next subject can be clicked.
        Host.waitUntil { "样品已寄出" in Host.texts(activity) }
        open(activity, "样品已寄出")
        // Every request the open sent has been answered: none of them marked it read.
        settle(activity)
        // Absence cannot be awaited, so the read flag is checked only after `settle` shows that
        // every request from the open has returned.
        assertFalse(messages("alice@mailbox.example", "INBOX").first { it.subject == "样品已寄出" }.seen)
        activity.onBackPressed()
        Host.waitUntil { "本周优惠" in Host.texts(activity) }
        open(activity, "本周优惠")
        web = webView(activity)
        // With remote images off, the WebView blocks network images until the button turns them on
        // for this message.
        assertTrue(web.settings.blockNetworkImage)
        Host.click(activity, "加载远程图片")
        assertFalse(web.settings.blockNetworkImage)
        click(web, "https://shop.example/sale")
        // With link confirmation off, the tap starts the viewer at once and no dialog opens.
        assertNull(Host.dialog())
        assertEquals(Uri.parse("https://shop.example/sale"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun attachmentIsDownloadedAndOpened() {
        val activity = inbox()
        open(activity, "下周会议议程")
        Host.click(activity, "下载")
        // The download runs in the background, so this waits for the viewer intent instead of
        // checking right after the click.
        val opened = Host.nextStartedActivity(activity)
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("text/plain", opened.type)
        // The file is shared as a content URI under the app's own authority, with a read grant, so
        // another app can open it.
        assertEquals("com.altenex.mail.files", opened.data!!.authority)
        assertTrue(opened.data!!.path!!.endsWith("/attachments/agenda.txt"))
        assertTrue(opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver checks that the shared URI resolves to exactly the
        // bytes the server holds.
        val bytes = activity.contentResolver.openInputStream(opened.data!!)!!.use { it.readBytes() }
        val served = messages("alice@mailbox.example", "INBOX").first { it.subject == "下周会议议程" }.attachments[0].bytes
        assertTrue(bytes.contentEquals(served))
    }

    @Test
    fun replyForwardAndDelete() {
        val activity = inbox()
        // Taken from the seed before opening, so its `messageId` can be matched against the
        // reply's `inReplyTo`.
        val original = messages("alice@mailbox.example", "INBOX").first { it.subject == "样品已寄出" }
        open(activity, "样品已寄出")

        Host.click(activity, "回复")
        assertTrue("回复邮件" in Host.texts(activity))
        assertEquals("carol@acme.example", Host.field(activity, "收件人，多个地址用逗号分隔").text.toString())
        assertEquals("Re: 样品已寄出", Host.field(activity, "主题").text.toString())
        Host.click(activity, "发送邮件")
        Host.waitUntil { Host.lastToast() == "邮件已发送" }
        // `single()` requires that the reply is the only message in that inbox.
        val reply = messages("carol@acme.example", "INBOX").single()
        assertEquals("Re: 样品已寄出", reply.subject)
        assertEquals(original.messageId, reply.inReplyTo)

        // Once sent, the app leaves the compose screen; the forward button shows again on the read
        // screen.
        Host.waitUntil { "转发" in Host.texts(activity) }
        Host.click(activity, "转发")
        assertEquals("Fwd: 样品已寄出", Host.field(activity, "主题").text.toString())
        Host.field(activity, "收件人，多个地址用逗号分隔").setText("bob@acme.example")
        Host.click(activity, "发送邮件")
        Host.waitUntil { messages("bob@acme.example", "INBOX").any { it.subject == "Fwd: 样品已寄出" } }
        // The forward carries the original text, so a line from the seeded body must appear in the
        // received copy.
        assertTrue(messages("bob@acme.example", "INBOX").single().text.contains("快递单号 SF1234567890"))

        Host.waitUntil { "删除" in Host.texts(activity) }
        Host.click(activity, "删除")
        // The confirmation button shares the screen button's label; `clickDialog` looks only
        // inside the showing dialog.
        Host.clickDialog("删除")
        Host.waitUntil { Host.lastToast() == "邮件已删除" }
        // Deleting moves the message to Trash instead of removing it from the server.
        assertEquals(listOf("样品已寄出"), messages("alice@mailbox.example", "Trash").map { it.subject })
        // The inbox header count drops from 3 to 2 once the list reloads.
        Host.waitUntil { "收件箱 · alice@mailbox.example · 2 封" in Host.texts(activity) }
        assertFalse("样品已寄出" in Host.texts(activity))
    }

    private fun composeFromInbox(): MainActivity {
        val activity = inbox()
        Host.click(activity, "写邮件")
        assertTrue("写邮件" in Host.texts(activity))
        return activity
    }

    /** Answers the attachment picker the screen opens with [files]. */
    private fun pick(activity: MainActivity, vararg files: File) {
        Host.click(activity, "添加附件")
        // Takes the picker intent the click started; it is null when the screen opened no picker.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val uris = files.map { Uri.fromFile(it) }
        // One file comes back as the data URI and several as ClipData: the first URI seeds the
        // clip and the rest are added as items, as a multi-select picker returns them.
        val result = if (uris.size == 1) Intent().setData(uris[0]) else Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        // Delivers the result for that same intent, so the screen's result handler receives the
        // files.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result)
    }

    @Test
    fun sendFromAnIdentityToCcAndBccWithAttachmentsWithinTheLimits() {
        // Alice's mailbox also sends as her studio.
        val seed = Host.withoutUpdate(Host.exampleSeed())
        // Adds a second sending identity to the first mailbox of the first seeded user. The
        // mailbox's own address stays first in the From list.
        seed.getJSONArray("users").getJSONObject(0).getJSONArray("mailboxes").getJSONObject(0).getJSONArray("identities")
            .put(JSONObject().put("email", "studio@mailbox.example").put("name", "小丽工作室").put("label", "工作室"))
        Host.reset(seed)
        val activity = composeFromInbox()
        // The From list is the second Spinner in view order.
        val from = Host.views(activity).filterIsInstance<Spinner>()[1]
        assertEquals(listOf("王小丽 <alice@mailbox.example>", "小丽工作室 <studio@mailbox.example>"), (0 until from.count).map { from.getItemAtPosition(it) })
        from.setSelection(1)
        Host.field(activity, "收件人，多个地址用逗号分隔").setText("bob@acme.example")
        Host.click(activity, "＋ 添加抄送 / 密送")
        // The domain has no dot, so the address check rejects it and the send stops with a toast.
        Host.field(activity, "抄送（选填）").setText("carol@acme")
        Host.field(activity, "密送（选填）").setText("alice@mailbox.example")
        Host.field(activity, "主题").setText("报价单")
        Host.field(activity, "邮件正文").setText("请查收报价单。")
        // A slip in an address is caught before anything is sent.
        Host.click(activity, "发送邮件")
        assertEquals("收件地址格式不正确", Host.lastToast())
        Host.field(activity, "抄送（选填）").setText("carol@acme.example")

        // A batch over 20 MB is refused whole; of 11 files picked only 10 are kept, and no more can be added.
        pick(activity, File(activity.cacheDir, "big.bin").apply { writeBytes(ByteArray(20 * 1024 * 1024 + 1)) })
        // The file is 20 × 1024 × 1024 + 1 = 20,971,521 bytes, one byte over the limit, so the
        // whole batch is refused and the list stays empty.
        assertEquals("附件总大小不能超过 20MB", Host.lastToast())
        assertTrue("暂无附件" in Host.texts(activity))
        // All eleven files have the same content, so `files[0]`'s size label stands for every one
        // of them.
        val files = (1..11).map { File(activity.cacheDir, "报价单$it.csv").apply { writeText("型号,单价\nA-$it,120\n") } }
        pick(activity, *files.toTypedArray())
        val texts = Host.texts(activity)
        assertTrue(texts.containsAll(listOf("报价单1.csv", "报价单10.csv", fileSizeLabel(files[0].length()))))
        assertFalse("报价单11.csv" in texts)
        Host.click(activity, "添加附件")
        assertEquals("最多添加 10 个附件", Host.lastToast())
        // At ten attachments the button only shows a toast and starts no picker.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        Host.click(activity, "发送邮件")
        Host.waitUntil { Host.lastToast() == "邮件已发送" }
        // The To and Cc recipients each get one copy with identical headers, and neither copy
        // lists the Bcc address.
        for (recipient in listOf("bob@acme.example", "carol@acme.example")) {
            val received = messages(recipient, "INBOX").single()
            assertEquals("报价单", received.subject)
            assertEquals("请查收报价单。", received.text)
            assertEquals("小丽工作室 <studio@mailbox.example>", received.from.toString())
            assertEquals(listOf("bob@acme.example"), received.to.map { it.address })
            assertEquals(listOf("carol@acme.example"), received.cc.map { it.address })
            // The first ten files are kept in the order they were picked.
            assertEquals(files.take(10).map { it.name }, received.attachments.map { it.filename })
            assertTrue(received.attachments[0].bytes.contentEquals(files[0].readBytes()))
        }
        // The Bcc copy reaches Alice herself; only the Sent copy names it.
        assertTrue(messages("alice@mailbox.example", "INBOX").any { it.subject == "报价单" && it.bcc.isEmpty() })
        // Only the sender's Sent copy records the Bcc recipient.
        assertEquals(listOf("alice@mailbox.example"), messages("alice@mailbox.example", "Sent").single().bcc.map { it.address })
    }

    @Test
    fun sendPreferencesFillCcBccAndSignatureAndAnEmptySubjectIsConfirmed() {
        val activity = inbox()
        // Saved before the compose screen opens, so the new screen reads them when it fills its
        // fields.
        MailPreferenceStore.save(activity, mapOf("default_cc" to "carol@acme.example", "default_bcc" to "alice@mailbox.example",
            "signature_enabled" to true, "signature" to "王小丽\n示例贸易"))
        Host.click(activity, "写邮件")
        assertEquals("carol@acme.example", Host.field(activity, "抄送（选填）").text.toString())
        assertEquals("alice@mailbox.example", Host.field(activity, "密送（选填）").text.toString())
        // The body starts with two empty lines, then the "-- " separator line, then the signature.
        assertEquals("\n\n-- \n王小丽\n示例贸易", Host.field(activity, "邮件正文").text.toString())
        Host.field(activity, "收件人，多个地址用逗号分隔").setText("bob@acme.example")

        // With no subject the send asks first; cancelling sends nothing.
        Host.click(activity, "发送邮件")
        assertTrue(Host.dialogTexts().containsAll(listOf("未填写主题", "仍然发送这封邮件吗？", "取消", "发送")))
        Host.clickDialog("取消")
        // After cancelling, nothing has reached the recipient.
        assertEquals(emptyList<Message>(), messages("bob@acme.example", "INBOX"))
        Host.click(activity, "发送邮件")
        Host.clickDialog("发送")
        Host.waitUntil { Host.lastToast() == "邮件已发送" }
        val received = messages("bob@acme.example", "INBOX").single()
        assertEquals("", received.subject)
        assertEquals("\n\n-- \n王小丽\n示例贸易", received.text)
        assertEquals(listOf("carol@acme.example"), received.cc.map { it.address })
        // The default Cc went out as a real copy.
        assertEquals(1, messages("carol@acme.example", "INBOX").size)
        // The default Bcc delivered a copy to the sender's own inbox.
        assertTrue(messages("alice@mailbox.example", "INBOX").any { it.subject == "" })

        // With the reminder off, an empty subject goes at once.
        MailPreferenceStore.save(activity, mapOf("confirm_empty_subject" to false))
        Host.click(activity, "写邮件")
        Host.field(activity, "收件人，多个地址用逗号分隔").setText("bob@acme.example")
        Host.click(activity, "发送邮件")
        // With the reminder off, sending goes straight through and no dialog opens.
        assertNull(Host.dialog())
        Host.waitUntil { messages("bob@acme.example", "INBOX").size == 2 }
    }

    @Test
    fun draftIsReplacedThenRemovedAfterSending() {
        val activity = composeFromInbox()
        Host.field(activity, "收件人，多个地址用逗号分隔").setText("bob@acme.example")
        Host.field(activity, "主题").setText("周报（草稿）")
        Host.click(activity, "保存草稿")
        Host.waitUntil { Host.lastToast() == "草稿已保存" }
        // The first save creates exactly one draft.
        assertEquals(listOf("周报（草稿）"), messages("alice@mailbox.example", "Drafts").map { it.subject })

        Host.field(activity, "主题").setText("周报")
        // The toast text matches the earlier save's, so `lastToast` alone would pass at once.
        // `waitForToast` waits for a new toast.
        Host.waitForToast("草稿已保存") { Host.click(activity, "保存草稿") }
        // Saving again replaces the draft rather than adding a second one.
        assertEquals(listOf("周报"), messages("alice@mailbox.example", "Drafts").map { it.subject })

        Host.click(activity, "发送邮件")
        Host.waitUntil { Host.lastToast() == "邮件已发送" }
        // Sending removes the draft that the compose screen saved.
        assertEquals(emptyList<Message>(), messages("alice@mailbox.example", "Drafts"))
        assertEquals(listOf("周报"), messages("bob@acme.example", "INBOX").map { it.subject })
    }

    @Test
    fun pickRecipientsFromContactsWithSearch() {
        // Bob's company has him and carol; he also keeps the lawyer as an external contact.
        val seed = Host.exampleSeed()
        val users = seed.getJSONArray("users")
        (0 until users.length()).map(users::getJSONObject).first { it.getString("login") == "bob" }
            .put("contacts", JSONArray().put(JSONObject().put("displayName", "陈律师").put("email", "chen@lawfirm.example").put("company", "明理律师事务所")))
        // Replaces the state set in `seed()`; the edited seed must be reset before the login.
        Host.reset(Host.withoutUpdate(seed))
        val activity = Host.launchSignedIn("bob", "bob12345")
        Host.click(activity, "写邮件")
        val to = Host.field(activity, "收件人，多个地址用逗号分隔")
        // Pre-filling To lets the picker mark that contact as already a recipient.
        to.setText("carol@acme.example")

        Host.click(activity, "选择联系人")
        // The picker loads contacts before its dialog shows, so the test waits for it.
        Host.waitUntil { Host.dialog() != null }
        var texts = Host.dialogTexts()
        assertTrue(texts.containsAll(listOf("选择收件人", "找到 3 位联系人 · 已选 0 位", "李明", "张伟", "carol@acme.example · 已在收件人中", "陈律师")))
        // Searching "律师" leaves only the external contact, so the count line reads 1 found, 0
        // selected.
        Host.dialogField("搜索姓名、邮箱或部门").setText("律师")
        texts = Host.dialogTexts()
        assertTrue("找到 1 位联系人 · 已选 0 位" in texts)
        assertFalse("张伟" in texts)
        Host.clickDialog("陈律师")
        assertTrue("找到 1 位联系人 · 已选 1 位" in Host.dialogTexts())
        // Clearing the search brings back every contact and keeps the selection.
        Host.dialogField("搜索姓名、邮箱或部门").setText("")
        assertTrue("找到 3 位联系人 · 已选 1 位" in Host.dialogTexts())
        Host.clickDialog("添加")
        // Picked addresses are appended after the typed one, joined with ", ".
        assertEquals("carol@acme.example, chen@lawfirm.example", to.text.toString())
    }

    @Test
    fun newMailRaisesANotificationThatOpensIt() {
        val application = RuntimeEnvironment.getApplication()
        val activity = inbox()
        // Signing in started the notification service; the shadow only records the intent, so the
        // test builds the service with it.
        val started = shadowOf(application).nextStartedService
        assertEquals(RealtimeMailNotificationService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(RealtimeMailNotificationService::class.java, started).create().startCommand(0, 1).get()
        // The first poll only takes the cursor: mail from before the start raises nothing.
        val cursor = RealtimeMailNotificationService::class.java.getDeclaredField("cursor").apply { isAccessible = true }
        // Reads the private `cursor` field by reflection. It stays empty until the first poll
        // returns, and after that mail from before the start raises nothing.
        Host.waitUntil { cursor.get(service) != "" }
        val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
        assertEquals(0, notifications.allNotifications.size)

        sendAs("bob@acme.example", "alice@mailbox.example", "合同已盖章")
        // Each try advances the main looper by 15 seconds so that the poll timers fire.
        Host.waitUntil { Host.idle(15_000); notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("dgg_mail_new_messages_v1", notification.channelId)
        assertEquals("李明", shadowOf(notification).contentTitle.toString())
        assertEquals("合同已盖章", shadowOf(notification).contentText.toString())

        // The tap reaches the running activity, which opens that message.
        val tap = shadowOf(notification.contentIntent).savedIntent
        // Delivers the tap's intent to the running activity rather than launching a new one.
        Host.controller.newIntent(tap)
        Host.waitUntil { "发件人：李明" in Host.texts(activity) }
        assertTrue("合同已盖章" in Host.texts(activity))

        // Signed out elsewhere: the next poll gets a 401 and the service stops.
        Host.server.withState { it.sessions.clear() }
        // Each try advances 15 seconds of looper time until the service stops itself after the
        // rejected poll.
        Host.waitUntil { Host.idle(15_000); shadowOf(service).isStoppedBySelf }
    }

    /** Another mail client sends a message through the stand-in. */
    private fun sendAs(from: String, to: String, subject: String) {
        // Uses the mailbox's own token, so the send comes from that mailbox and not from the
        // signed-in app.
        val token = Host.server.withState { st -> st.mailboxes.first { it.email == from }.token }
        Host.post("/v1/messages/send", JSONObject().put("to", JSONArray().put(to)).put("subject", subject).put("text", "请查收。"), token)
    }
}
