/*
 * Stands in for the API server's sign-in side: slide captcha, verification codes (a console
 * outbox instead of SMS and e-mail), registration, password reset, unified / mailbox / social
 * sign-in, the second factor, the deletion hold at sign-in, social binding and QR approval.
 */
package com.altenex.mail.server

import java.time.Duration
import java.time.Instant
import kotlin.math.abs
import org.json.JSONObject

const val PERSONAL_DOMAIN = "mailbox.example"
private const val CAPTCHA_TOLERANCE = 8.0
val SOCIAL_PROVIDERS = linkedMapOf("wechat" to "微信", "douyin" to "抖音", "alipay" to "支付宝")
private val PHONE = Regex("^1[3-9]\\d{9}$")
private val LOCAL_PART = Regex("^[a-z0-9](?:[a-z0-9._-]{0,62}[a-z0-9])?$")

internal fun ApiStandIn.authRoutes(r: Router) {
    r.post("/v1/public/captcha/challenge") { c ->
        val captcha = Captcha(randomHex(12), 300, randomInt(70, 260))
        c.state.captchas[captcha.id] = captcha
        json("captchaId" to captcha.id, "trackWidth" to captcha.trackWidth, "targetX" to captcha.targetX)
    }
    r.post("/v1/public/captcha/verify") { c ->
        // One try per challenge: the app loads a fresh one after a failure.
        val captcha = c.state.captchas.remove(c.str("captchaId")) ?: fail(400, "CAPTCHA_EXPIRED", "验证已过期，请重试")
        if (abs(c.json.optDouble("offsetX", -1e9) - captcha.targetX) > CAPTCHA_TOLERANCE) fail(400, "CAPTCHA_FAILED", "滑块未对准缺口，请重试")
        json("captchaTicket" to randomHex(16).also { c.state.captchaTickets += it })
    }

    r.get("/v1/public/personal/mailbox-availability") { c ->
        val local = c.query["localPart"].orEmpty().trim().lowercase()
        json("available" to c.state.localPartFree(local), "mailbox" to "$local@$PERSONAL_DOMAIN")
    }
    r.post("/v1/public/personal/registration/code") { c ->
        val phone = c.str("phone").trim()
        if (!PHONE.matches(phone)) fail(400, "PHONE_INVALID", "请输入正确的手机号")
        if (c.state.users.any { it.phone == phone }) fail(409, "PHONE_TAKEN", "该手机号已注册，请直接登录")
        c.state.sendCode(c, "sms", phone, "registration")
    }
    r.post("/v1/public/personal/registration") { c ->
        val st = c.state
        val phone = c.str("phone").trim()
        val local = c.str("mailboxLocalPart").trim().lowercase()
        val password = c.str("password")
        if (!c.json.optBoolean("acceptedTerms")) fail(400, "TERMS_REQUIRED", "请先阅读并同意用户协议和隐私政策")
        if (!st.localPartFree(local)) fail(409, "MAILBOX_TAKEN", "该邮箱地址不可用，请更换")
        if (password.length < 8) fail(422, "PASSWORD_WEAK", "密码至少 8 位")
        if (st.users.any { it.phone == phone }) fail(409, "PHONE_TAKEN", "该手机号已注册，请直接登录")
        st.checkCode(phone, "registration", c.str("code"))
        val displayName = c.str("displayName").trim().ifBlank { local }
        val tenant = st.newTenant(displayName, "personal")
        val user = User(st.nextId("u"), local, password, displayName, phone, "", "personal", tenant.id)
        st.users += user
        tenant.ownerId = user.id
        val box = st.addMailbox(user, "$local@$PERSONAL_DOMAIN", "个人邮箱", password = password)
        st.sessionJson(st.newSession(user, null, "unified", c.str("deviceName"))).put("mailbox", box.email)
    }

    r.post("/v1/unified/auth/code/send") { c ->
        val channel = c.str("channel")
        val identifier = c.str("identifier").trim().lowercase()
        if (c.str("purpose") !in setOf("password_reset", "social_bind")) fail(400, "PURPOSE_INVALID", "不支持的验证码用途")
        c.state.userByChannel(channel, identifier)
        c.state.sendCode(c, channel, identifier, c.str("purpose"))
    }
    r.post("/v1/unified/auth/password/reset") { c ->
        val identifier = c.str("identifier").trim().lowercase()
        val user = c.state.userByChannel(c.str("channel"), identifier)
        if (c.str("newPassword").length < 8) fail(422, "PASSWORD_WEAK", "新密码至少 8 位")
        c.state.checkCode(identifier, "password_reset", c.str("code"))
        user.password = c.str("newPassword")
        // The old sign-ins on other devices end with the reset.
        c.state.sessions.removeAll { it.userId == user.id }
        null
    }

    r.post("/v1/unified/auth/login") { c ->
        val st = c.state
        val login = c.str("login").trim()
        val password = c.str("password")
        st.userByLogin(login)?.takeIf { it.password == password }?.let { return@post st.signIn(c, it, "unified") }
        // A mailbox address with that mailbox's own password gives a session limited to it.
        val box = st.mailboxes.firstOrNull { it.email.equals(login, true) && it.password != null && it.password == password }
            ?: fail(400, "INVALID_CREDENTIALS", "账号或密码错误")
        st.sessionJson(st.newSession(st.user(box.userId), box, "mailbox", c.str("deviceName")))
    }

    r.get("/v1/unified/auth/mfa/status") { c ->
        val st = c.state
        val challenge = st.challenge(c.query["challenge"].orEmpty(), "mfa")
        if (challenge.status != "approved") return@get json("status" to challenge.status)
        val session = challenge.session ?: st.newSession(st.user(challenge.userId), null, challenge.loginMethod, challenge.deviceName)
            .also { challenge.session = it }
        st.sessionJson(session).put("status", "approved")
    }
    r.post("/v1/unified/auth/mfa/code") { c ->
        val st = c.state
        val challenge = st.challenge(c.str("challenge"), "mfa")
        if (challenge.method == "device") fail(400, "METHOD_INVALID", "请在已登录的设备上确认")
        val user = st.user(challenge.userId)
        st.sendCode(c, if (challenge.method == "email") "email" else "sms", user.destination(challenge.method), "mfa_login")
    }
    r.post("/v1/unified/auth/mfa/verify") { c ->
        val st = c.state
        val challenge = st.challenge(c.str("challenge"), "mfa")
        val user = st.user(challenge.userId)
        st.checkCode(user.destination(challenge.method), "mfa_login", c.str("code"))
        st.challenges.remove(challenge.id)
        st.sessionJson(st.newSession(user, null, challenge.loginMethod, challenge.deviceName))
    }

    r.post("/v1/unified/auth/deletion/resume") { c ->
        val st = c.state
        val challenge = st.challenge(c.str("challenge"), "deletion")
        st.challenges.remove(challenge.id)
        when (c.str("action")) {
            "revoke" -> {
                val user = st.user(challenge.userId)
                user.deletion = null
                st.sessionJson(st.newSession(user, null, challenge.loginMethod, challenge.deviceName))
            }
            "leave" -> JSONObject()
            else -> fail(400, "ACTION_INVALID", "不支持的操作")
        }
    }

    r.post("/v1/unified/auth/social/alipay/authorization") { c ->
        val target = c.str("targetId")
        if (target.isBlank()) fail(400, "TARGET_REQUIRED", "缺少授权标识")
        val params = "apiname=com.alipay.account.auth&app_id=2021000000000000&app_name=mc&auth_type=AUTHACCOUNT" +
            "&biz_type=openservice&method=alipay.open.auth.sdk.code.get&pid=2088000000000000&product_id=APP_FAST_LOGIN" +
            "&scope=kuaijie&sign_type=RSA2&target_id=$target"
        // The sign here is an unkeyed SHA-256 hex digest of the parameter string. With
        // sign_type=RSA2, Alipay expects an RSA-SHA256 signature made with the merchant's private
        // key and Base64-encoded.
        json("authInfo" to "$params&sign=${sha256Hex(params)}")
    }
    r.post("/v1/unified/auth/social/login") { c ->
        val st = c.state
        val identity = st.socialIdentity(c.str("provider"), c.str("code"))
        st.users.firstOrNull { identity in it.socialIdentities }?.let { return@post st.signIn(c, it, "social") }
        json("bindingTicket" to randomHex(16).also { st.bindingTickets[it] = identity })
    }
    r.post("/v1/unified/auth/social/bind/password") { c ->
        val st = c.state
        val identity = st.bindingIdentity(c.str("bindingTicket"))
        val login = c.str("login").trim()
        val user = (st.userByLogin(login) ?: st.mailboxFor(login)?.let { st.user(it.userId) })
            ?.takeIf { it.password == c.str("password") } ?: fail(400, "INVALID_CREDENTIALS", "账号或密码错误")
        st.bind(c, user, identity)
    }
    r.post("/v1/unified/auth/social/bind/code") { c ->
        val st = c.state
        val identity = st.bindingIdentity(c.str("bindingTicket"))
        val identifier = c.str("identifier").trim().lowercase()
        val user = st.userByChannel(c.str("channel"), identifier)
        st.checkCode(identifier, "social_bind", c.str("code"))
        st.bind(c, user, identity)
    }

    r.post("/v1/unified/auth/qr/inspect") { c ->
        val request = c.state.qrRequest(c)
        json("deviceName" to request.deviceName)
    }
    r.post("/v1/unified/auth/qr/approve") { c ->
        val st = c.state
        val session = c.session()
        val request = st.qrRequest(c)
        request.status = "approved"
        request.approvedBy = session.userId
        request.sessionToken = st.newSession(st.user(session.userId), session.mailboxId?.let(st::mailbox), "qr", request.deviceName).token
        null
    }
}

