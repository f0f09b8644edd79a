package com.daldeno.nativescreen.watchlist

/**
 * Number of items requested per page.
 */
private const val PER_PAGE = 36
