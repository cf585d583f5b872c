/*
 * Stands in for the API server's mail side: message lists, message detail and attachments, flag
 * and delete actions, sending (local delivery into INBOX with antispam, a copy in Sent, delivery
 * records), drafts, new-mail notification events and delivery tracking.
 */
package com.altenex.mail.server

import java.time.Instant
import org.json.JSONArray

internal fun ApiStandIn.mailRoutes(r: Router) {
    r.get("/v1/messages") { c ->
        val box = c.mailbox()
        val limit = c.query["limit"]?.toIntOrNull() ?: 50
        val list = c.state.messages.filter { it.mailboxId == box.id && it.folder == c.folder() }
            .sortedWith(compareByDescending<Message> { it.date }.thenByDescending { it.uid }).take(limit)
        json("messages" to jsonArray(list) { m ->
            json("uid" to m.uid, "subject" to m.subject, "from" to JSONArray().put(m.from.toJson()), "date" to iso(m.date),
                "seen" to m.seen, "flagged" to m.flagged, "attachments" to m.attachments.size, "groupMail" to m.groupMail)
        })
    }
    r.get("/v1/messages/{uid}") { c ->
        val m = c.message()
        json("message" to json(
            "uid" to m.uid, "folder" to m.folder, "subject" to m.subject, "from" to JSONArray().put(m.from.toJson()),
            "to" to jsonArray(m.to) { it.toJson() }, "cc" to jsonArray(m.cc) { it.toJson() }, "date" to iso(m.date),
            "text" to m.text, "html" to m.html, "messageId" to m.messageId, "references" to JSONArray(m.references),
            "seen" to m.seen, "flagged" to m.flagged,
            "attachments" to jsonArray(m.attachments.withIndex()) { (index, a) ->
                json("index" to index, "filename" to a.filename, "size" to a.bytes.size, "contentType" to a.contentType)
            },
        ))
    }
    r.get("/v1/messages/{uid}/attachments/{index}") { c ->
        val attachment = c.message().attachments.getOrNull(c.param("index").toIntOrNull() ?: -1) ?: fail(404, "ATTACHMENT_NOT_FOUND", "附件不存在")
        Bytes(attachment.bytes, attachment.contentType, attachment.filename.replace(Regex("[\"\\r\\n]"), "_"))
    }
    r.post("/v1/messages/actions") { c ->
        val st = c.state
        val box = c.mailbox()
        val uids = (0 until (c.json.optJSONArray("uids")?.length() ?: 0)).map { c.json.optJSONArray("uids")!!.optInt(it) }.toSet()
        val targets = st.messages.filter { it.mailboxId == box.id && it.folder == c.folder() && it.uid in uids }
        when (c.str("action")) {
            "mark_read" -> targets.forEach { it.seen = true }
            // Delete moves to Trash; what is already in Trash goes for good.
            "delete" -> targets.forEach { if (it.folder == "Trash") st.messages.remove(it) else it.folder = "Trash" }
            "permanent_delete" -> st.messages.removeAll(targets.toSet())
            else -> fail(400, "ACTION_INVALID", "不支持的操作")
        }
        json()
    }
    r.post("/v1/messages/send") { c -> c.state.send(c, c.mailbox()); json() }
    r.post("/v1/messages/drafts") { c ->
        val st = c.state
        val box = c.mailbox()
        val replaced = c.query["replaceUid"]?.toIntOrNull()
        if (replaced != null) st.messages.removeAll { it.mailboxId == box.id && it.folder == c.query["replaceFolder"] && it.uid == replaced }
        val draft = st.compose(c, box, "Drafts", requireRecipients = false)
        json("draft" to json("folder" to draft.folder, "uid" to draft.uid))
    }

    // Events after the cursor for the session's mailboxes. The cursor is the last event id; an
    // empty or "0" `after` means "from now": no old events, only the current cursor. Ids start
    // above 1000, so a cursor handed out is never "0".
    r.get("/v1/unified/notifications") { c ->
        val st = c.state
        val boxes = st.mailboxesOf(c.session()).map { it.id }.toSet()
        val after = c.query["after"]?.toLongOrNull() ?: 0L
        if (after <= 0L) return@get json("events" to JSONArray(), "cursor" to st.lastEventId.toString())
        val events = st.events.filter { it.id > after && it.mailboxId in boxes }
        json("events" to jsonArray(events) { e ->
            json("id" to e.id.toString(), "mailboxId" to e.mailboxId, "mailboxEmail" to e.mailboxEmail, "folder" to e.folder,
                "uid" to e.uid, "subject" to e.subject, "sender" to e.sender)
        }, "cursor" to maxOf(after, st.lastEventId).toString())
    }

    r.get("/v1/unified/delivery") { c ->
        val st = c.state
        val boxes = st.mailboxesOf(c.session()).map { it.id }.toSet()
        val records = st.deliveries.filter { it.mailboxId in boxes }.sortedByDescending { it.submittedAt }.take(c.query["limit"]?.toIntOrNull() ?: 100)
        json("records" to jsonArray(records) { d ->
            json("id" to d.id, "subject" to d.subject, "mailboxEmail" to d.mailboxEmail, "submittedAt" to iso(d.submittedAt), "status" to d.status,
                "recipients" to jsonArray(d.recipients) { json("address" to it.address, "status" to it.status, "detail" to it.detail) })
        })
    }
}

