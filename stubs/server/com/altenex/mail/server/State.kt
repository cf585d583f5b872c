/*
 * Stands in for the API server's storage: everything the stand-in knows, in memory, and the seed
 * that fills it. Seed (JSON object, every key optional; times are ISO like "2030-01-31T08:00:00Z"
 * or relative to now like "-90m", "-5h", "-2d"):
 *  tenants[]: {id, name, kind personal|enterprise, planCode, subscriptionState, billingCycle, subscriptionEndsAt,
 *             owner (login), maxDomains, maxMailboxes, storageMbPerMailbox, storagePoolMb, antispam[] (inherited)}
 *  users[]: {login, password, displayName, phone, email (recovery), accountType personal|enterprise, tenant (id;
 *            a personal user without one gets its own free tenant), department, jobTitle, mfa {method sms|email|device},
 *            deletion {requestedAt}, social ["wechat"|"douyin"|"alipay"], contacts[] {displayName, email, company, ...},
 *            domains[] {name, localPart, status}, drive[] {name, folder, text | base64, contentType, children[], sharedWith [login]},
 *            mailboxes[]: "address" or {email, label, permissions ["manage","send"], provider (mailcow), password (own
 *            sign-in), primary, identities[] {email, name, label}, externalProvider, externalPassword, status, antispam[] {list, sender, action}}}
 *  messages[]: {mailbox (address), folder (INBOX), from "Name <a@b>", to [..], cc [..], subject, text, html, date, seen, flagged,
 *               groupMail, attachments[] {filename, contentType, text | base64}};  externalAccounts {address: password};  update {fields of UpdateRelease}
 */
package com.altenex.mail.server

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

data class Tenant(
    val id: String, var name: String, val kind: String, var planCode: String, var subscriptionState: String,
    var billingCycle: String, var subscriptionEndsAt: Instant?, var ownerId: String?,
    var maxDomains: Int, var maxMailboxes: Int, var storageMbPerMailbox: Int, var storagePoolMb: Int?,
)

data class Deletion(val requestedAt: Instant, val deletesAt: Instant = requestedAt.plus(Duration.ofDays(30)))

data class User(
    val id: String, var login: String, var password: String, var displayName: String, var phone: String, var email: String,
    val accountType: String, var tenantId: String, var department: String = "", var jobTitle: String = "",
    var mfaEnabled: Boolean = false, var mfaMethod: String = "", var deletion: Deletion? = null,
    /** Bound social identities, "<provider>:standin". */
    val socialIdentities: MutableSet<String> = mutableSetOf(),
)

data class Identity(val email: String, val name: String, val label: String)

data class Mailbox(
    val id: String, val userId: String, var email: String, var label: String, var provider: String,
    val permissions: MutableList<String>, val identities: MutableList<Identity>, val token: String,
    /** The mailbox's own sign-in password (mailbox-only sessions), or null. */
    var password: String?, var primary: Boolean,
    /** Set for collected (external) mailboxes. */
    var externalProvider: String? = null, var externalPassword: String? = null, var status: String = "active",
    var nextUid: Int = 1,
) {
    val external: Boolean get() = externalProvider != null
    fun allows(permission: String) = permissions.isEmpty() || permission in permissions
}

data class Session(
    val token: String, val userId: String, val mailboxId: String?, val loginMethod: String, val deviceName: String,
    var expiresAt: Instant = Instant.now().plus(Duration.ofDays(30)),
) {
    val accessScope: String get() = if (mailboxId == null) "full" else "mailbox"
}

data class Contact(
    val id: String, val userId: String, var displayName: String, var email: String, var company: String,
    var department: String, var jobTitle: String, var phone: String, var note: String,
)

/** mailboxId for a mailbox's own entry; tenantId for a company entry every mailbox of the tenant inherits. */
data class SpamPolicy(val id: String, val mailboxId: String?, val tenantId: String?, val list: String, val sender: String, var action: String) {
    fun matches(address: String): Boolean =
        if (sender.startsWith("*@")) address.endsWith(sender.drop(1), true) else address.equals(sender, true)
}

