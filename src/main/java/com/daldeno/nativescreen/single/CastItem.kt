/*
 * Holds one cast entry's name, role and photo, and any of them may be null.
 */
package com.daldeno.nativescreen.single

data class CastItem(val name: String?, val role: String?, val photo: String?)
