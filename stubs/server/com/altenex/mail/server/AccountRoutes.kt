/*
 * Stands in for the API server's account settings: /me, contacts and the company directory,
 * antispam lists, collected (external) mailboxes, custom domains, mailbox passwords, the second
 * factor and other devices' sign-in approvals, account deletion, and bound social accounts.
 */
package com.altenex.mail.server

import java.time.Instant
import org.json.JSONObject

private class ExternalProvider(val code: String, val name: String, val credentialLabel: String, val allowedDomains: List<String>, val helpText: String)

private val EXTERNAL_PROVIDERS = listOf(
    ExternalProvider("aliyun-enterprise", "阿里企业邮箱", "邮箱密码", emptyList(), "使用阿里企业邮箱的登录密码，需在企业邮箱后台开启 IMAP。"),
    ExternalProvider("qq", "QQ 邮箱", "授权码", listOf("qq.com", "foxmail.com"), "在 QQ 邮箱「设置 - 账户」中开启 IMAP 服务并生成授权码。"),
    ExternalProvider("netease", "网易邮箱", "客户端授权密码", listOf("163.com", "126.com", "yeah.net"), "在网易邮箱设置中开启 IMAP 并设置客户端授权密码。"),
)

internal fun ApiStandIn.accountRoutes(r: Router) {
    r.get("/v1/unified/me") { c ->
        val st = c.state
        val user = st.user(c.session().userId)
        json("tenant" to st.tenantJson(st.tenant(user.tenantId), user))
    }

    // ---- contacts ----
    r.get("/v1/unified/contacts") { c ->
        val st = c.state
        val user = st.user(c.session().userId)
        val tenant = st.tenant(user.tenantId)
        val company = if (tenant.kind != "enterprise") null else json(
            "name" to tenant.name,
            "members" to jsonArray(st.users.filter { it.tenantId == tenant.id }) { member ->
                json("displayName" to member.displayName, "department" to member.department, "jobTitle" to member.jobTitle,
                    "emails" to jsonArray(st.mailboxesOf(member).filter { !it.external }) { json("email" to it.email) })
            },
        )
        json("company" to company, "external" to jsonArray(st.contacts.filter { it.userId == user.id }.sortedBy { it.displayName }) { contact ->
            json("id" to contact.id, "displayName" to contact.displayName, "email" to contact.email, "company" to contact.company,
                "department" to contact.department, "jobTitle" to contact.jobTitle, "phone" to contact.phone, "note" to contact.note)
        })
    }
    r.post("/v1/unified/contacts") { c ->
        val session = c.session()
        val contact = Contact(c.state.nextId("c"), session.userId, "", "", "", "", "", "", "")
        c.fill(contact)
        c.state.contacts += contact
        json("contact" to json("id" to contact.id))
    }
    r.put("/v1/unified/contacts/{id}") { c -> c.fill(c.state.contact(c)); null }
    r.delete("/v1/unified/contacts/{id}") { c -> c.state.contacts.remove(c.state.contact(c)); null }

    // ---- antispam ----
    r.get("/v1/unified/antispam") { c ->
        val st = c.state
        json("mailboxes" to jsonArray(st.mailboxesOf(c.session()).filter { !it.external }) { box ->
            json("id" to box.id, "email" to box.email, "editable" to box.allows("manage"),
                "message" to if (box.allows("manage")) "" else "该邮箱没有管理权限，反垃圾策略只读。")
        })
    }
    r.get("/v1/unified/antispam/policies") { c ->
        val st = c.state
        json("mailboxes" to jsonArray(st.mailboxesOf(c.session()).filter { !it.external }) { box ->
            val entries = st.policiesFor(box)
            fun list(name: String) = jsonArray(entries.filter { it.list == name }) {
                json("id" to it.id, "sender" to it.sender, "action" to it.action, "inherited" to (it.tenantId != null))
            }
            json("id" to box.id, "policies" to json("whitelist" to list("whitelist"), "blacklist" to list("blacklist")))
        })
    }
    r.post("/v1/unified/antispam/{id}/policies") { c ->
        val box = c.editableMailbox()
        val list = c.str("list")
        if (list !in setOf("whitelist", "blacklist")) fail(400, "LIST_INVALID", "名单类型无效")
        val sender = c.str("sender").trim().lowercase()
        if (sender.isBlank()) fail(400, "SENDER_REQUIRED", "请输入发件人地址")
        val action = if (list == "blacklist") c.str("action").ifBlank { "trash" } else ""
        c.state.policies += SpamPolicy(c.state.nextId("sp"), box.id, null, list, sender, action)
        null
    }
    r.patch("/v1/unified/antispam/{id}/policies/{policyId}") { c ->
        c.ownPolicy(c.editableMailbox()).action = c.str("action").takeIf { it in setOf("trash", "delete") } ?: fail(400, "ACTION_INVALID", "处理方式无效")
        null
    }
    r.delete("/v1/unified/antispam/{id}/policies/{policyId}") { c -> c.state.policies.remove(c.ownPolicy(c.editableMailbox())); null }

    // ---- external (collected) mailboxes ----
    r.get("/v1/unified/external-mailboxes") { c ->
        val st = c.state
        json(
            "providers" to jsonArray(EXTERNAL_PROVIDERS) {
                json("code" to it.code, "name" to it.name, "credentialLabel" to it.credentialLabel,
                    "allowedDomains" to org.json.JSONArray(it.allowedDomains), "helpText" to it.helpText)
            },
            "mailboxes" to jsonArray(st.mailboxesOf(c.session()).filter { it.external }) { box ->
                json("id" to box.id, "email" to box.email, "label" to box.label, "externalProvider" to box.externalProvider, "status" to box.status)
            },
        )
    }
    r.post("/v1/unified/external-mailboxes") { c ->
        val st = c.state
        val session = c.fullSession()
        val email = c.str("email").trim().lowercase()
        val provider = c.externalProvider()
        if (provider.allowedDomains.isNotEmpty() && email.substringAfter('@') !in provider.allowedDomains) {
            fail(400, "DOMAIN_NOT_ALLOWED", "${provider.name}只支持 ${provider.allowedDomains.joinToString("、")} 邮箱")
        }
        if (st.mailboxes.any { it.email == email }) fail(409, "MAILBOX_EXISTS", "该邮箱已绑定")
        val box = st.addMailbox(st.user(session.userId), email, c.str("label").trim())
        box.externalProvider = provider.code
        box.provider = provider.code
        box.externalPassword = c.str("password")
        box.status = if (st.externalSignInWorks(box)) "active" else "auth_failed"
        json("account" to st.accountJson(box))
    }
    r.put("/v1/unified/external-mailboxes/{id}") { c ->
        val st = c.state
        val box = c.externalMailbox()
        box.label = c.str("label").trim().ifBlank { box.label }
        box.externalProvider = c.externalProvider().code
        box.provider = box.externalProvider!!
        if (c.json.has("password")) {
            box.externalPassword = c.str("password")
            box.status = if (st.externalSignInWorks(box)) "active" else "auth_failed"
        }
        json("account" to st.accountJson(box))
    }
    r.post("/v1/unified/external-mailboxes/{id}/verify") { c ->
        val box = c.externalMailbox()
        box.status = if (c.state.externalSignInWorks(box)) "active" else "auth_failed"
        if (box.status != "active") fail(422, "EXTERNAL_AUTH_FAILED", "无法登录 ${box.email}，请检查授权凭证")
        null
    }
    r.delete("/v1/unified/external-mailboxes/{id}") { c ->
        val box = c.externalMailbox()
        c.state.mailboxes.remove(box)
        c.state.messages.removeAll { it.mailboxId == box.id }
        null
    }

    // ---- custom domains ----
    r.get("/v1/unified/personal/domains") { c ->
        val st = c.state
        val user = st.user(c.fullSession().userId)
        val tenant = st.tenant(user.tenantId)
        val domains = st.domains.filter { it.userId == user.id }
        json(
            "planCode" to tenant.planCode, "maxDomains" to tenant.maxDomains,
            "canAdd" to (tenant.planCode == "personal_pro" && domains.size < tenant.maxDomains),
            "mailbox" to st.mailboxesOf(user).firstOrNull { !it.external }?.let { json("email" to it.email) },
            "domains" to jsonArray(domains, ::domainJson),
        )
    }
    r.post("/v1/unified/personal/domains") { c ->
        val st = c.state
        val user = st.user(c.fullSession().userId)
        val tenant = st.tenant(user.tenantId)
        val name = c.str("domain").trim().lowercase().trimEnd('.')
        val localPart = c.str("localPart").trim().lowercase()
        if (tenant.planCode != "personal_pro") fail(403, "PLAN_REQUIRED", "自定义域名需要个人专业版")
        if (st.domains.count { it.userId == user.id } >= tenant.maxDomains) fail(403, "DOMAIN_QUOTA", "域名数量已达上限")
        if (!Regex("^([a-z0-9-]+\\.)+[a-z]{2,}$").matches(name)) fail(400, "DOMAIN_INVALID", "域名格式不正确")
        if (!Regex("^[a-z0-9](?:[a-z0-9._-]{0,62}[a-z0-9])?$").matches(localPart)) fail(400, "LOCAL_PART_INVALID", "邮箱前缀格式不正确")
        if (st.domains.any { it.name == name }) fail(409, "DOMAIN_TAKEN", "该域名已被添加")
        json("domain" to domainJson(st.addDomain(user, name, localPart)))
    }
    r.post("/v1/unified/personal/domains/{id}/verify") { c ->
        val domain = c.ownDomain()
        if (domain.status != "active" && domain.dnsPublished) c.state.activate(domain)
        json("domain" to domainJson(domain))
    }
    r.delete("/v1/unified/personal/domains/{id}") { c ->
        val st = c.state
        val domain = c.ownDomain()
        st.domains.remove(domain)
        st.mailboxesOf(st.user(domain.userId)).forEach { box -> box.identities.removeAll { it.email == domain.aliasAddress } }
        null
    }

    // ---- mailbox password ----
    r.put("/v1/unified/mailboxes/{mailboxId}/password") { c ->
        val st = c.state
        val session = c.session()
        val box = st.mailboxesOf(session).firstOrNull { it.id == c.param("mailboxId") } ?: fail(404, "MAILBOX_NOT_FOUND", "邮箱不存在")
        if (box.provider != "mailcow" || !box.allows("manage")) fail(403, "FORBIDDEN", "没有修改该邮箱密码的权限")
        if (session.accessScope != "full" && c.str("currentPassword") != box.password) fail(403, "PASSWORD_WRONG", "当前密码错误")
        if (c.str("newPassword").length < 8) fail(422, "PASSWORD_WEAK", "新密码至少 8 位")
        box.password = c.str("newPassword")
        // Sessions that signed in with the old mailbox password end.
        st.sessions.removeAll { it.mailboxId == box.id }
        null
    }

    // ---- second factor and other devices' sign-ins ----
    r.get("/v1/unified/account/mfa") { c ->
        val user = c.state.user(c.session().userId)
        json(
            "enabled" to user.mfaEnabled, "method" to user.mfaMethod, "canUseSms" to user.phone.isNotBlank(), "canUseEmail" to user.email.isNotBlank(),
            "maskedPhone" to user.maskedDestination("sms"), "maskedRecoveryEmail" to if (user.email.isBlank()) "" else user.maskedDestination("email"),
        )
    }
    r.post("/v1/unified/account/mfa/enable-code") { c ->
        val user = c.state.user(c.fullSession().userId)
        val method = c.str("method")
        if (method !in setOf("sms", "email")) fail(400, "METHOD_INVALID", "不支持的验证方式")
        c.state.sendCode(c, method, user.destination(method), "mfa_setup")
    }
    r.put("/v1/unified/account/mfa") { c ->
        val user = c.state.user(c.fullSession().userId)
        val enabled = c.json.optBoolean("enabled")
        val method = if (enabled) c.str("method") else user.mfaMethod
        if (method in setOf("sms", "email") && (enabled || user.mfaEnabled)) c.state.checkCode(user.destination(method), "mfa_setup", c.str("code"))
        else if (enabled && method != "device") fail(400, "METHOD_INVALID", "不支持的验证方式")
        user.mfaEnabled = enabled
        user.mfaMethod = if (enabled) method else ""
        if (enabled) json("message" to "二次验证已开启（${mapOf("sms" to "短信", "email" to "邮箱", "device" to "设备批准")[method]}）") else null
    }
    r.get("/v1/unified/device-login-approvals") { c ->
        val session = c.session()
        json("approvals" to jsonArray(c.state.pendingApprovals(session.userId).sortedByDescending { it.createdAt }) {
            json("challenge" to it.id, "deviceName" to it.deviceName, "clientIp" to it.clientIp, "createdAt" to iso(it.createdAt))
        })
    }
    r.post("/v1/unified/device-login-approvals/decision") { c ->
        val session = c.session()
        val challenge = c.state.pendingApprovals(session.userId).firstOrNull { it.id == c.str("challenge") }
            ?: fail(404, "CHALLENGE_EXPIRED", "该登录请求已失效")
        challenge.status = if (c.json.optBoolean("allow")) "approved" else "denied"
        null
    }

    // ---- account deletion (personal accounts) ----
    r.get("/v1/unified/account/deletion") { c ->
        val user = c.state.user(c.session().userId)
        json("canUseSms" to user.phone.isNotBlank(), "canUseEmail" to user.email.isNotBlank(),
            "deletion" to user.deletion?.let { json("requestedAt" to iso(it.requestedAt), "deletesAt" to iso(it.deletesAt)) })
    }
    r.post("/v1/unified/account/deletion/code") { c ->
        val user = c.personalUser()
        c.state.sendCode(c, c.str("channel"), user.destination(c.str("channel")), "account_deletion")
    }
    r.post("/v1/unified/account/deletion") { c ->
        val user = c.personalUser()
        if (c.str("confirmation") != "注销账号") fail(400, "CONFIRMATION_REQUIRED", "请输入“注销账号”确认")
        c.state.checkCode(user.destination(c.str("channel")), "account_deletion", c.str("code"))
        val deletion = Deletion(Instant.now())
        user.deletion = deletion
        json("message" to "注销申请已提交，账号将于 ${iso(deletion.deletesAt).take(10)} 永久删除")
    }
    r.delete("/v1/unified/account/deletion") { c ->
        val user = c.personalUser()
        if (user.deletion == null) fail(409, "NO_DELETION", "当前没有待处理的注销申请")
        c.state.checkCode(user.destination(c.str("channel")), "account_deletion", c.str("code"))
        user.deletion = null
        null
    }

    // ---- social accounts ----
    r.get("/v1/unified/account/social") { c ->
        val user = c.state.user(c.session().userId)
        json("providers" to jsonArray(SOCIAL_PROVIDERS.entries) { (code, name) ->
            json("code" to code, "name" to name, "enabled" to true, "bound" to ("$code:standin" in user.socialIdentities))
        })
    }
    r.post("/v1/unified/account/social/bind") { c ->
        val st = c.state
        val user = st.user(c.fullSession().userId)
        val identity = st.socialIdentity(c.str("provider"), c.str("code"))
        if (st.users.any { it !== user && identity in it.socialIdentities }) fail(409, "SOCIAL_BOUND", "该${SOCIAL_PROVIDERS[c.str("provider")]}账号已绑定其他账号")
        user.socialIdentities += identity
        null
    }
    r.delete("/v1/unified/account/social/{provider}") { c ->
        c.state.user(c.fullSession().userId).socialIdentities.remove("${c.param("provider")}:standin")
        null
    }
}