data class DeliveryRecipient(val address: String, val status: String, val detail: String)

data class DeliveryRecord(
    val id: String, val userId: String, val mailboxId: String, val mailboxEmail: String, val subject: String,
    val submittedAt: Instant, val recipients: List<DeliveryRecipient>,
) {
    val status: String get() = when {
        recipients.all { it.status == "delivered" } -> "delivered"
        recipients.any { it.status == "accepted" } -> "accepted"
        else -> recipients.firstOrNull { it.status != "delivered" }?.status ?: "accepted"
    }
}

data class DnsRecord(val type: String, val host: String, val value: String)

data class Domain(
    val id: String, val userId: String, val name: String, val localPart: String, var status: String,
    var aliasAddress: String, val records: Map<String, DnsRecord>,
    /** Whether the owner has put the records into DNS; verify only succeeds then (tests set it). */
    var dnsPublished: Boolean = false,
)

data class Captcha(val id: String, val trackWidth: Int, val targetX: Int)

data class SentCode(val channel: String, val identifier: String, val purpose: String, val code: String, val sentAt: Instant, var used: Boolean = false)

/** A sign-in waiting for a second factor (kind "mfa") or held by a pending deletion (kind "deletion"). */
data class LoginChallenge(
    val id: String, val kind: String, val userId: String, val method: String, val loginMethod: String, val deviceName: String,
    val clientIp: String, val createdAt: Instant, var status: String = "pending", var session: Session? = null,
)

data class QrRequest(
    val requestId: String, val approvalToken: String, val deviceName: String,
    var status: String = "pending", var approvedBy: String? = null, var sessionToken: String? = null,
) {
    val uri: String get() = "dggmail://login?requestId=$requestId&approvalToken=$approvalToken"
}

data class Order(
    val id: String, val tenantId: String, val idempotencyKey: String, val provider: String, val title: String,
    val purchase: JSONObject, val amountCents: Int, val createdAt: Instant, var status: String = "pending",
)

data class Addr(val name: String, val address: String) {
    fun toJson(): JSONObject = json("name" to name, "address" to address)
    override fun toString() = if (name.isBlank()) address else "$name <$address>"
}

class Attachment(val filename: String, val contentType: String, val bytes: ByteArray)

data class Message(
    val mailboxId: String, var folder: String, val uid: Int, val subject: String, val from: Addr, val to: List<Addr>,
    val cc: List<Addr>, val bcc: List<Addr>, val date: Instant, val text: String, val html: String, val messageId: String,
    val inReplyTo: String, val references: List<String>, var seen: Boolean, var flagged: Boolean,
    val attachments: List<Attachment>, val groupMail: Boolean,
)

data class MailEvent(val id: Long, val mailboxId: String, val mailboxEmail: String, val folder: String, val uid: Int, val subject: String, val sender: String)

class DriveItem(
    val id: String, val ownerId: String, val parentId: String, var name: String, val folder: Boolean,
    val bytes: ByteArray, val contentType: String, var modifiedAt: Instant, val sharedWith: MutableSet<String> = mutableSetOf(),
)

/** What the update manifest announces for android; [title] and [sha256] override the derived title and the real digest of [packageBytes]. */
class UpdateRelease(
    var latestVersion: String = "2.4.0", var latestBuild: Int = 250, var minimumSupportedBuild: Int = 0,
    var forceUpdate: Boolean = false, var title: String? = null,
    var releaseNotes: List<String> = listOf("新增网盘共享", "优化收信速度"), var sha256: String? = null,
    var packageBytes: ByteArray = samplePackage(),
) {
    val shownTitle: String get() = title ?: "发现新版本 $latestVersion"
    val digest: String get() = sha256 ?: MessageDigest.getInstance("SHA-256").digest(packageBytes).joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * The package is a zip holding a single text entry. It can be downloaded and its SHA-256
         * compared with the manifest's digest, but it contains no app to install.
         */
        fun samplePackage(): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("stand-in.txt"))
                zip.write("DGGMail 2.4.0 stand-in package".toByteArray())
                zip.closeEntry()
            }
        }.toByteArray()
    }
}

