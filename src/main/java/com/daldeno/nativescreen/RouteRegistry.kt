/*
 * Maps a route string to the View that renders it, passing along the context, params and saved
 * state. The history and watchlist routes take only the apiBase string from params, falling back
 * to an empty string when params or the key is missing. queryGrid receives the whole params
 * Bundle. Any other route gets a centered TextView that lists the route and the param keys.
 */
package com.daldeno.nativescreen

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.daldeno.nativescreen.history.HistoryScreenView
import com.daldeno.nativescreen.querygrid.QueryGridScreenView
import com.daldeno.nativescreen.watchlist.WatchlistScreenView

object RouteRegistry {
    fun createView(
        ctx: Context,
        route: String,
        params: Bundle?,
        state: Bundle?
    ): View {
        return when (route) {
            "history" -> {
                val apiBase = params?.getString("apiBase") ?: ""
                HistoryScreenView(ctx, apiBase, state)
            }
            "watchlist" -> {
                val apiBase = params?.getString("apiBase") ?: ""
                WatchlistScreenView(ctx, apiBase, state)
            }
            "queryGrid" -> QueryGridScreenView(ctx, params, state)
            else -> {
                TextView(ctx).apply {
                    textSize = 18f
                    gravity = android.view.Gravity.CENTER
                    // Keys are joined with ", ", and null params print as "null".
                    text = "NativeScreenHost\nroute=$route\nparams=${params?.keySet()?.joinToString() ?: "null"}"
                }
            }
        }
    }
}
