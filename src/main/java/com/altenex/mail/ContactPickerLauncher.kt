/*
 * A no-argument function object that opens the compose screen's contact picker each time it is
 * invoked.
 */
package com.altenex.mail

internal class ContactPickerLauncher(private val screen: ComposeScreen) : () -> Unit {
    override fun invoke() {
        screen.showContactPicker()
    }
}