private fun Call.folder(): String = query["folder"].orEmpty().ifBlank { "INBOX" }

private fun Call.message(): Message {
    val box = mailbox()
    val uid = param("uid").toIntOrNull()
    return state.messages.firstOrNull { it.mailboxId == box.id && it.folder == folder() && it.uid == uid } ?: fail(404, "MESSAGE_NOT_FOUND", "邮件不存在或已被删除")
}

/** Builds a message from a send/draft body (JSON, or multipart with "attachment" file parts) into box's folder. */
private fun State.compose(c: Call, box: Mailbox, folder: String, requireRecipients: Boolean): Message {
    val to = c.list("to").map(::parseAddress)
    val cc = c.list("cc").map(::parseAddress)
    val bcc = c.list("bcc").map(::parseAddress)
    if (requireRecipients && to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) fail(400, "RECIPIENTS_REQUIRED", "请填写收件人")
    val fromAddress = c.field("from").trim().lowercase().ifBlank { box.email }
    val identity = box.identities.firstOrNull { it.email == fromAddress }
    if (identity == null && fromAddress != box.email) fail(403, "FROM_NOT_ALLOWED", "无权使用该发件地址")
    val from = Addr(identity?.name?.ifBlank { null } ?: user(box.userId).displayName, fromAddress)
    val attachments = c.parts.filter { it.filename != null }.map { Attachment(it.filename!!, it.contentType ?: "application/octet-stream", it.bytes) }
    return addMessage(box, folder, from, to, cc, bcc, c.field("subject"), c.field("text"), seen = true, attachments = attachments,
        inReplyTo = c.field("inReplyTo"), references = c.list("references"))
}

/** Sends from box: Sent copy, delivery into each local recipient's INBOX (or Trash / rejection by antispam), one delivery record. */
private fun State.send(c: Call, box: Mailbox) {
    if (!box.allows("send")) fail(403, "SEND_NOT_ALLOWED", "该邮箱没有发信权限")
    val sent = compose(c, box, "Sent", requireRecipients = true)
    val results = (sent.to + sent.cc + sent.bcc).distinctBy { it.address }.map { rcpt ->
        val target = mailboxFor(rcpt.address) ?: return@map DeliveryRecipient(rcpt.address, "accepted", "已提交外部投递")
        val rule = policiesFor(target).filter { it.matches(sent.from.address) }.let { rules -> rules.firstOrNull { it.list == "whitelist" } ?: rules.firstOrNull() }
        if (rule?.list == "blacklist" && rule.action == "delete") return@map DeliveryRecipient(rcpt.address, "bounced", "收件人已拒收该发件人")
        val folder = if (rule?.list == "blacklist") "Trash" else "INBOX"
        val copy = addMessage(target, folder, sent.from, sent.to, sent.cc, emptyList(), sent.subject, sent.text, sent.html, sent.date,
            attachments = sent.attachments, inReplyTo = sent.inReplyTo, references = sent.references, messageId = sent.messageId, groupMail = sent.groupMail)
        if (folder == "INBOX") {
            events += MailEvent(++lastEventId, target.id, target.email, folder, copy.uid, copy.subject, sent.from.name.ifBlank { sent.from.address })
        }
        DeliveryRecipient(rcpt.address, "delivered", if (folder == "INBOX") "已投递到收件箱" else "已按收件人策略移入垃圾箱")
    }
    deliveries += DeliveryRecord(nextId("dl"), box.userId, box.id, box.email, sent.subject, Instant.now(), results)
}
