package com.daldeno.nativescreen.search

/**
 * Search paging size, input debounce delay, and the cap on how many result items are kept.
 */
private const val PER_PAGE = 36
private const val DEBOUNCE_MS = 280L
private const val MAX_KEEP_ITEMS = 800
