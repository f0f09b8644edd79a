/*
 * Adapts the view into a no-argument callback that forwards every invocation to
 * deleteCredentialCharacter.
 */
package com.daldeno.nativescreen.account

internal class SetupLoginDeleteCredential(private val receiver: AccountScreenView) : () -> Unit {
    override fun invoke() {
        receiver.deleteCredentialCharacter()
    }
}
