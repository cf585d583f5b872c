package com.altenex.mail

/**
 * Callback object that, when invoked, opens the contact picker on the given compose screen.
 */
internal class ComposeScreenRecipientRow(private val receiver: ComposeScreen) : () -> Unit {
    override fun invoke() {
        receiver.showContactPicker()
    }
}
