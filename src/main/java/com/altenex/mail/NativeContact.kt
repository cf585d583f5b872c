/*
 * Holds one contact: a name, an email, detail text, an optional JSON object and an internal flag
 * that defaults to false.
 */
package com.altenex.mail

import org.json.JSONObject

internal data class NativeContact(
    val name: String,
    val email: String,
    val detail: String,
    val external: JSONObject? = null,
    val internal: Boolean = false,
)
