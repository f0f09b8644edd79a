package com.daldeno.nativescreen

import android.os.Bundle

/**
 * Keeps shared navigation state behind synchronized methods: a last-in-first-out stack of screen
 * states and the latest params for each route. Bundles are copied when stored and again when read,
 * so callers cannot change the saved params. clear empties only the stack; per-route params stay.
 */
object NativeScreenStateStore {
    private val stack = ArrayDeque<NativeScreenState>()
    private val lastParamsByRoute = LinkedHashMap<String, Bundle>()

    @Synchronized
    fun updateRouteParams(route: String, params: Bundle?) {
        // A null params leaves the route's earlier entry in place.
        if (params == null) return
        lastParamsByRoute[route] = Bundle(params)
    }

    @Synchronized
    fun getLastParams(route: String): Bundle? {
        val bundle = lastParamsByRoute[route] ?: return null
        return Bundle(bundle)
    }

    @Synchronized
    fun push(state: NativeScreenState) {
        stack.addLast(state)
    }

    @Synchronized
    fun pop(): NativeScreenState? {
        if (stack.isEmpty()) return null
        return stack.removeLast()
    }

    @Synchronized
    fun clear() {
        stack.clear()
    }
}
