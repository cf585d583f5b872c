/*
 * Stands in for the app's API server (BuildConfig.API_BASE_URL, ".../mobile-api") and its update site
 * (BuildConfig.UPDATE_MANIFEST_URL and the package it names), which cannot be had here: a small
 * working server on 127.0.0.1, started by the host harness in the test JVM. This file is the
 * plumbing: the HTTP and HTTPS listeners, the TLS key (standin.p12), a tiny router, and the
 * JSON / error / multipart helpers. The calls themselves live in the *Routes.kt files.
 */
package com.altenex.mail.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiStandIn {
    private val lock = Any()
    private var current = State()
    private val router = Router()
    private lateinit var http: HttpServer
    private lateinit var https: HttpsServer
    private lateinit var executor: ExecutorService

    /** The state that requests work on. Read or change it inside [withState] (requests run on other threads). */
    val state: State get() = synchronized(lock) { current }

    val sslContext: SSLContext
    val trustManager: X509TrustManager
    private val serverContext: SSLContext

    init {
        val keys = KeyStore.getInstance("PKCS12").apply {
            ApiStandIn::class.java.getResourceAsStream("/standin.p12")!!.use { load(it, PASSWORD) }
        }
        serverContext = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers, null, null)
        }
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("standin", keys.getCertificate("standin"))
        }
        trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()
        sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
        authRoutes(router)
        accountRoutes(router)
        mailRoutes(router)
        driveRoutes(router)
        billingRoutes(router)
        updateRoutes(router)
    }

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}$PREFIX"
    val httpsOrigin: String get() = "https://127.0.0.1:${https.address.port}"
    val updateManifestUrl: String get() = "$httpsOrigin/app-update.json"

    fun start(): ApiStandIn {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "api-stand-in").apply { isDaemon = true } }
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/", ::handle); setExecutor(executor); start() }
        https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(serverContext)
            createContext("/", ::handle); setExecutor(executor); start()
        }
        println("[stand-in] API $baseUrl, update manifest $updateManifestUrl")
        return this
    }

    fun stop() {
        http.stop(0)
        https.stop(0)
        executor.shutdownNow()
    }

    /** Replaces the whole state: empty for null, else built from the seed (format: State.kt). */
    fun reset(seed: JSONObject?) {
        val fresh = State().also { if (seed != null) it.load(seed) }
        synchronized(lock) { current = fresh }
    }

    /** Runs [block] on the state under the lock that requests hold. */
    fun <T> withState(block: (State) -> T): T = synchronized(lock) { block(current) }

    /** The codes "sent" so far, oldest first. */
    fun outbox(): List<SentCode> = withState { it.outbox.toList() }

    /** The latest code sent to a phone number or e-mail address. */
    fun lastCode(identifier: String): String? =
        withState { st -> st.outbox.lastOrNull { it.identifier.equals(identifier.trim(), true) }?.code }

    /** The captcha challenge handed out last (tests drag the slider to its targetX). */
    fun lastCaptcha(): Captcha? = withState { it.captchas.values.lastOrNull() }

    /** A login-like response for a session of that user, as a device signed in earlier holds (no password, MFA or deletion check). */
    fun sessionFor(login: String): JSONObject = withState { it.sessionFor(login) }

    /** Marks a pending order paid and applies it to its tenant (the payment providers' part). */
    fun markOrderPaid(orderId: String) = withState { it.markOrderPaid(orderId) }

    /** Changes what the update manifest announces (e.g. forceUpdate, a wrong sha256). */
    fun update(change: (UpdateRelease) -> Unit) = withState { change(it.update) }

    /** A web sign-in waiting for approval; answers the URI its QR code carries. */
    fun newQrLogin(deviceName: String): String = withState { it.newQrRequest(deviceName).uri }

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes()
            val rawPath = exchange.requestURI.rawPath
            val path = if (rawPath.startsWith(PREFIX)) rawPath.removePrefix(PREFIX) else rawPath
            val match = router.find(exchange.requestMethod, path)
            val result = try {
                if (match == null) throw ApiError(404, "NOT_FOUND", "Route ${exchange.requestMethod} $path not found")
                val (handler, params) = match
                synchronized(lock) { handler(Call(this, exchange, current, params, body)) }
            } catch (e: ApiError) {
                e
            } catch (e: JSONException) {
                ApiError(400, "BAD_REQUEST", "请求格式错误：${e.message}")
            }
            when (result) {
                is ApiError -> {
                    val error = JSONObject().put("code", result.code).put("message", result.message)
                    if (result.retryAfter > 0) error.put("retryAfter", result.retryAfter)
                    reply(exchange, result.status, JSONObject().put("error", error).toString().toByteArray(), JSON)
                }
                is JSONObject -> reply(exchange, 200, result.toString().toByteArray(), JSON)
                is Bytes -> {
                    result.filename?.let { exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"$it\"") }
                    reply(exchange, 200, result.data, result.contentType)
                }
                else -> exchange.sendResponseHeaders(204, -1)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { reply(exchange, 500, """{"error":{"code":"INTERNAL","message":"服务器错误"}}""".toByteArray(), JSON) }
        } finally {
            exchange.close()
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, data: ByteArray, contentType: String) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) exchange.responseBody.use { it.write(data) }
    }

    companion object {
        const val PREFIX = "/mobile-api"
        private const val JSON = "application/json; charset=utf-8"
        private val PASSWORD = "standin".toCharArray()
    }
}

