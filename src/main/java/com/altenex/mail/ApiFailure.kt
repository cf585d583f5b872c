/*
 * Exception carrying an API error's message, HTTP status, code and retry delay.
 */
package com.altenex.mail

data class ApiFailure(
    override val message: String,
    val status: Int,
    val code: String,
    val retryAfter: Int? = null
) : Exception(message)
