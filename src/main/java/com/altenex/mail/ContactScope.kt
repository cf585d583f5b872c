/*
 * Declares three fixed scope constants, in the order unified, company, external.
 */
package com.altenex.mail

internal enum class ContactScope {
    UNIFIED, COMPANY, EXTERNAL
}
