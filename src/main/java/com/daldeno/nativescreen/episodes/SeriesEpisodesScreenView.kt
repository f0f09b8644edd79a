package com.daldeno.nativescreen.episodes

/**
 * Episode button width, gap and side padding, all in dp.
 */
private const val EP_BTN_W_DP = 160
private const val EP_GAP_DP = 10
private const val EP_SIDE_PAD_DP = 16