class State {
    val tenants = mutableListOf<Tenant>()
    val users = mutableListOf<User>()
    val mailboxes = mutableListOf<Mailbox>()
    val sessions = mutableListOf<Session>()
    val contacts = mutableListOf<Contact>()
    val policies = mutableListOf<SpamPolicy>()
    val deliveries = mutableListOf<DeliveryRecord>()
    /** The outside providers' accounts that collected mailboxes sign in to: address -> password. */
    val externalAccounts = mutableMapOf<String, String>()
    val domains = mutableListOf<Domain>()
    val captchas = mutableMapOf<String, Captcha>()
    val captchaTickets = mutableSetOf<String>()
    val outbox = mutableListOf<SentCode>()
    val challenges = mutableMapOf<String, LoginChallenge>()
    /** bindingTicket -> social identity waiting for an account. */
    val bindingTickets = mutableMapOf<String, String>()
    val usedSocialCodes = mutableSetOf<String>()
    val qrRequests = mutableListOf<QrRequest>()
    val orders = mutableListOf<Order>()
    val messages = mutableListOf<Message>()
    val events = mutableListOf<MailEvent>()
    val driveItems = mutableListOf<DriveItem>()
    var update = UpdateRelease()
    private var counter = 0
    /** Event ids start above 1000 so that no cursor handed out is ever "0" (which means "from now"). */
    var lastEventId = 1000L

    fun nextId(prefix: String) = "$prefix${++counter}"

    fun user(id: String): User = users.first { it.id == id }
    fun tenant(id: String): Tenant = tenants.first { it.id == id }
    fun mailbox(id: String): Mailbox? = mailboxes.firstOrNull { it.id == id }

    /** A user by unified login name, phone or recovery e-mail. */
    fun userByLogin(login: String): User? = login.trim().takeIf { it.isNotEmpty() }?.let { key ->
        users.firstOrNull { it.login.equals(key, true) || it.phone == key || it.email.equals(key, true) }
    }

    /** The local mailbox receiving mail for an address (its own address or one of its identities). */
    fun mailboxFor(address: String): Mailbox? = mailboxes.firstOrNull { box ->
        !box.external && (box.email.equals(address, true) || box.identities.any { it.email.equals(address, true) })
    }

    fun mailboxesOf(user: User): List<Mailbox> = mailboxes.filter { it.userId == user.id }

    /** What a session may use: every mailbox of its user, or only its own mailbox when limited to one. */
    fun mailboxesOf(session: Session): List<Mailbox> =
        if (session.mailboxId != null) listOfNotNull(mailbox(session.mailboxId)) else mailboxesOf(user(session.userId))

    fun newSession(user: User, mailbox: Mailbox?, loginMethod: String, deviceName: String): Session =
        Session(randomHex(24), user.id, mailbox?.id, loginMethod, deviceName).also { sessions += it }

    /** A signed-in session for a user, as a device signed in earlier would hold (for tests: no password, MFA or deletion check). */
    fun sessionFor(login: String): JSONObject = sessionJson(newSession(userByLogin(login)!!, null, "unified", "stand-in test device"))

    fun userJson(user: User): JSONObject = json(
        "id" to user.id, "displayName" to user.displayName, "login" to user.login, "accountType" to user.accountType,
        "phone" to user.phone, "email" to user.email, "tenantId" to user.tenantId, "tenantName" to tenant(user.tenantId).name,
    )

    fun accountJson(box: Mailbox): JSONObject = json(
        "mailboxId" to box.id, "email" to box.email, "label" to box.label, "primary" to box.primary, "token" to box.token,
        "permissions" to JSONArray(box.permissions), "provider" to box.provider,
        "identities" to jsonArray(box.identities) { json("email" to it.email, "name" to it.name, "label" to it.label) },
        "externalProvider" to box.externalProvider, "status" to box.status,
    )

