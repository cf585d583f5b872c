/*
 * Keeps one profile avatar as a Base64 JPEG string in private shared preferences. save reads the
 * picked image through the content resolver, downscales it, compresses it at quality 86 and stores
 * the text. load turns the stored text back into a Bitmap and returns null when nothing is stored
 * or it does not decode. clear removes the entry.
 */
package com.altenex.mail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.min

object AvatarStore {
  private const val PREFS = "dgg_native_profile"
  private const val KEY = "avatar_base64"

  fun load(context: Context): Bitmap? {
    val encoded = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
    // Text that is not valid Base64 is treated like a missing avatar rather than throwing.
    val bytes = runCatching { Base64.decode(encoded, Base64.DEFAULT) }.getOrNull() ?: return null
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
  }

  fun save(context: Context, uri: Uri): Result<Unit> = runCatching {
    val resolver = context.contentResolver
    val input = resolver.openInputStream(uri) ?: error("无法读取所选图片")
    val original = input.use { BitmapFactory.decodeStream(it) } ?: error("无法读取所选图片")
    val maxSide = 720
    // The longer side is capped at 720 px; a 1440x960 image gives scale 720/1440 = 0.5 and becomes
    // 720x480, while smaller images keep scale 1 and are not copied. coerceAtLeast(1) keeps the
    // divisor above zero.
    val scale = min(1f, maxSide.toFloat() / kotlin.math.max(original.width, original.height).coerceAtLeast(1))
    val scaled = if (scale < 1f) {
      Bitmap.createScaledBitmap(original, (original.width * scale).toInt(), (original.height * scale).toInt(), true)
    } else {
      original
    }
    val output = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 86, output)
    // Recycles the scaled copy only when it is a separate bitmap, so the original is not recycled
    // twice.
    if (scaled != original) scaled.recycle()
    original.recycle()
    val encoded = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, encoded).apply()
  }

  fun clear(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
  }
}
