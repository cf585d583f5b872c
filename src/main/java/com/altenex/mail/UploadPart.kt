/*
 * One named file part for an upload, holding raw bytes and a content type that defaults to generic
 * binary.
 */
package com.altenex.mail

data class UploadPart(
    val name: String,
    val filename: String,
    val bytes: ByteArray,
    val contentType: String = "application/octet-stream",
)