    /** The login-like response (api.md "Session"). */
    fun sessionJson(session: Session): JSONObject {
        val boxes = mailboxesOf(session)
        return json(
            "token" to session.token, "expiresAt" to iso(session.expiresAt), "accessScope" to session.accessScope,
            "canSwitchMailboxes" to (session.mailboxId == null && boxes.size > 1), "loginMethod" to session.loginMethod,
            "user" to userJson(user(session.userId)), "accounts" to jsonArray(boxes, ::accountJson),
            "mailboxId" to (session.mailboxId ?: (boxes.firstOrNull { it.primary } ?: boxes.firstOrNull())?.id),
        )
    }

    fun newTenant(name: String, kind: String, planCode: String = if (kind == "personal") "personal_free" else "enterprise_standard") =
        Tenant(
            nextId("t"), name, kind, planCode, if (planCode.endsWith("_free")) "free" else "active",
            if (planCode.endsWith("_free")) "free" else "annual", null, null, 0, 1, 500, null,
        ).also { applyPlanQuotas(it); tenants += it }

    fun applyPlanQuotas(tenant: Tenant) = when {
        tenant.kind == "enterprise" -> { tenant.maxDomains = 5; tenant.maxMailboxes = 50; tenant.storageMbPerMailbox = 10240 }
        tenant.planCode == "personal_pro" -> { tenant.maxDomains = maxOf(tenant.maxDomains, 1); tenant.storagePoolMb = 51200 }
        else -> { tenant.maxDomains = 0; tenant.maxMailboxes = 1; tenant.storageMbPerMailbox = 500 }
    }

    fun addMailbox(user: User, email: String, label: String = "", provider: String = "mailcow", password: String? = null): Mailbox =
        Mailbox(nextId("mb"), user.id, email.lowercase(), label.ifBlank { email }, provider, mutableListOf("manage", "send"),
            mutableListOf(), randomHex(24), password, mailboxesOf(user).none()).also { mailboxes += it }

    fun addMessage(box: Mailbox, folder: String, from: Addr, to: List<Addr>, cc: List<Addr>, bcc: List<Addr>, subject: String,
                   text: String, html: String = "", date: Instant = Instant.now(), seen: Boolean = false, flagged: Boolean = false,
                   attachments: List<Attachment> = emptyList(), inReplyTo: String = "", references: List<String> = emptyList(),
                   messageId: String = "<${randomHex(8)}@mailbox.example>", groupMail: Boolean = to.size + cc.size > 1): Message =
        Message(box.id, folder, box.nextUid++, subject, from, to, cc, bcc, date, text, html, messageId, inReplyTo, references,
            seen, flagged, attachments, groupMail).also { messages += it }

    // ---- seed ----

