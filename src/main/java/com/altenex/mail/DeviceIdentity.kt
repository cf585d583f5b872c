/*
 * Gives each install a random ID saved in private SharedPreferences and created on the first call,
 * plus a display name based on the device model.
 */
package com.altenex.mail

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.UUID

object DeviceIdentity {
    private const val PREFS = "dgg_device_identity"
    private const val KEY = "stable_device_id"

    fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY, null)
        // A blank stored value counts as missing and is replaced with a new ID.
        if (existing.isNullOrBlank().not()) return existing!!
        val created = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        prefs.edit().putString(KEY, created).apply()
        return created
    }

    fun deviceName(context: Context): String {
        // Falls back to "Android" when the model string is empty or blank.
        val model = Build.MODEL.orEmpty().ifBlank { "Android" }
        return "Example Mail Android · $model"
    }
}
