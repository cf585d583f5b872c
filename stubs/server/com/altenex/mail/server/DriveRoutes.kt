/*
 * Stands in for the API server's drive: each user's folders and files with their bytes, upload,
 * download, rename, and sharing with another user (who then sees the item under "shared" and can
 * open it, and for a folder everything inside it).
 */
package com.altenex.mail.server

import java.time.Instant
import org.json.JSONObject

internal fun ApiStandIn.driveRoutes(r: Router) {
    r.get("/v1/unified/drive/items") { c ->
        val st = c.state
        val userId = c.session().userId
        // Blank parent = the user's root; a folder id lists that folder (own, or shared with the user).
        val parent = c.query["parent"].orEmpty()
        val items = if (parent.isBlank()) st.driveItems.filter { it.ownerId == userId && it.parentId.isEmpty() }
        else st.driveItems.filter { it.parentId == st.readableItem(parent, userId, folder = true).id }
        json("items" to jsonArray(items.sortedWith(compareBy({ !it.folder }, { it.name.lowercase() })), ::driveItemJson))
    }
    r.post("/v1/unified/drive/items") { c ->
        val st = c.state
        val userId = c.session().userId
        val parentId = c.field("parentId")
        if (parentId.isNotBlank()) st.driveItems.firstOrNull { it.id == parentId && it.ownerId == userId && it.folder }
            ?: fail(404, "FOLDER_NOT_FOUND", "目标文件夹不存在")
        val file = c.parts.firstOrNull { it.name == "file" && it.filename != null } ?: fail(400, "FILE_REQUIRED", "请选择要上传的文件")
        val item = DriveItem(st.nextId("d"), userId, parentId, file.filename!!.ifBlank { "未命名文件" }, false, file.bytes,
            file.contentType ?: "application/octet-stream", Instant.now())
        st.driveItems += item
        json("item" to driveItemJson(item))
    }
    r.get("/v1/unified/drive/items/{id}/content") { c ->
        val item = c.state.readableItem(c.param("id"), c.session().userId, folder = false)
        Bytes(item.bytes, item.contentType, item.name.replace(Regex("[\"\\r\\n]"), "_"))
    }
    r.put("/v1/unified/drive/items/{id}") { c ->
        val item = c.ownItem()
        val name = c.str("name").trim()
        if (name.isBlank() || name.contains('/')) fail(400, "NAME_INVALID", "名称不能为空或包含 /")
        item.name = name
        item.modifiedAt = Instant.now()
        json("item" to driveItemJson(item))
    }
    r.post("/v1/unified/drive/items/{id}/share") { c ->
        val st = c.state
        val item = c.ownItem()
        val email = c.str("email").trim()
        val target = (st.mailboxFor(email)?.let { st.user(it.userId) } ?: st.userByLogin(email)) ?: fail(404, "USER_NOT_FOUND", "未找到该用户")
        if (target.id == item.ownerId) fail(400, "SHARE_SELF", "不能共享给自己")
        item.sharedWith += target.id
        null
    }
    r.get("/v1/unified/drive/shared") { c ->
        val st = c.state
        val userId = c.session().userId
        json("items" to jsonArray(st.driveItems.filter { userId in it.sharedWith }, ::driveItemJson))
    }
}

private fun driveItemJson(item: DriveItem): JSONObject = json(
    "id" to item.id, "name" to item.name, "kind" to if (item.folder) "folder" else "file",
    "folder" to item.folder, "size" to item.bytes.size, "modifiedAt" to iso(item.modifiedAt),
)

/** An item the user owns, or that was shared with the user directly or through a shared folder above it. */
private fun State.readableItem(id: String, userId: String, folder: Boolean): DriveItem {
    val item = driveItems.firstOrNull { it.id == id && it.folder == folder } ?: fail(404, "ITEM_NOT_FOUND", "文件不存在")
    var at: DriveItem? = item
    while (at != null) {
        if (at.ownerId == userId || userId in at.sharedWith) return item
        at = driveItems.firstOrNull { it.id == at!!.parentId }
    }
    fail(403, "FORBIDDEN", "没有访问该文件的权限")
}

private fun Call.ownItem(): DriveItem =
    state.driveItems.firstOrNull { it.id == param("id") && it.ownerId == session().userId } ?: fail(404, "ITEM_NOT_FOUND", "文件不存在")