    fun load(seed: JSONObject) {
        seed.optJSONArray("tenants").objects().forEach { t ->
            tenants += Tenant(
                t.optString("id").ifBlank { nextId("t") }, t.optString("name"), t.optString("kind", "enterprise"),
                t.optString("planCode"), t.optString("subscriptionState"), t.optString("billingCycle"),
                t.optString("subscriptionEndsAt").takeIf { it.isNotBlank() }?.let(::seedTime), null, 0, 1, 500, null,
            ).apply {
                if (planCode.isBlank()) planCode = if (kind == "personal") "personal_free" else "enterprise_standard"
                if (subscriptionState.isBlank()) subscriptionState = if (planCode.endsWith("_free")) "free" else "active"
                if (billingCycle.isBlank()) billingCycle = if (planCode.endsWith("_free")) "free" else "annual"
                applyPlanQuotas(this)
                maxDomains = t.optInt("maxDomains", maxDomains)
                maxMailboxes = t.optInt("maxMailboxes", maxMailboxes)
                storageMbPerMailbox = t.optInt("storageMbPerMailbox", storageMbPerMailbox)
                if (t.has("storagePoolMb")) storagePoolMb = t.optInt("storagePoolMb")
            }
            t.optJSONArray("antispam").objects().forEach { p ->
                policies += SpamPolicy(nextId("sp"), null, tenants.last().id, p.optString("list"), p.optString("sender"), p.optString("action", "trash"))
            }
        }
        val seededUsers = seed.optJSONArray("users").objects()
        seededUsers.forEach { u ->
            val accountType = u.optString("accountType", "personal")
            val displayName = u.optString("displayName").ifBlank { u.optString("login") }
            val tenant = u.optString("tenant").takeIf { it.isNotBlank() }?.let(::tenant) ?: newTenant(displayName, accountType)
            val user = User(
                nextId("u"), u.optString("login"), u.optString("password"), displayName, u.optString("phone"),
                u.optString("email"), accountType, tenant.id, u.optString("department"), u.optString("jobTitle"),
            )
            users += user
            if (tenant.ownerId == null) tenant.ownerId = user.id
            u.optJSONObject("mfa")?.let { user.mfaEnabled = true; user.mfaMethod = it.optString("method", "sms") }
            u.optJSONObject("deletion")?.let { user.deletion = Deletion(seedTime(it.optString("requestedAt"))) }
            u.optJSONArray("social").strings().forEach { user.socialIdentities += "$it:standin" }
            val boxes = u.optJSONArray("mailboxes") ?: JSONArray()
            for (i in 0 until boxes.length()) {
                val m = boxes.optJSONObject(i) ?: JSONObject().put("email", boxes.optString(i))
                val box = addMailbox(user, m.optString("email"), m.optString("label"), m.optString("provider", "mailcow"),
                    m.optString("password").takeIf { it.isNotBlank() })
                if (m.has("permissions")) { box.permissions.clear(); box.permissions += m.optJSONArray("permissions").strings() }
                m.optJSONArray("identities").objects().forEach {
                    box.identities += Identity(it.optString("email").lowercase(), it.optString("name"), it.optString("label"))
                }
                if (m.optBoolean("primary")) { mailboxesOf(user).forEach { it.primary = false }; box.primary = true }
                m.optString("externalProvider").takeIf { it.isNotBlank() }?.let {
                    box.externalProvider = it
                    box.provider = it
                    box.externalPassword = m.optString("externalPassword")
                    box.status = m.optString("status", "active")
                }
                m.optJSONArray("antispam").objects().forEach { p ->
                    policies += SpamPolicy(nextId("sp"), box.id, null, p.optString("list"), p.optString("sender"), p.optString("action", "trash"))
                }
            }
            u.optJSONArray("contacts").objects().forEach { c ->
                contacts += Contact(nextId("c"), user.id, c.optString("displayName"), c.optString("email").lowercase(), c.optString("company"),
                    c.optString("department"), c.optString("jobTitle"), c.optString("phone"), c.optString("note"))
            }
            u.optJSONArray("domains").objects().forEach { d ->
                addDomain(user, d.optString("name"), d.optString("localPart")).apply {
                    if (d.optString("status") == "active") { dnsPublished = true; activate(this) }
                }
            }
        }
        seed.optJSONArray("tenants").objects().forEach { t ->
            t.optString("owner").takeIf { it.isNotBlank() }?.let { tenant(t.optString("id")).ownerId = userByLogin(it)?.id }
        }
        // Drive items come after all users, so that sharedWith can name any of them.
        seededUsers.forEach { u -> loadDrive(userByLogin(u.optString("login"))!!, "", u.optJSONArray("drive")) }
        seed.optJSONArray("messages").objects().forEach { m ->
            val box = mailboxes.first { it.email.equals(m.optString("mailbox"), true) }
            val to = m.optJSONArray("to").strings().map(::parseAddress)
            val cc = m.optJSONArray("cc").strings().map(::parseAddress)
            addMessage(
                box, m.optString("folder", "INBOX"), parseAddress(m.optString("from")), to, cc, emptyList(), m.optString("subject"),
                m.optString("text"), m.optString("html"), seedTime(m.optString("date")), m.optBoolean("seen"), m.optBoolean("flagged"),
                m.optJSONArray("attachments").objects().map { Attachment(it.optString("filename"), it.optString("contentType", "application/octet-stream"), seedBytes(it)) },
                groupMail = m.optBoolean("groupMail", to.size + cc.size > 1),
            )
        }
        seed.optJSONObject("externalAccounts")?.let { accounts -> accounts.keys().forEach { externalAccounts[it.lowercase()] = accounts.optString(it) } }
        seed.optJSONObject("update")?.let { u ->
            update.latestVersion = u.optString("latestVersion", update.latestVersion)
            update.latestBuild = u.optInt("latestBuild", update.latestBuild)
            update.minimumSupportedBuild = u.optInt("minimumSupportedBuild", update.minimumSupportedBuild)
            update.forceUpdate = u.optBoolean("forceUpdate", update.forceUpdate)
            u.optString("title").takeIf { it.isNotBlank() }?.let { update.title = it }
            u.optJSONArray("releaseNotes")?.let { update.releaseNotes = it.strings() }
            u.optString("sha256").takeIf { it.isNotBlank() }?.let { update.sha256 = it }
        }
    }