fun State.tenantJson(tenant: Tenant, user: User): JSONObject = json(
    "id" to tenant.id, "name" to tenant.name, "kind" to tenant.kind, "planCode" to tenant.planCode,
    "subscriptionState" to tenant.subscriptionState, "billingCycle" to tenant.billingCycle,
    "subscriptionEndsAt" to tenant.subscriptionEndsAt?.let(::iso), "owner" to (tenant.ownerId == user.id),
    "quotas" to json("maxDomains" to tenant.maxDomains, "maxMailboxes" to tenant.maxMailboxes,
        "storageMbPerMailbox" to tenant.storageMbPerMailbox, "storagePoolMb" to tenant.storagePoolMb),
)

/** A session that may manage the account (not one limited to a single mailbox). */
private fun Call.fullSession(): Session =
    session().also { if (it.accessScope != "full") fail(403, "SCOPE_LIMITED", "独立邮箱登录不能管理统一账号设置") }

private fun Call.personalUser(): User = state.user(fullSession().userId)
    .also { if (it.accountType != "personal") fail(403, "NOT_PERSONAL", "企业账号请联系管理员注销") }

private fun Call.fill(contact: Contact) {
    contact.displayName = str("displayName").trim()
    contact.email = str("email").trim().lowercase()
    if (contact.displayName.isBlank() || !contact.email.contains('@')) fail(400, "CONTACT_INVALID", "请填写姓名和正确的邮箱")
    contact.company = str("company"); contact.department = str("department"); contact.jobTitle = str("jobTitle")
    contact.phone = str("phone"); contact.note = str("note")
}

