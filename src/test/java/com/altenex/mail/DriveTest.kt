/*
 * Exercises the drive tab: browsing folders, uploading through a document picker, downloading into
 * an ACTION_VIEW intent, renaming and the shared tab. Each test reseeds the server and signs in
 * through drive(), which waits for the path header 我的文件 · to appear. transferStatus reads a row's
 * status by its position after the file name. openedBytes reads back the file the app handed to a
 * viewer. driveItem looks an item up by name in server state.
 */
package com.altenex.mail

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J25 browsing, J26 upload, J27 download, J28 rename, J29 shared items (DriveScreen). */
@RunWith(RobolectricTestRunner::class)
class DriveTest {
    @Before
    fun seed() = Host.reset(Host.exampleSeed())

    private fun drive(login: String, password: String): MainActivity {
        val activity = Host.launchSignedIn(login, password)
        Host.click(activity, "网盘")
        // Joining the texts lets the wait match the header's prefix, whatever item count follows
        // it.
        Host.waitUntil { "我的文件 · " in Host.texts(activity).joinToString("|") }
        return activity
    }

    // A transfer row reads name, direction · detail, status; the newest record comes first.
    private fun transferStatus(activity: MainActivity, name: String): String =
        Host.texts(activity).let { texts -> texts[texts.indexOf(name) + 2] }

    // The bytes of the file that the app last opened with ACTION_VIEW.
    private fun openedBytes(activity: MainActivity): ByteArray {
        // peek leaves the intent queued until it is known to be ACTION_VIEW. nextStartedActivity
        // then consumes it, and its data URI is read through the content resolver.
        Host.waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        return activity.contentResolver.openInputStream(shadowOf(activity).nextStartedActivity.data!!)!!.use { it.readBytes() }
    }

    /**
     * Null when no item has that name, which the rename test uses to show that the old name is
     * gone.
     */
    private fun driveItem(name: String) = Host.server.withState { st -> st.driveItems.firstOrNull { it.name == name } }

    @Test
    fun browseIntoFolderAndBack() {
        val activity = drive("alice", "alice12345")
        assertTrue(Host.texts(activity).containsAll(listOf("文档", "readme.txt")))
        Host.click(activity, "文档")
        Host.waitUntil { "旅行计划.txt" in Host.texts(activity) }
        assertTrue("我的文件 / 文档 · 1 项" in Host.texts(activity))
        assertFalse("readme.txt" in Host.texts(activity))
        Host.click(activity, "返回上一级")
        Host.waitUntil { "readme.txt" in Host.texts(activity) }
    }

    /**
     * Uploads a cache file with known text into 文档. The stored bytes and parentId show where it
     * went on the server.
     */
    @Test
    fun uploadIntoFolderShowsUnderTransfers() {
        val activity = drive("alice", "alice12345")
        Host.click(activity, "文档")
        Host.waitUntil { "旅行计划.txt" in Host.texts(activity) }
        val picked = File(activity.cacheDir, "报价单-j26.txt").apply { writeText("单价 12 元") }
        Host.click(activity, "上传")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Checked without waiting: the row is already there, marked 上传中, as soon as the picker
        // result is delivered.
        assertEquals("上传中", transferStatus(activity, "报价单-j26.txt"))
        Host.waitUntil { transferStatus(activity, "报价单-j26.txt") == "已完成" }
        val stored = driveItem("报价单-j26.txt")!!
        assertEquals("单价 12 元", String(stored.bytes))
        assertEquals(driveItem("文档")!!.id, stored.parentId)
        Host.click(activity, "我的文件")
        Host.waitUntil { "报价单-j26.txt" in Host.texts(activity) && "旅行计划.txt" in Host.texts(activity) }
    }

    /**
     * The download must open a viewer that may read its URI, and the bytes read through that URI
     * must match the seeded readme.txt.
     */
    @Test
    fun downloadOpensTheSameBytes() {
        val activity = drive("alice", "alice12345")
        Host.click(activity, "readme.txt")
        Host.clickDialog("下载")
        Host.waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val view = shadowOf(activity).nextStartedActivity
        // Masking with the flag checks only that bit, whatever other flags the intent carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val bytes = activity.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() }
        assertArrayEquals("欢迎使用网盘".toByteArray(), bytes)
        Host.click(activity, "传输记录")
        assertEquals("已完成", transferStatus(activity, "readme.txt"))
    }

    /**
     * A name made only of spaces is refused with a toast, and the server item keeps its name. A
     * real name then replaces the old one, and no item is left under readme.txt.
     */
    @Test
    fun renameInPlaceAndRefusesAnEmptyName() {
        val activity = drive("alice", "alice12345")
        Host.click(activity, "readme.txt 的操作")
        Host.clickDialog("重命名")
        Host.dialogField("新名称").setText("  ")
        Host.clickDialog("保存")
        assertEquals("名称不能为空", Host.lastToast())
        assertEquals("readme.txt", driveItem("readme.txt")!!.name)
        Host.dialogField("新名称").setText("使用说明.txt")
        Host.clickDialog("保存")
        Host.waitUntil { "使用说明.txt" in Host.texts(activity) }
        assertFalse("readme.txt" in Host.texts(activity))
        assertEquals(null, driveItem("readme.txt"))
        assertTrue(driveItem("使用说明.txt") != null)
    }

    @Test
    fun itemSharedByAliceShowsInBobsSharedTab() {
        // Alice shares readme.txt with bob through the UI. The folder share is then written
        // straight into server state.
        val alice = drive("alice", "alice12345")
        Host.click(alice, "readme.txt")
        Host.clickDialog("共享给他人")
        Host.dialogField("对方的邮箱地址").setText("bob@acme.example")
        Host.clickDialog("共享")
        Host.waitUntil { Host.lastToast() == "已共享给 bob@acme.example" }
        // The app shares files only; a folder is shared through the stand-in's state.
        Host.server.withState { st -> st.driveItems.first { it.name == "文档" }.sharedWith += st.userByLogin("bob")!!.id }

        val bob = drive("bob", "bob12345")
        // A shared item is not in bob's own files; it shows only under 共享给我.
        assertFalse("readme.txt" in Host.texts(bob))
        Host.click(bob, "共享给我")
        Host.waitUntil { "readme.txt" in Host.texts(bob) }
        Host.click(bob, "readme.txt")
        assertArrayEquals("欢迎使用网盘".toByteArray(), openedBytes(bob))

        // A shared folder opens inside the shared tab, its files download, and it goes back up.
        Host.click(bob, "文档")
        Host.waitUntil { "旅行计划.txt" in Host.texts(bob) }
        assertTrue("共享给我 / 文档 · 1 项" in Host.texts(bob))
        // Items inside the shared folder have no per-item action button for bob, which is checked
        // through the views' content descriptions.
        assertFalse("旅行计划.txt 的操作" in Host.views(bob).map { it.contentDescription?.toString() })
        Host.click(bob, "旅行计划.txt")
        assertArrayEquals("周六 9:00 出发".toByteArray(), openedBytes(bob))
        Host.click(bob, "返回上一级")
        // Going up returns to the shared list: readme.txt shows again and the folder's file is
        // gone.
        Host.waitUntil { "readme.txt" in Host.texts(bob) && "旅行计划.txt" !in Host.texts(bob) }
    }
}
