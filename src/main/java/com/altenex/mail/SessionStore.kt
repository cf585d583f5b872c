/*
 * Keeps a signed-in mail session on the device. The login response JSON is encrypted with an
 * AES-GCM key from the Android Keystore and kept in private shared preferences, next to a
 * plain-text mailbox selection. The stored object is decrypted once, at construction, and every
 * getter reads from that in-memory copy. save and updateAccounts rewrite both the memory copy and
 * the ciphertext and then repair the selection, while updateUser only rewrites what is stored.
 */
package com.altenex.mail

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class SessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("dgg_native_session", Context.MODE_PRIVATE)
    private val keyAlias = "dgg_mail_android_session_v1"
    /**
     * Null when nothing is stored or decryption fails, so a missing or unreadable session reads as
     * signed out.
     */
    private var login: JSONObject? = loadEncrypted()

    val authenticated: Boolean
        get() {
            val current = login ?: return false
            if (current.optString("token").isBlank()) return false
            val expiresAt = current.optString("expiresAt")
            // A blank expiry counts as never expiring, but an unparseable one counts as expired:
            // for example, "tomorrow" makes Instant.parse throw, which gives false.
            return expiresAt.isBlank() || runCatching { Instant.parse(expiresAt).isAfter(Instant.now()) }.getOrDefault(false)
        }

    val token: String?
        get() = login?.optString("token")?.takeIf(String::isNotBlank)

    val accessScope: String
        get() = login?.optString("accessScope", "full") ?: "full"

    val fullAccess: Boolean
        get() = accessScope == "full"

    val canSwitchMailboxes: Boolean
        get() = fullAccess && (login?.optBoolean("canSwitchMailboxes") == true || accounts.length() > 1)

    val loginMethod: String
        get() = login?.optString("loginMethod", "unified") ?: "unified"

    val user: JSONObject?
        get() = login?.optJSONObject("user")

    val accounts: JSONArray
        get() = login?.optJSONArray("accounts") ?: JSONArray()

    /**
     * Resolution order is the stored choice, then the primary account, then the first account. The
     * stored id is not checked against the account list here.
     */
    val selectedMailboxId: String?
        get() = preferences.getString("selected_mailbox", null)
            ?: accountObjects().find { it.optBoolean("primary") }?.optString("mailboxId")
            ?: accountObjects().firstOrNull()?.optString("mailboxId")

    val selectedAccount: JSONObject?
        get() {
            val selected = selectedMailboxId
            // A stored id that names no current account falls back to primary or first, so this
            // can disagree with selectedMailboxId.
            return accountObjects().find { it.optString("mailboxId") == selected }
                ?: accountObjects().find { it.optBoolean("primary") }
                ?: accountObjects().firstOrNull()
        }

    val selectedMailboxToken: String?
        get() = selectedAccount?.optString("token")?.takeIf(String::isNotBlank)

    fun save(response: JSONObject) {
        // The string round-trip makes an independent copy, so later edits to the caller's object
        // leave the session unchanged.
        login = JSONObject(response.toString())
        saveEncrypted(response)
        val returnedMailboxId = response.optString("mailboxId").takeIf(String::isNotBlank)
        val current = preferences.getString("selected_mailbox", null)
        // Keep the current selection while it still names a known account.
        val hasCurrent = current != null &&
            accountObjects().any { it.optString("mailboxId") == current }
        if (!hasCurrent) {
            val primary = accountObjects().find { it.optBoolean("primary") }?.optString("mailboxId")
            val firstAccount = accountObjects().firstOrNull()?.optString("mailboxId")
            // Example: when there is no valid selection, a returned mailboxId "m2" wins over a
            // primary "m1". When no id is returned, the primary account is used, then the first
            // account.
            val selected = returnedMailboxId ?: primary ?: firstAccount
            select(selected)
        }
    }

    fun select(mailboxId: String?) {
        if (mailboxId.isNullOrBlank()) {
            // Removing the key makes selectedMailboxId fall back to the primary or first account.
            preferences.edit().remove("selected_mailbox").apply()
        } else {
            preferences.edit().putString("selected_mailbox", mailboxId).apply()
        }
    }

    fun clear() {
        login = null
        // This erases the ciphertext, the IV and the selection together. The Keystore key remains
        // and is reused by the next save.
        preferences.edit().clear().apply()
    }

    fun updateAccounts(accounts: JSONArray) {
        val current = login ?: return
        // This mutates the in-memory object, and then save re-encrypts it and checks that the
        // selection still names one of the new accounts.
        current.put("accounts", accounts)
        save(current)
    }

    fun updateUser(user: JSONObject) {
        val current = login ?: return
        current.put("user", JSONObject(user.toString()))
        // Unlike updateAccounts, this bypasses save, so the selection is never re-checked.
        saveEncrypted(current)
    }

    fun accountObjects(): List<JSONObject> =
        buildList {
            for (i in 0 until accounts.length()) {
                accounts.optJSONObject(i)?.let { add(it) }
            }
        }

    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    private fun saveEncrypted(value: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        // No IV is supplied, so the cipher chooses a fresh one. It must be stored beside the
        // ciphertext, or the session cannot be decrypted later.
        val cipherText = cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8))
        preferences.edit()
            .putString("session_cipher", Base64.encodeToString(cipherText, Base64.NO_WRAP))
            .putString("session_iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .apply()
    }

    private fun loadEncrypted(): JSONObject? {
        return runCatching {
            // A missing ciphertext or IV makes the function return null. Any decode, key or
            // tag-check failure is caught by runCatching and also yields null.
            val encoded = preferences.getString("session_cipher", null) ?: return null
            val cipherText = Base64.decode(encoded, Base64.NO_WRAP)
            val iv = Base64.decode(
                preferences.getString("session_iv", null) ?: return null,
                Base64.NO_WRAP
            )
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The tag length must match the one produced when saveEncrypted encrypted the data, or
            // doFinal fails.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, iv))
            JSONObject(String(cipher.doFinal(cipherText), Charsets.UTF_8))
        }.getOrNull()
    }
}
