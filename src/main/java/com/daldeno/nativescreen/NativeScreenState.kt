/*
 * Bundles a route with its optional params and saved state Bundles.
 */
package com.daldeno.nativescreen

import android.os.Bundle

data class NativeScreenState(
    val route: String,
    val params: Bundle?,
    val state: Bundle?
)
