/*
 * Adapts the view into a no-argument callback that forwards every invocation to advanceLogin.
 */
package com.daldeno.nativescreen.account

internal class SetupLoginAdvance(private val receiver: AccountScreenView) : () -> Unit {
    override fun invoke() {
        receiver.advanceLogin()
    }
}
