/*
 * The host harness that the tests and the start share: it does the part of the device and the
 * network that Robolectric does not. It starts the API stand-in (stubs/server) on 127.0.0.1 and
 * points BuildConfig's two URL settings at it, hands URL connections to OkHttp (which allows
 * PATCH, as Android's HttpURLConnection does, and trusts the stand-in's https certificate),
 * registers an in-memory "AndroidKeyStore" provider, and plays the user and the OS: launching,
 * looking, clicking, sliding the captcha, installing other apps and delivering started activities.
 */
package com.altenex.mail

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.altenex.mail.server.ApiStandIn
import com.altenex.mail.server.Captcha
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

object Host {
    val server: ApiStandIn by lazy(::startServer)

    /** The controller of the last launched activity, to pause, resume or recreate it. */
    lateinit var controller: ActivityController<MainActivity>
        private set

    private fun startServer(): ApiStandIn {
        val server = ApiStandIn().start()
        System.setProperty("dgg.api.base.url", server.baseUrl)
        System.setProperty("dgg.update.manifest.url", server.updateManifestUrl)
        val client = OkHttpClient.Builder()
            .sslSocketFactory(server.sslContext.socketFactory, server.trustManager)
            .readTimeout(65, TimeUnit.SECONDS)
            .build()
        // The factory can be set once per JVM; a later sandbox keeps the first one, which trusts
        // the same certificate.
        runCatching { URL.setURLStreamHandlerFactory(OkUrlFactory(client)) }
        Security.removeProvider(AndroidKeyStore.NAME)
        Security.addProvider(AndroidKeyStore())
        return server
    }

    fun reset(seed: JSONObject?) = server.reset(seed)

    fun exampleSeed(): JSONObject =
        JSONObject(Host::class.java.getResourceAsStream("/example-seed.json")!!.bufferedReader().readText())

    /** [seed] with no newer app published, so the automatic update check offers nothing. */
    fun withoutUpdate(seed: JSONObject): JSONObject =
        seed.put("update", JSONObject().put("latestVersion", "2.3.12").put("latestBuild", 242))

    fun launch(): MainActivity {
        server
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<MainActivity>
        controller = Robolectric.buildActivity(type, intent).setup()
        idle(2_000)
        return controller.get()
    }