private fun State.localPartFree(local: String) =
    LOCAL_PART.matches(local) && mailboxFor("$local@$PERSONAL_DOMAIN") == null && userByLogin(local) == null

/** Takes the one-time captcha ticket, "sends" a random code to the outbox and prints it. */
fun State.sendCode(c: Call, channel: String, identifier: String, purpose: String): JSONObject {
    if (!captchaTickets.remove(c.str("captchaTicket"))) fail(400, "CAPTCHA_REQUIRED", "请先完成滑动验证")
    if (identifier.isBlank()) fail(400, "DESTINATION_MISSING", if (channel == "email") "请先绑定邮箱" else "请先绑定手机号")
    val code = randomDigits(6)
    outbox += SentCode(channel, identifier, purpose, code, Instant.now())
    println("[stand-in outbox] $channel $identifier $purpose $code")
    return json("retryAfter" to 60)
}

/** Accepts the latest unused code sent to identifier for purpose within 10 minutes, once. */
fun State.checkCode(identifier: String, purpose: String, code: String) {
    val sent = outbox.lastOrNull {
        it.identifier.equals(identifier, true) && it.purpose == purpose && !it.used && it.sentAt.isAfter(Instant.now().minus(Duration.ofMinutes(10)))
    }
    if (sent == null || sent.code != code.trim()) fail(422, "CODE_INVALID", "验证码错误或已过期")
    sent.used = true
}

