/*
 * Checks the contacts tab against the seeded server: scopes and search, the letter rail, editing
 * external contacts and starting a message to a contact. Before each test the seed is reloaded
 * without a newer app. contacts() signs in and waits for the 统一联系人 · summary line. saved() reads
 * one user's contact rows from server state as "name email company" strings, so UI changes can be
 * checked where they are stored.
 */
package com.altenex.mail

import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J22 browsing and searching contacts, J23 external contacts, J24 writing to a contact. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    // No newer app is published, so no update dialog comes between the steps.
    @Before
    fun seed() = Host.reset(Host.withoutUpdate(Host.exampleSeed()))

    private fun contacts(login: String, password: String): MainActivity {
        val activity = Host.launchSignedIn(login, password)
        Host.click(activity, "联系人")
        Host.waitUntil { Host.texts(activity).any { it.startsWith("统一联系人 · ") } }
        return activity
    }

    /**
     * The login must exist in the seed; otherwise the !! fails the test.
     */
    private fun saved(login: String) = Host.server.withState { st ->
        val user = st.userByLogin(login)!!
        st.contacts.filter { it.userId == user.id }.map { "${it.displayName} ${it.email} ${it.company}" }
    }

    /**
     * Bob sees two unified contacts grouped by letter, while the external scope is empty.
     * Searching the company scope matches department or title, so 技术 keeps only 张伟.
     */
    @Test
    fun browseScopesAndSearch() {
        val activity = contacts("bob", "bob12345")
        var texts = Host.texts(activity)
        assertTrue(texts.containsAll(listOf("统一联系人", "Acme 贸易有限公司", "外部联系人", "统一联系人 · 2 位（企业成员与外部联系人）")))
        // Names in Chinese fall back to the address's initial: bob -> B, carol -> C.
        assertTrue(texts.containsAll(listOf("B", "李明", "bob@acme.example", "销售部 · 销售经理", "C", "张伟", "企业")))
        // 李明, in group B, is listed before 张伟, in group C.
        assertTrue(texts.indexOf("李明") < texts.indexOf("张伟"))

        Host.click(activity, "外部联系人")
        assertTrue("外部联系人 · 0 位" in Host.texts(activity))
        assertTrue("当前分类还没有联系人" in Host.texts(activity))
        Host.click(activity, "Acme 贸易有限公司")
        Host.field(activity, "搜索姓名、邮箱、部门或职务").setText("技术")
        texts = Host.texts(activity)
        assertTrue("企业通讯录 · 1 位" in texts)
        assertTrue("张伟" in texts)
        assertFalse("李明" in texts)
        Host.field(activity, "搜索姓名、邮箱、部门或职务").setText("nobody")
        assertTrue("没有找到匹配的联系人" in Host.texts(activity))
    }

    @Test
    fun alphabetRailScrollsToALetter() {
        // Alice keeps enough external contacts for the list to scroll: 陈律师 (C) and one for each of D-P.
        val seed = Host.withoutUpdate(Host.exampleSeed())
        // The first seeded user's contacts array. Thirteen entries, D through P, are added, each
        // with a one-letter address at example.net.
        val external = seed.getJSONArray("users").getJSONObject(0).getJSONArray("contacts")
        ('D'..'P').forEach { external.put(JSONObject().put("displayName", "${it}ong").put("email", "${it.lowercaseChar()}@example.net")) }
        Host.reset(seed)
        val activity = contacts("alice", "alice12345")
        // The list is the ScrollView that holds the C header tag. The rail is the second child of
        // that ScrollView's parent.
        val scroll = Host.views(activity).filterIsInstance<ScrollView>().first { it.findViewWithTag<View>("contact-letter-C") != null }
        val rail = (scroll.parent as ViewGroup).getChildAt(1) as ViewGroup
        val letters = (0 until rail.childCount).map { rail.getChildAt(it) as TextView }
        // The rail shows one letter per group, in order: C, then D to P.
        assertEquals(listOf("C") + ('D'..'P').map(Char::toString), letters.map { it.text.toString() })

        letters.first { it.text == "H" }.performClick()
        // The host draws no frames: after the smooth scroll's time, play the frame that moves it.
        Host.idle(1_000)
        scroll.computeScroll()
        val header = scroll.findViewWithTag<View>("contact-letter-H")
        assertTrue(header.top > 0)
        // The scroll lands the H header 8 dp below the top. The header's top plus its parent's
        // top, minus 8 dp, must equal scrollY.
        assertEquals(header.top + (header.parent as View).top - NativeUi.dp(activity, 8), scroll.scrollY)

        // One group left: the rail hides.
        Host.field(activity, "搜索姓名、邮箱、部门或职务").setText("律师")
        // Searching 律师 leaves only 陈律师's group, and with one group the rail is hidden.
        assertEquals(View.GONE, rail.visibility)
    }

    /**
     * Adds, edits and deletes an external contact for alice, checking the server rows after each
     * step.
     */
    @Test
    fun addEditAndDeleteAnExternalContact() {
        val activity = contacts("alice", "alice12345")
        assertTrue(Host.texts(activity).containsAll(listOf("陈律师", "chen@lawfirm.example", "明理律师事务所 · 合伙人")))

        Host.click(activity, "新增")
        assertTrue("新增外部联系人" in Host.dialogTexts())
        Host.dialogField("姓名（必填）").setText("周会计")
        Host.dialogField("邮箱（必填）").setText("zhou@ledger")
        Host.clickDialog("保存")
        // The address is missing its domain's dot: nothing is saved.
        assertEquals("请填写姓名和正确的邮箱地址", Host.lastToast())
        // After the refused save, still only the one seeded contact is stored.
        assertEquals(1, saved("alice").size)
        Host.dialogField("邮箱（必填）").setText("Zhou@Ledger.example")
        Host.dialogField("公司").setText("恒信会计")
        Host.clickDialog("保存")
        Host.waitUntil { "外部联系人 · 2 位" in Host.texts(activity) }
        // The address typed in mixed case is stored lower-cased.
        assertTrue("周会计 zhou@ledger.example 恒信会计" in saved("alice"))
        assertTrue(Host.texts(activity).containsAll(listOf("周会计", "zhou@ledger.example", "恒信会计")))

        // Searching 周 narrows the list to the new contact, so 编辑联系人 refers to its row.
        Host.field(activity, "搜索姓名、邮箱、部门或职务").setText("周")
        Host.click(activity, "编辑联系人")
        assertTrue("编辑外部联系人" in Host.dialogTexts())
        Host.dialogField("公司").setText("恒信会计师事务所")
        Host.clickDialog("保存")
        Host.waitUntil { "恒信会计师事务所" in Host.texts(activity) }
        assertTrue("周会计 zhou@ledger.example 恒信会计师事务所" in saved("alice"))

        Host.click(activity, "编辑联系人")
        // Delete sits inside the edit dialog, and its confirmation uses the same 删除 label.
        Host.clickDialog("删除")
        assertTrue("确定删除 周会计 吗？" in Host.dialogTexts())
        Host.clickDialog("删除")
        Host.waitUntil { "没有找到匹配的联系人" in Host.texts(activity) }
        assertEquals(listOf("陈律师 chen@lawfirm.example 明理律师事务所"), saved("alice"))
    }

    @Test
    fun writeToAContact() {
        // Tapping a unified contact opens the compose screen, with the recipient field holding
        // that contact's address.
        val activity = contacts("bob", "bob12345")
        Host.click(activity, "张伟")
        assertTrue("写邮件" in Host.texts(activity))
        assertEquals("carol@acme.example", Host.field(activity, "收件人，多个地址用逗号分隔").text.toString())
    }
}