    fun launchSignedIn(login: String, password: String): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        val body = JSONObject().put("login", login).put("password", password)
            .put("deviceName", DeviceIdentity.deviceName(context)).put("deviceId", DeviceIdentity.deviceId(context))
        SessionStore(context).save(post("/v1/unified/auth/login", body))
        return launch()
    }

    /** Calls to the stand-in from outside the app, as another device or the test would make them. */
    fun post(path: String, body: JSONObject, token: String? = null): JSONObject = call("POST", path, body, token)

    fun get(path: String, token: String? = null): JSONObject = call("GET", path, null, token)

    private fun call(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
        val connection = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val text = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
            .bufferedReader().use { it.readText() }
        check(connection.responseCode in 200..299) { "$method $path: ${connection.responseCode} $text" }
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    fun idle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        if (millis > 0) looper.idleFor(millis, TimeUnit.MILLISECONDS) else looper.idle()
    }

    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("condition not met within $timeoutMillis ms")
            Thread.sleep(10)
        }
    }

    /** The top screen of the activity's stack. */
    fun screen(activity: MainActivity): NativeScreen? {
        val field = MainActivity::class.java.getDeclaredField("stack").apply { isAccessible = true }
        return (field.get(activity) as ArrayDeque<*>).lastOrNull() as NativeScreen?
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun click(activity: Activity, text: String) = click(activity.window.decorView, text)

    fun field(activity: Activity, hint: String): EditText =
        views(activity.window.decorView).filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == hint }
            ?: throw AssertionError("no field \"$hint\" in ${texts(activity)}")

    /** The visible views of the activity's window, in order. */
    fun views(activity: Activity): List<View> = views(activity.window.decorView)

    /** The visible Switch that shows [text]. */
    fun switch(activity: Activity, text: String): Switch =
        views(activity).filterIsInstance<Switch>().firstOrNull { it.text.toString() == text }
            ?: throw AssertionError("no switch \"$text\" in ${texts(activity)}")

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Runs [action], then idles until a toast shown since says [text] (one shown before does not count). */
    fun waitForToast(text: String, action: () -> Unit) {
        val before = ShadowToast.shownToastCount()
        action()
        waitUntil { ShadowToast.shownToastCount() > before && lastToast() == text }
    }

    /** The latest shown dialog while it still shows: an AlertDialog or a plain Dialog (e.g. AgreementConsentDialog's). */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)

    fun dialogTexts(): List<String> {
        val dialog = dialog() ?: return emptyList()
        return texts(dialog.window!!.decorView) + items(dialog)
    }

    /** The visible views of that dialog. */
    fun dialogViews(): List<View> = views((dialog() ?: throw AssertionError("no dialog is showing")).window!!.decorView)

    /** The visible EditText with that hint in that dialog. */
    fun dialogField(hint: String): EditText =
        dialogViews().filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == hint }
            ?: throw AssertionError("no field \"$hint\" in ${dialogTexts()}")

    private fun items(dialog: Dialog): List<String> =
        runCatching { shadowOf(dialog as AlertDialog).items }.getOrNull().orEmpty().map(CharSequence::toString)

    fun clickDialog(text: String) {
        val dialog = dialog() ?: throw AssertionError("no dialog is showing")
        val items = items(dialog)
        if (text in items) {
            shadowOf(dialog as AlertDialog).clickOnItem(items.indexOf(text))
            idle()
        } else {
            click(dialog.window!!.decorView, text)
        }
    }

    /**
     * The slide captcha (SlideCaptchaHelper) while it shows a loaded challenge: its 刷新验证 is
     * enabled again. It may lie under another dialog: the code dialogs open the next one at once.
     */
    private fun captchaDialog(): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { dialog -> dialog.isShowing && views(dialog.window!!.decorView).any { it is TextView && it.text == "刷新验证" && it.isEnabled } }

    /** Idles until the slide captcha shows a loaded challenge other than [notId], and gives it. */
    fun captcha(notId: String? = null): Captcha {
        waitUntil { captchaDialog() != null && server.lastCaptcha().let { it != null && it.id != notId } }
        return server.lastCaptcha()!!
    }

    /**
     * Drags the captcha's knob so that SlideCaptchaHelper reports offsetX = [trackX], and lets go: it
     * sends sliderX / usable * (trackWidth - 48) + 24, usable being the track minus the 48dp knob
     * and its two 4dp margins.
     */
    fun dragCaptcha(trackX: Double) {
        val challenge = captcha()
        val knob = views(captchaDialog()!!.window!!.decorView).first { it is TextView && it.text == "»" }
        val track = knob.parent as View
        waitUntil { track.width > 0 }
        val usable = track.width - knob.layoutParams.width - 2 * NativeUi.dp(knob.context, 4)
        val x = ((trackX - 24) / (challenge.trackWidth - 48) * usable).toFloat()
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to x, MotionEvent.ACTION_UP to x)) {
            val event = MotionEvent.obtain(0, 0, action, at, 0f, 0)
            knob.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /** Plays the user on the slide captcha: waits for its challenge, drags the knob onto the notch and waits for it to close. */
    fun passCaptcha() {
        val target = captcha().targetX.toDouble()
        val dialog = captchaDialog()!!
        dragCaptcha(target)
        waitUntil { !dialog.isShowing }
    }

    /** Plays installing another app on the device, e.g. "com.tencent.mm". */
    fun install(packageName: String, configure: PackageInfo.() -> Unit = {}) {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
            configure()
        })
    }

    /** Idles until the activity has started another activity, and gives that intent. */
    fun nextStartedActivity(activity: Activity): Intent {
        var started: Intent? = null
        waitUntil { started = shadowOf(activity).nextStartedActivity; started != null }
        return started!!
    }

    /**
     * Plays the OS for the intents the app started: each that names one of the app's own
     * activities other than MainActivity is launched. Returns the intents it did not deliver.
     */
    fun deliverStartedActivities(): List<Intent> {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        val left = mutableListOf<Intent>()
        while (true) {
            val intent = application.nextStartedActivity ?: break
            val component = intent.component
            if (component == null || component.packageName != RuntimeEnvironment.getApplication().packageName ||
                component.className == MainActivity::class.java.name
            ) {
                left += intent
                continue
            }
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup()
            idle()
        }
        return left
    }

    private fun texts(root: View): List<String> = views(root).mapNotNull { view ->
        when {
            view is EditText -> view.text.toString().ifEmpty { view.hint?.toString().orEmpty() }
            view is TextView -> view.text.toString()
            else -> null
        }?.takeIf(String::isNotBlank)
    }

    private fun click(root: View, text: String) {
        val target = views(root).firstOrNull { view ->
            (view is TextView && view.text.toString() == text) || view.contentDescription?.toString() == text
        } ?: throw AssertionError("nothing shows \"$text\" in ${texts(root)}")
        var view: View? = target
        while (view != null && !view.isClickable) view = view.parent as? View
        (view ?: target).performClick()
        idle()
    }

    /** The visible views under [root], [root] first. */
    fun views(root: View): List<View> {
        if (root.visibility != View.VISIBLE) return emptyList()
        val found = mutableListOf(root)
        if (root is ViewGroup) for (index in 0 until root.childCount) found += views(root.getChildAt(index))
        return found
    }

    /**
     * Robolectric has no "AndroidKeyStore" (the device's key store): this keeps its keys in
     * memory, and its AES KeyGenerator takes a KeyGenParameterSpec, as the device's does.
     */
    class AndroidKeyStore : Provider(NAME, "1.0", "In-memory AndroidKeyStore for the host") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }

        class Store : KeyStoreSpi() {
            override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
            override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
            override fun engineGetCertificate(alias: String): Certificate? = null
            override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.let { Date() }
            override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
                keys[alias] = key as SecretKey
            }
            override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
                throw UnsupportedOperationException()
            override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
            override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
            override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
            override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
            override fun engineSize(): Int = keys.size
            override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
            override fun engineIsCertificateEntry(alias: String): Boolean = false
            override fun engineGetCertificateAlias(cert: Certificate): String? = null
            override fun engineStore(stream: OutputStream?, password: CharArray?) {}
            override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        }

        class AesGenerator : KeyGeneratorSpi() {
            private var alias: String? = null
            private val random = SecureRandom()

            override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
            override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
            override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
                alias = (params as KeyGenParameterSpec).keystoreAlias
            }

            override fun engineGenerateKey(): SecretKey {
                val generator = KeyGenerator.getInstance("AES", "SunJCE").apply { init(256, random) }
                return generator.generateKey().also { keys[alias!!] = it }
            }
        }

        companion object {
            const val NAME = "AndroidKeyStore"
            val keys = ConcurrentHashMap<String, SecretKey>()
        }
    }
}