fun User.destination(channel: String) = if (channel == "email") email else phone

fun User.maskedDestination(channel: String): String = when (channel) {
    "email" -> email.substringBefore('@').take(1) + "***@" + email.substringAfter('@')
    "device" -> "已登录的设备"
    else -> if (phone.length >= 7) phone.take(3) + "****" + phone.takeLast(4) else phone
}

private fun State.userByChannel(channel: String, identifier: String): User =
    users.firstOrNull { identifier.isNotBlank() && if (channel == "email") it.email.equals(identifier, true) else it.phone == identifier }
        ?: fail(404, "ACCOUNT_NOT_FOUND", if (channel == "email") "该邮箱未绑定任何账号" else "该手机号未注册")

/** The answer to a good sign-in: held by a pending deletion, a second factor, or a session. */
private fun State.signIn(c: Call, user: User, loginMethod: String): JSONObject {
    fun challenge(kind: String, method: String) =
        LoginChallenge(randomHex(16), kind, user.id, method, loginMethod, c.str("deviceName"), c.clientIp, Instant.now()).also { challenges[it.id] = it }
    user.deletion?.let { deletion ->
        return json("deletion" to json(
            "challenge" to challenge("deletion", "").id, "requestedAt" to iso(deletion.requestedAt), "deletesAt" to iso(deletion.deletesAt),
            "message" to "该账号正在注销冷静期，将于 ${iso(deletion.deletesAt).take(10)} 永久删除。撤销注销后可继续使用。",
        ))
    }
    if (user.mfaEnabled) {
        val challenge = challenge("mfa", user.mfaMethod)
        return json("mfa" to json("challenge" to challenge.id, "method" to challenge.method, "maskedDestination" to user.maskedDestination(challenge.method)))
    }
    return sessionJson(newSession(user, null, loginMethod, c.str("deviceName")))
}

private fun State.challenge(id: String, kind: String): LoginChallenge =
    challenges[id]?.takeIf { it.kind == kind } ?: fail(404, "CHALLENGE_EXPIRED", "验证已过期，请重新登录")

/** Maps an unused stand-in authorization code "<provider>-standin-<32 hex>" to that provider's one identity. */
fun State.socialIdentity(provider: String, code: String): String {
    if (provider !in SOCIAL_PROVIDERS || !Regex("^$provider-standin-[0-9a-f]{32}$").matches(code) || !usedSocialCodes.add(code)) {
        fail(400, "SOCIAL_CODE_INVALID", "授权已失效，请重新授权")
    }
    return "$provider:standin"
}

private fun State.bindingIdentity(ticket: String): String =
    bindingTickets[ticket] ?: fail(400, "BINDING_EXPIRED", "绑定已过期，请重新发起第三方登录")

private fun State.bind(c: Call, user: User, identity: String): JSONObject {
    if (users.any { identity in it.socialIdentities }) fail(409, "SOCIAL_BOUND", "该第三方账号已绑定其他账号")
    bindingTickets.values.removeAll { it == identity }
    user.socialIdentities += identity
    return signIn(c, user, "social")
}

private fun State.qrRequest(c: Call): QrRequest =
    qrRequests.firstOrNull { it.requestId == c.str("requestId") && it.approvalToken == c.str("approvalToken") && it.status == "pending" }
        ?: fail(404, "QR_EXPIRED", "二维码已失效，请刷新网页后重新扫码")

/** A web sign-in waiting to be approved by scanning [QrRequest.uri]. */
fun State.newQrRequest(deviceName: String): QrRequest = QrRequest(randomHex(8), randomHex(16), deviceName).also { qrRequests += it }

fun sha256Hex(text: String): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
