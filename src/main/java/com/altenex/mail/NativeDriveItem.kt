/*
 * Describes one drive entry; only name is var and can change in place, while the other fields stay
 * fixed.
 */
package com.altenex.mail

internal data class NativeDriveItem(
    val id: String,
    var name: String,
    val kind: String,
    val size: String,
    val modified: String,
    val folder: Boolean = false,
    val uri: String? = null,
)
