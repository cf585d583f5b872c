/*
 * One transfer entry; status is the only field that can change after it is built.
 */
package com.altenex.mail

internal data class NativeTransferRecord(
    val id: String,
    val name: String,
    val direction: String,
    var status: String,
    val detail: String
)