    private fun loadDrive(owner: User, parentId: String, items: JSONArray?) {
        items.objects().forEach { d ->
            val folder = d.optBoolean("folder") || d.has("children")
            val item = DriveItem(nextId("d"), owner.id, parentId, d.optString("name"), folder, if (folder) ByteArray(0) else seedBytes(d),
                d.optString("contentType", if (folder) "" else "application/octet-stream"), seedTime(d.optString("modifiedAt")))
            driveItems += item
            d.optJSONArray("sharedWith").strings().forEach { login -> userByLogin(login)?.let { item.sharedWith += it.id } }
            if (folder) loadDrive(owner, item.id, d.optJSONArray("children"))
        }
    }

    fun addDomain(user: User, name: String, localPart: String): Domain {
        // These records are generated on each call and are not published anywhere. The ownership
        // value is random hex, and the DKIM p= value is base64 of random hex text, not an RSA
        // public key.
        val records = mapOf(
            "ownership" to DnsRecord("TXT", "_dggmail-verify.$name", "dggmail-verify=${randomHex(12)}"),
            "mx" to DnsRecord("MX", name, "10 mx.mailbox.example"),
            "spf" to DnsRecord("TXT", name, "v=spf1 include:spf.mailbox.example ~all"),
            "dkim" to DnsRecord("TXT", "dgg._domainkey.$name", "v=DKIM1; k=rsa; p=${Base64.getEncoder().encodeToString(randomHex(48).toByteArray())}"),
            "dmarc" to DnsRecord("TXT", "_dmarc.$name", "v=DMARC1; p=quarantine; rua=mailto:dmarc@mailbox.example"),
        )
        return Domain(nextId("dom"), user.id, name, localPart, "pending", "", records).also { domains += it }
    }

    /** A verified domain becomes active and its alias address a sending identity of the user's first mailbox. */
    fun activate(domain: Domain) {
        domain.status = "active"
        domain.aliasAddress = "${domain.localPart}@${domain.name}"
        val box = mailboxesOf(user(domain.userId)).firstOrNull { !it.external } ?: return
        if (box.identities.isEmpty()) box.identities += Identity(box.email, user(domain.userId).displayName, "默认")
        box.identities += Identity(domain.aliasAddress, user(domain.userId).displayName, domain.name)
    }
}

/** "Name <a@b>", "<a@b>" or "a@b". */
fun parseAddress(raw: String): Addr {
    val match = Regex("^\\s*\"?([^\"<]*?)\"?\\s*<([^>]+)>\\s*$").find(raw)
    return if (match != null) Addr(match.groupValues[1].trim(), match.groupValues[2].trim().lowercase()) else Addr("", raw.trim().lowercase())
}

/** ISO instant, or "-<n>m|h|d" before now; blank = now. */
fun seedTime(raw: String): Instant {
    val relative = Regex("^-(\\d+)([mhd])$").find(raw.trim()) ?: return if (raw.isBlank()) Instant.now() else Instant.parse(raw)
    val amount = relative.groupValues[1].toLong()
    return Instant.now().minus(when (relative.groupValues[2]) { "m" -> Duration.ofMinutes(amount); "h" -> Duration.ofHours(amount); else -> Duration.ofDays(amount) })
}

private fun seedBytes(item: JSONObject): ByteArray =
    if (item.has("base64")) Base64.getDecoder().decode(item.optString("base64")) else item.optString("text").toByteArray()

fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }.filter { it.isNotBlank() }