private fun State.contact(c: Call): Contact =
    contacts.firstOrNull { it.id == c.param("id") && it.userId == c.session().userId } ?: fail(404, "CONTACT_NOT_FOUND", "联系人不存在")

fun State.policiesFor(box: Mailbox): List<SpamPolicy> =
    policies.filter { it.mailboxId == box.id || it.tenantId == user(box.userId).tenantId }

private fun Call.editableMailbox(): Mailbox =
    (state.mailboxesOf(session()).firstOrNull { it.id == param("id") && !it.external } ?: fail(404, "MAILBOX_NOT_FOUND", "邮箱不存在"))
        .also { if (!it.allows("manage")) fail(403, "FORBIDDEN", "该邮箱没有管理权限") }

private fun Call.ownPolicy(box: Mailbox): SpamPolicy =
    state.policies.firstOrNull { it.id == param("policyId") && it.mailboxId == box.id }
        ?: fail(404, "POLICY_NOT_FOUND", "策略不存在或为企业统一策略")

private fun Call.externalProvider(): ExternalProvider =
    EXTERNAL_PROVIDERS.firstOrNull { it.code == str("externalProvider") } ?: fail(400, "PROVIDER_INVALID", "不支持的邮箱服务商")

private fun Call.externalMailbox(): Mailbox =
    state.mailboxesOf(fullSession()).firstOrNull { it.id == param("id") && it.external } ?: fail(404, "MAILBOX_NOT_FOUND", "代收邮箱不存在")

/** Whether the outside provider accepts the stored credential (State.externalAccounts is that provider). */
private fun State.externalSignInWorks(box: Mailbox): Boolean =
    externalAccounts[box.email]?.let { it == box.externalPassword } == true

private fun Call.ownDomain(): Domain =
    state.domains.firstOrNull { it.id == param("id") && it.userId == fullSession().userId } ?: fail(404, "DOMAIN_NOT_FOUND", "域名不存在")

private fun domainJson(domain: Domain): JSONObject = json(
    "id" to domain.id, "name" to domain.name, "aliasAddress" to domain.aliasAddress, "status" to domain.status,
    "dnsRecords" to JSONObject().apply { domain.records.forEach { (key, r) -> put(key, json("type" to r.type, "host" to r.host, "value" to r.value)) } },
)

private fun State.pendingApprovals(userId: String): List<LoginChallenge> =
    challenges.values.filter { it.kind == "mfa" && it.method == "device" && it.status == "pending" && it.userId == userId }
