/*
 * Runs JSON requests, multipart uploads and file downloads against the configured API base URL on
 * a cached thread pool, and posts each Result back to the main looper. Every call builds its
 * connection through connection(), which sets the method, timeouts, Accept header and an optional
 * bearer token. Any status outside 200..299 goes through decodeFailure(), which reads the error
 * body, disconnects and returns an ApiFailure. On a 401 it also posts onUnauthorized, and because
 * that post happens first on the same handler, it runs before the failed completion.
 */
package com.altenex.mail

import android.os.Handler
import android.os.Looper
import java.io.BufferedOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(private val onUnauthorized: () -> Unit) {
    private val executor = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null,
        completion: (Result<JSONObject>) -> Unit
    ) {
        // runCatching turns every exception, including ApiFailure and JSON parse errors, into a
        // failed Result, so completion runs exactly once, on the main thread.
        executor.execute {
            runCatching { perform(path, method, body, token) }
                .also { result -> main.post { completion(result) } }
        }
    }

    fun upload(
        path: String,
        fields: Map<String, String>,
        files: List<UploadPart>,
        token: String,
        completion: (Result<JSONObject>) -> Unit
    ) {
        executor.execute {
            runCatching { performUpload(path, fields, files, token) }
                .also { result -> main.post { completion(result) } }
        }
    }

    /**
     * Streams the body straight into destination instead of into memory, and on success yields
     * that same File.
     */
    fun download(path: String, token: String, destination: File, completion: (Result<File>) -> Unit) {
        executor.execute {
            runCatching {
                val connection = connection(path, "GET", token)
                val status = connection.responseCode
                // The status check comes before the try, so a rejected request never opens
                // destination and decodeFailure does its own disconnect.
                if (status !in 200..299) throw decodeFailure(connection, status)
                try {
                    connection.inputStream.buffered().use { source ->
                        destination.outputStream().use { target -> source.copyTo(target) }
                    }
                } catch (error: Exception) {
                    // A copy that fails partway leaves no partly written destination file behind.
                    destination.delete()
                    throw error
                } finally {
                    connection.disconnect()
                }
                destination
            }.also { result -> main.post { completion(result) } }
        }
    }

    private fun perform(path: String, method: String, body: JSONObject?, token: String?): JSONObject {
        val connection = connection(path, method, token)
        if (body != null) {
            val data = body.toString().toByteArray(StandardCharsets.UTF_8)
            // The headers and doOutput must be set before outputStream is opened, because opening
            // it starts sending the request.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.doOutput = true
            connection.outputStream.use { it.write(data) }
        }
        val status = connection.responseCode
        if (status !in 200..299) throw decodeFailure(connection, status)
        // A 204 carries no body, so an empty JSONObject is returned without reading the stream.
        if (status == 204) {
            connection.disconnect()
            return JSONObject()
        }
        // A missing or unreadable stream gives an empty string and so an empty object, but
        // non-blank text that is not JSON still throws and fails the Result.
        val text = runCatching { connection.inputStream }.getOrNull()
            ?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
        connection.disconnect()
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun performUpload(path: String, fields: Map<String, String>, files: List<UploadPart>, token: String): JSONObject {
        // A random UUID makes it unlikely that the boundary appears inside field values or file
        // bytes.
        val boundary = "DGGMail-${UUID.randomUUID()}"
        val connection = connection(path, "POST", token)
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.doOutput = true

        fun write(stream: BufferedOutputStream, value: String) {
            stream.write(value.toByteArray(StandardCharsets.UTF_8))
        }

        // Fields are sent in sorted name order, so {b, a} is written as a then b; each part is
        // boundary line, headers, blank line, content, CRLF.
        BufferedOutputStream(connection.outputStream).use { stream ->
            fields.toSortedMap().forEach { (name, value) ->
                write(stream, "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
            }
            files.forEach { file ->
                // Characters that would break the Content-Disposition header are replaced.
                val filename = file.filename.replace(Regex("[\\r\\n\\\"]"), "_")
                write(stream, "--$boundary\r\nContent-Disposition: form-data; name=\"${file.name}\"; filename=\"$filename\"\r\nContent-Type: ${file.contentType}\r\n\r\n")
                stream.write(file.bytes)
                write(stream, "\r\n")
            }
            // The closing boundary gets a trailing "--"; leaving use then closes the stream, which
            // flushes the buffered body before the response is read.
            write(stream, "--$boundary--\r\n")
        }
        val status = connection.responseCode
        if (status !in 200..299) throw decodeFailure(connection, status)
        // Unlike perform, a body that cannot be read here throws.
        val text = connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        connection.disconnect()
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun connection(path: String, method: String, token: String?): HttpURLConnection =
        (URL("${BuildConfig.API_BASE_URL.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Allows 20 seconds to connect and 65 seconds for each read.
            connectTimeout = 20_000
            readTimeout = 65_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "DGGMail-Android/2.3.12")
            // A null or blank token sends no Authorization header at all.
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
        }

    private fun decodeFailure(connection: HttpURLConnection, status: Int): ApiFailure {
        if (status == 401) main.post { onUnauthorized() }
        // errorStream may be null, so inputStream is tried next, and any read failure gives an
        // empty string.
        val data = runCatching {
            (connection.errorStream ?: connection.inputStream).bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        }.getOrDefault("")
        connection.disconnect()
        // Expects a body like {"error":{...}}; anything else gives null, so the fixed fallback
        // message and "REQUEST_FAILED" code are used.
        val error = runCatching { JSONObject(data).optJSONObject("error") }.getOrNull()
        return ApiFailure(
            message = error?.optString("message")?.takeIf { it.isNotBlank() } ?: "网络请求失败，请稍后重试",
            status = status,
            code = error?.optString("code")?.takeIf { it.isNotBlank() } ?: "REQUEST_FAILED",
            retryAfter = error?.optInt("retryAfter")?.takeIf { it > 0 }
        )
    }

    companion object {
        /**
         * Form-encodes the value for a query string, so a space becomes "+".
         */
        fun query(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())
        /**
         * Builds a JSON array of the strings in the collection's iteration order.
         */
        fun jsonArray(values: Collection<String>): JSONArray = JSONArray().apply { values.forEach(::put) }
    }
}
