/*
 * Bundles titleStartDelayMs and itemStartDelayMs into one immutable value compared by content.
 */
package com.daldeno.nativescreen.taxtv

internal data class TaxSectionMotionSpec(
    val titleStartDelayMs: Long,
    val itemStartDelayMs: Long,
)