/** A failed call: answered as {"error":{"code","message","retryAfter"}} with this status. */
class ApiError(val status: Int, val code: String, override val message: String, val retryAfter: Int = 0) : RuntimeException(message)

fun fail(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)

/** A byte answer (attachments, drive files, the update package). */
class Bytes(val data: ByteArray, val contentType: String, val filename: String? = null)

class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** One request as the handlers see it; answer a JSONObject, a [Bytes], or null for 204. */
class Call(val standIn: ApiStandIn, val exchange: HttpExchange, val state: State, private val params: Map<String, String>, val body: ByteArray) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { pair -> pair.substringBefore('=').decoded() to pair.substringAfter('=', "").decoded() }
    val json: JSONObject by lazy { if (isMultipart || body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8)) }
    val isMultipart: Boolean get() = exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("multipart/form-data")
    val parts: List<Part> by lazy { parseMultipart() }
    val clientIp: String get() = exchange.remoteAddress.address.hostAddress

    fun param(name: String): String = params.getValue(name)
    fun str(name: String): String = if (json.isNull(name)) "" else json.optString(name)

    /** A text field of a multipart body, or else of the JSON body. */
    fun field(name: String): String = if (isMultipart) parts.firstOrNull { it.name == name && it.filename == null }?.text.orEmpty() else str(name)

    /** A string list: a JSON array in a JSON body, a JSON-encoded array in a multipart text part. */
    fun list(name: String): List<String> {
        val array = if (isMultipart) field(name).takeIf { it.isNotBlank() }?.let(::JSONArray) else json.optJSONArray(name)
        return (0 until (array?.length() ?: 0)).map { array!!.optString(it) }.filter { it.isNotBlank() }
    }

    private val bearer: String?
        get() = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

    /** The session of the bearer token (S); 401 when missing, unknown or expired. */
    fun session(): Session = bearer?.let { token -> state.sessions.firstOrNull { it.token == token } }
        ?.takeIf { it.expiresAt.isAfter(Instant.now()) } ?: unauthorized()

    /** The mailbox whose own token is the bearer (A); 401 when missing or unknown. */
    fun mailbox(): Mailbox = bearer?.let { token -> state.mailboxes.firstOrNull { it.token == token } } ?: unauthorized()

    private fun unauthorized(): Nothing = throw ApiError(401, "UNAUTHORIZED", "登录已失效，请重新登录")

    private fun parseMultipart(): List<Part> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return emptyList()
        // Latin-1 maps each byte to one char, so string offsets are byte offsets.
        val text = String(body, Charsets.ISO_8859_1)
        val delimiter = "--$boundary"
        val parts = mutableListOf<Part>()
        var at = text.indexOf(delimiter)
        while (at >= 0 && !text.startsWith("--", at + delimiter.length)) {
            val start = at + delimiter.length + 2
            val next = text.indexOf("\r\n$delimiter", start).takeIf { it >= 0 } ?: break
            val headerEnd = text.indexOf("\r\n\r\n", start)
            val headers = String(body, start, headerEnd - start, Charsets.UTF_8).split("\r\n")
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
            fun attribute(key: String) = Regex("""\b$key="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            parts += Part(
                attribute("name").orEmpty(), attribute("filename"),
                headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim(),
                body.copyOfRange(headerEnd + 4, next),
            )
            at = next + 2
        }
        return parts
    }
}

class Router {
    private class Route(val method: String, val segments: List<String>, val handler: (Call) -> Any?)
    private val routes = mutableListOf<Route>()

    fun get(pattern: String, handler: (Call) -> Any?) = add("GET", pattern, handler)
    fun post(pattern: String, handler: (Call) -> Any?) = add("POST", pattern, handler)
    fun put(pattern: String, handler: (Call) -> Any?) = add("PUT", pattern, handler)
    fun patch(pattern: String, handler: (Call) -> Any?) = add("PATCH", pattern, handler)
    fun delete(pattern: String, handler: (Call) -> Any?) = add("DELETE", pattern, handler)

    private fun add(method: String, pattern: String, handler: (Call) -> Any?) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    /** The handler and the {named} path segments, decoded; literal segments win over {names}. */
    fun find(method: String, path: String): Pair<(Call) -> Any?, Map<String, String>>? {
        val segments = path.trim('/').split('/')
        return routes.filter { it.method == method && it.segments.size == segments.size }
            .sortedBy { route -> route.segments.count { it.startsWith("{") } }
            .firstNotNullOfOrNull { route ->
                val params = mutableMapOf<String, String>()
                val fits = route.segments.zip(segments).all { (want, have) ->
                    if (want.startsWith("{")) true.also { params[want.trim('{', '}')] = have.decoded() } else want == have
                }
                if (fits) route.handler to params else null
            }
    }
}

private fun String.decoded(): String = URLDecoder.decode(this, Charsets.UTF_8)

private val random = SecureRandom()

fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

fun randomDigits(count: Int): String = (1..count).joinToString("") { random.nextInt(10).toString() }

fun randomInt(from: Int, until: Int): Int = from + random.nextInt(until - from)

/** UTC with Z and whole seconds, which the app's parseDate and Instant.parse both read. */
fun iso(instant: Instant): String = DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS))

fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (k, v) -> if (v != null) put(k, v) } }

fun <T> jsonArray(items: Iterable<T>, map: (T) -> Any?): JSONArray = JSONArray().apply { items.forEach { put(map(it)) } }
