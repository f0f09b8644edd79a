/*
 * Adapts the view into a string callback that passes each received text unchanged to
 * insertCredentialText.
 */
package com.daldeno.nativescreen.account

internal class SetupLoginInsertCredential(private val receiver: AccountScreenView) : (String) -> Unit {
    override fun invoke(text: String) {
        receiver.insertCredentialText(text)
    }
}
