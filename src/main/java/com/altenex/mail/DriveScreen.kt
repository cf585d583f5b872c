/*
 * Shows a cloud-drive screen with three tabs: the user's own files, items shared with them, and a
 * list of uploads and downloads. create builds the header, tab chips, caption and list, then calls
 * renderTabs and load. load fetches the open folder of the active tab, stores the parsed items in
 * items or shared, and render redraws the list from that state. Opening a folder pushes it onto
 * path or sharedPath and the back row pops it, each followed by load. Uploads and downloads put a
 * record at the front of the per-session transfers list, set its status in the request callback,
 * then call render again.
 */
package com.altenex.mail

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.altenex.mail.NativeUi.dp
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DriveScreen : NativeScreen {
    private lateinit var activity: MainActivity
    private lateinit var tabRow: LinearLayout
    private lateinit var caption: TextView
    private lateinit var list: LinearLayout
    /**
     * The active tab. load and render both branch on it, and a chip tap changes it before
     * redrawing the chips and loading.
     */
    private var tab = DriveTab.FILES
    // The folders opened from the root, innermost last; empty means the root.
    private val path = mutableListOf<NativeDriveItem>()
    // The same for the shared tab: empty means the list of items shared with the user.
    private val sharedPath = mutableListOf<NativeDriveItem>()
    /**
     * The last listing loaded for the files tab. It is replaced whole by load's success callback
     * and only read by render.
     */
    private var items: List<NativeDriveItem> = emptyList()
    /**
     * The last listing loaded for the shared tab, kept apart from items so each tab keeps its own
     * contents.
     */
    private var shared: List<NativeDriveItem> = emptyList()
    /**
     * Looks up the record list for the current session token, using an empty key when there is no
     * token, and creates it on first use. It reads activity, so it must not be used before create
     * has run.
     */
    private val transfers get() = transfersBySession.getOrPut(activity.session.token.orEmpty()) { mutableListOf() }

    override fun create(activity: MainActivity): View {
        this.activity = activity
        val context = activity
        val content = NativeUi.column(context).apply {
            setPadding(dp(context, 14), dp(context, 9), dp(context, 14), dp(context, 24))
        }
        NativeUi.applyTopInset(content, 5)
        content.addView(NativeUi.homeHeader(context, "网盘", "上传", R.drawable.ic_lucide_upload) { pickUpload() })

        val tabScroll = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false }
        tabRow = NativeUi.row(context)
        tabScroll.addView(tabRow)
        NativeUi.margins(tabScroll, context, top = 13)
        content.addView(tabScroll)

        caption = NativeUi.text(context, "", 10f, color = NativeUi.muted)
        NativeUi.margins(caption, context, left = 2, top = 12, bottom = 7)
        content.addView(caption)
        list = NativeUi.column(context)
        content.addView(list)
        // Chips are drawn first, then load fills the caption and list that were just added.
        renderTabs()
        load()
        return NativeUi.appScaffold(activity, NativeUi.scroll(context, content), NativeUi.AppTab.DRIVE)
    }

    private fun load() {
        // The transfers tab needs no request; its rows come from the in-memory records.
        if (tab == DriveTab.TRANSFERS) return render()
        val files = tab == DriveTab.FILES
        val title = if (files) "网盘文件" else "共享文件"
        caption.text = "正在读取$title…"
        list.removeAllViews()
        list.addView(emptyText("正在读取文件…"))
        val opened = if (files) path else sharedPath
        // The files tab always lists children of the innermost open folder, with an empty parent
        // id at the root. The shared tab uses that route only once a shared folder is open; at its
        // top it asks for the shared listing instead.
        val route = if (files || opened.isNotEmpty()) "/v1/unified/drive/items?parent=${ApiClient.query(opened.lastOrNull()?.id.orEmpty())}" else "/v1/unified/drive/shared"
        activity.api.request(route, token = activity.session.token) { result ->
            result.onSuccess { data ->
                val loaded = parseItems(data.optJSONArray("items"))
                // The result goes to the tab that started the request, captured in files, even if
                // another tab is now active; render then draws whichever tab is current.
                if (files) items = loaded else shared = loaded
                render()
            }
            // On failure the caption, the list placeholder and a toast all report it, using the
            // error message when there is one.
            result.onFailure {
                caption.text = "${title}加载失败"
                list.removeAllViews()
                list.addView(emptyText(it.message ?: "${title}加载失败"))
                activity.toast(it.message ?: "${title}加载失败", long = true)
            }
        }
    }

    /**
     * A null array gives an empty list, and entries that are not objects are skipped. Only files
     * get a size label. The sort puts folders before files, because false orders before true, then
     * orders names without regard to case.
     */
    private fun parseItems(array: JSONArray?): List<NativeDriveItem> {
        val result = mutableListOf<NativeDriveItem>()
        for (index in 0 until (array?.length() ?: 0)) {
            val item = array?.optJSONObject(index) ?: continue
            val folder = item.optBoolean("folder")
            result.add(
                NativeDriveItem(
                    id = item.optString("id"),
                    name = item.optString("name"),
                    kind = item.optString("kind"),
                    size = if (folder) "" else fileSizeLabel(item.optLong("size")),
                    modified = shortDate(item.optString("modifiedAt")),
                    folder = folder,
                ),
            )
        }
        // Folders first, then by name.
        return result.sortedWith(compareBy<NativeDriveItem>({ !it.folder }, { it.name.lowercase() }))
    }

    /**
     * Rebuilds every chip so only the current tab is marked. Tapping the active tab again reloads
     * it, and the open folders are kept, so going back to a tab resumes in the same folder.
     */
    private fun renderTabs() {
        tabRow.removeAllViews()
        listOf(DriveTab.FILES to "我的文件", DriveTab.SHARED to "共享给我", DriveTab.TRANSFERS to "传输记录")
            .forEach { (value, title) ->
                val chip = NativeUi.outlineChip(activity, title, tab == value) {
                    tab = value
                    renderTabs()
                    load()
                }
                tabRow.addView(chip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 36)).apply { setMarginEnd(dp(activity, 7)) })
            }
    }

    private fun render() {
        // Transfers finish after the screen may have been left; a screen never built has no list.
        if (!this::list.isInitialized) return
        list.removeAllViews()
        when (tab) {
            DriveTab.FILES -> {
                // For example, with folders A then B open and three items, the caption reads 我的文件
                // / A / B · 3 项.
                caption.text = (listOf("我的文件") + path.map { it.name }).joinToString(" / ") + " · ${items.size} 项"
                // The back row, when present, sits above the items.
                addBackRow(path)
                items.forEach { addItemRow(it, owned = true) }
                if (items.isEmpty()) list.addView(emptyText("这个文件夹还没有文件"))
            }
            DriveTab.SHARED -> {
                caption.text = if (sharedPath.isEmpty()) "其他用户共享给你的文件 · ${shared.size} 项"
                else (listOf("共享给我") + sharedPath.map { it.name }).joinToString(" / ") + " · ${shared.size} 项"
                addBackRow(sharedPath)
                shared.forEach { addItemRow(it, owned = false) }
                if (shared.isEmpty()) list.addView(emptyText(if (sharedPath.isEmpty()) "还没有共享给你的文件" else "这个文件夹还没有文件"))
            }
            DriveTab.TRANSFERS -> {
                caption.text = "上传与下载 · ${transfers.size} 条"
                transfers.forEach(::addTransferRow)
                if (transfers.isEmpty()) list.addView(emptyText("暂无传输记录"))
            }
        }
    }

    /** Inside a folder, a row that goes back up one level of [opened]. */
    private fun addBackRow(opened: MutableList<NativeDriveItem>) {
        // At the top level there is nothing to go back to, so no row is added.
        if (opened.isEmpty()) return
        list.addView(NativeUi.row(activity).apply {
            setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 8), dp(activity, 10))
            background = NativeUi.rounded(Color.WHITE, NativeUi.border, dp(activity, 12), dp(activity, 1))
            isClickable = true
            isFocusable = true
            addView(NativeUi.icon(activity, R.drawable.ic_lucide_arrow_left, NativeUi.blue, 18), LinearLayout.LayoutParams(dp(activity, 26), dp(activity, 26)))
            addView(NativeUi.text(activity, "返回上一级", 13f, true, NativeUi.blue).apply { NativeUi.margins(this, activity, left = 8, width = ViewGroup.LayoutParams.WRAP_CONTENT) })
            setOnClickListener {
                // Drops the innermost folder; load then fetches the parent's listing.
                opened.removeAt(opened.lastIndex)
                load()
            }
        }.also { NativeUi.margins(it, activity, bottom = 6) })
    }

    /**
     * Tapping a folder opens it in the tab's own path. Tapping an owned file opens its actions,
     * and tapping a shared file downloads it at once.
     */
    private fun addItemRow(item: NativeDriveItem, owned: Boolean) {
        val row = NativeUi.row(activity).apply {
            setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 8), dp(activity, 10))
            background = NativeUi.rounded(Color.WHITE, NativeUi.border, dp(activity, 12), dp(activity, 1))
            isClickable = true
            isFocusable = true
        }
        val icon = NativeUi.icon(activity, itemIcon(item), if (item.folder) Color.rgb(232, 160, 44) else NativeUi.blue, 20).apply {
            background = NativeUi.rounded(NativeUi.softBlue, 0, dp(activity, 12))
        }
        row.addView(icon, LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 42)))
        val labels = NativeUi.column(activity).apply {
            addView(NativeUi.text(activity, item.name, 13f, bold = true).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.MIDDLE })
            // Folders show 文件夹 and files their size, each followed by the date; blank parts are
            // dropped so no stray separator is left.
            val detail = listOf(if (item.folder) "文件夹" else item.size, item.modified).filter { it.isNotBlank() }.joinToString(" · ")
            addView(NativeUi.text(activity, detail, 10f, color = NativeUi.muted).apply { NativeUi.margins(this, activity, top = 3) })
        }
        row.addView(labels, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(activity, 10) })
        // Only owned items get the actions button, so shared items can't be renamed or shared on
        // from here.
        if (owned) {
            row.addView(
                NativeUi.icon(activity, R.drawable.ic_lucide_more_horizontal, NativeUi.muted, 17, "${item.name} 的操作").apply {
                    setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8))
                    setOnClickListener { showActions(item) }
                },
                LinearLayout.LayoutParams(dp(activity, 34), dp(activity, 34)),
            )
        }
        row.setOnClickListener {
            when {
                item.folder -> {
                    (if (owned) path else sharedPath).add(item)
                    load()
                }
                owned -> showActions(item)
                else -> download(item)
            }
        }
        NativeUi.margins(row, activity, bottom = 6)
        list.addView(row)
    }

    /**
     * The first match wins and folders are checked before kind. Matching is on a lowercase
     * substring, so a kind of spreadsheet contains sheet and gets the spreadsheet icon.
     */
    private fun itemIcon(item: NativeDriveItem): Int {
        val kind = item.kind.lowercase()
        return when {
            item.folder -> R.drawable.ic_lucide_folder
            kind.contains("image") -> R.drawable.ic_lucide_image
            kind.contains("video") -> R.drawable.ic_lucide_video
            kind.contains("sheet") || kind.contains("excel") || kind.contains("csv") -> R.drawable.ic_lucide_file_spreadsheet
            else -> R.drawable.ic_lucide_file_text
        }
    }

    private fun addTransferRow(record: NativeTransferRecord) {
        val row = NativeUi.row(activity).apply {
            setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10))
            background = NativeUi.rounded(Color.WHITE, NativeUi.border, dp(activity, 12), dp(activity, 1))
        }
        // Compares with the direction text set when records are made in this class.
        val upload = record.direction == "上传"
        row.addView(
            NativeUi.icon(activity, if (upload) R.drawable.ic_lucide_upload else R.drawable.ic_lucide_download, NativeUi.blue, 18).apply {
                background = NativeUi.rounded(NativeUi.softBlue, 0, dp(activity, 12))
            },
            LinearLayout.LayoutParams(dp(activity, 38), dp(activity, 38)),
        )
        row.addView(NativeUi.column(activity).apply {
            addView(NativeUi.text(activity, record.name, 13f, bold = true).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.MIDDLE })
            addView(NativeUi.text(activity, "${record.direction} · ${record.detail}", 10f, color = NativeUi.muted).apply { NativeUi.margins(this, activity, top = 3) })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(activity, 10) })
        // Done and failed get their own colors; any other status, such as in progress, uses blue.
        val color = when (record.status) {
            "已完成" -> Color.rgb(37, 133, 91)
            "失败" -> Color.rgb(210, 63, 63)
            else -> NativeUi.blue
        }
        row.addView(NativeUi.text(activity, record.status, 11f, true, color))
        NativeUi.margins(row, activity, bottom = 6)
        list.addView(row)
    }

    private fun showActions(item: NativeDriveItem) {
        // Actions are dispatched by their label text, so the labels here and in the when below
        // must match.
        val actions = if (item.folder) listOf("打开", "重命名") else listOf("下载", "重命名", "共享给他人")
        AlertDialog.Builder(activity)
            .setTitle(item.name)
            .setItems(actions.toTypedArray()) { _, which ->
                when (actions[which]) {
                    "打开" -> {
                        // This menu is only reached from owned rows, so an opened folder always
                        // goes onto path.
                        path.add(item)
                        load()
                    }
                    "下载" -> download(item)
                    "重命名" -> rename(item)
                    "共享给他人" -> share(item)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Sends a PUT with the new name. On success the item is renamed in place and redrawn without a
     * reload; on failure the dialog stays open for another try.
     */
    private fun rename(item: NativeDriveItem) {
        askText("重命名", "新名称", item.name, "保存", "名称不能为空") { name, dialog ->
            activity.api.request(
                "/v1/unified/drive/items/${ApiClient.query(item.id)}", "PUT",
                JSONObject().put("name", name), activity.session.token,
            ) { result ->
                result.onSuccess { data ->
                    dialog.dismiss()
                    // Prefers the name the server returns, falling back to the typed text when it
                    // is missing or blank.
                    item.name = data.optJSONObject("item")?.optString("name")?.takeIf { it.isNotBlank() } ?: name
                    activity.toast("已重命名")
                    render()
                }
                result.onFailure { activity.toast(it.message ?: "重命名失败", long = true) }
            }
        }
    }

    /**
     * The address is lowercased, and the only check before the request is askText's non-blank
     * rule.
     */
    private fun share(item: NativeDriveItem) {
        askText("共享“${item.name}”", "对方的邮箱地址", "", "共享", "请输入对方的邮箱地址") { value, dialog ->
            val email = value.lowercase()
            activity.api.request(
                "/v1/unified/drive/items/${ApiClient.query(item.id)}/share", "POST",
                JSONObject().put("email", email), activity.session.token,
            ) { result ->
                result.onSuccess {
                    dialog.dismiss()
                    activity.toast("已共享给 $email")
                }
                result.onFailure { activity.toast(it.message ?: "共享失败", long = true) }
            }
        }
    }

    /**
     * A one-field dialog whose positive button is rebound, so a blank value keeps it open with a
     * toast; submit gets the trimmed value and dismisses the dialog once its call succeeds.
     */
    private fun askText(title: String, hint: String, value: String, action: String, blank: String, submit: (String, AlertDialog) -> Unit) {
        val input = NativeUi.field(activity, hint).apply {
            setText(value)
            isSingleLine = true
        }
        val dialog = AlertDialog.Builder(activity).setTitle(title).setView(input)
            .setNegativeButton("取消", null).setPositiveButton(action, null).create()
        // The positive button exists only once the dialog is shown. Giving it a new click listener
        // stops the dialog's default dismiss on tap.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val text = input.text.toString().trim()
                if (text.isEmpty()) activity.toast(blank) else submit(text, dialog)
            }
        }
        dialog.show()
    }

    /**
     * Picks a single openable document; the result arrives in onActivityResult.
     */
    private fun pickUpload() {
        activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }, UPLOAD_PICK_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Results for other request codes are left for other handlers.
        if (requestCode != UPLOAD_PICK_REQUEST) return false
        val uri = data?.data
        // A cancelled pick is still consumed, but does nothing.
        if (resultCode != Activity.RESULT_OK || uri == null) return true
        // A stream that can't be opened becomes an error, so it gets the same toast as a failed
        // read.
        val part = runCatching { uploadPart(activity, uri, "file") ?: error("无法读取所选文件") }.getOrElse {
            activity.toast("文件读取失败")
            return true
        }
        // The upload goes into the folder open at the time of the pick.
        val folder = path.lastOrNull()
        // The detail shows the file size and the target folder's name, or 我的文件 at the root.
        val record = NativeTransferRecord(UUID.randomUUID().toString(), part.filename, "上传", "上传中", "${fileSizeLabel(part.bytes.size.toLong())} · ${folder?.name ?: "我的文件"}")
        // New records go first, so the latest transfer is at the top.
        transfers.add(0, record)
        // Switches to the transfers tab so the pending upload is visible at once.
        tab = DriveTab.TRANSFERS
        renderTabs()
        render()
        // An empty parentId targets the root.
        activity.api.upload("/v1/unified/drive/items", mapOf("parentId" to folder?.id.orEmpty()), listOf(part), activity.session.token.orEmpty()) { result ->
            result.onSuccess {
                // The record is changed in place, so the render call below shows the new status.
                record.status = "已完成"
                activity.toast("${part.filename} 已上传")
            }
            result.onFailure {
                record.status = "失败"
                activity.toast(it.message ?: "上传失败", long = true)
            }
            render()
        }
        return true
    }

    private fun download(item: NativeDriveItem) {
        // Files go under the app's private files directory. Items with the same name map to the
        // same file path.
        val directory = File(activity.filesDir, "drive").apply { mkdirs() }
        // Separators are replaced so a name cannot point outside the drive directory.
        val file = File(directory, item.name.replace('/', '_').replace('\\', '_'))
        val record = NativeTransferRecord(UUID.randomUUID().toString(), item.name, "下载", "下载中", item.size)
        transfers.add(0, record)
        render()
        activity.api.download("/v1/unified/drive/items/${ApiClient.query(item.id)}/content", activity.session.token.orEmpty(), file) { result ->
            result.onSuccess {
                record.status = "已完成"
                render()
                // The MIME type comes from the saved file's extension; an unknown extension gives
                // an empty type.
                val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.extension.lowercase()).orEmpty()
                if (!openDownloadedFile(activity, it, type)) activity.toast("文件已保存，但没有可以打开它的应用")
            }
            result.onFailure {
                record.status = "失败"
                render()
                activity.toast(it.message ?: "下载失败", long = true)
            }
        }
    }

    private fun emptyText(value: String) = NativeUi.emptyState(activity, R.drawable.ic_lucide_cloud, value)

    companion object {
        // Keeps this screen's pick results apart from other request codes in onActivityResult.
        private const val UPLOAD_PICK_REQUEST = 8301

        // Kept per session for the life of the process, so a transfer keeps its record when the
        // tab is left and shown again, and another user who signs in sees only their own.
        private val transfersBySession = mutableMapOf<String, MutableList<NativeTransferRecord>>()
    }
}
