/*
 * Hosts one native screen chosen by the intent's route extra, with the view built by
 * RouteRegistry. It records the route's params in NativeScreenStateStore first, and it routes key
 * events that normal dispatch leaves unhandled to SilentTvNavigation.
 */
package com.daldeno.nativescreen

import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.daldeno.SilentTvNavigation

class NativeScreenHostActivity : AppCompatActivity() {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // This is set on every key event because focus moves, so each newly focused view has its
        // sound effects turned off.
        currentFocus?.isSoundEffectsEnabled = false

        if (super.dispatchKeyEvent(event)) return true

        // This runs only when the normal view hierarchy did not consume the event.
        return SilentTvNavigation.handleUnhandled(window.decorView, event)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing route becomes "unknown", while params and state stay null if absent.
        val route = intent.getStringExtra("route") ?: "unknown"
        val params = intent.getBundleExtra("params")
        val state = intent.getBundleExtra("state")

        // This is called before createView, so the store already holds this route's params while
        // the view is built.
        NativeScreenStateStore.updateRouteParams(route, params)

        setContentView(
            RouteRegistry.createView(
                ctx = this,
                route = route,
                params = params,
                state = state,
            ),
        )
    }
}
