package com.daldeno.nativescreen.history

/**
 * Page size for history requests.
 */
private const val PER_PAGE = 20
