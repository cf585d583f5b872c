/*
 * Holds one inbox entry's display and state fields, plus a key identifying it across mailboxes and
 * folders.
 */
package com.altenex.mail

internal data class InboxMessage(
    val uid: Int,
    val subject: String,
    val sender: String,
    val senderAddress: String,
    val date: String?,
    val seen: Boolean,
    val flagged: Boolean,
    val attachments: Int,
    val groupMail: Boolean,
    val folder: String,
    val mailboxId: String?,
    val mailboxEmail: String?,
    val mailboxLabel: String?,
) {
    /**
     * A null mailboxId becomes "current", so uid 7 in INBOX with no mailbox gives
     * "current:INBOX:7".
     */
    val key: String get() = "${mailboxId ?: "current"}:$folder:$uid"
}
