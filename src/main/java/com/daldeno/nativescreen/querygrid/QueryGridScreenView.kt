package com.daldeno.nativescreen.querygrid

/**
 * Page size for the query grid.
 */
private const val PER_PAGE = 36
