/*
 * Hosts a TaxTvScreenView and carries its focus position across trips to a query screen. When a
 * card opens a query, the screen's snapshot is stored in a companion-level field that outlives
 * this fragment's view. The activity is then asked, through Callback, to open the query. Whichever
 * runs first consumes and clears the snapshot: the next onCreateView, which hands it to the new
 * screen, or restoreFocusFromChild, which applies it before the next draw.
 */
package com.daldeno.nativescreen.taxtv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.fragment.app.Fragment

import com.daldeno.AppState
import com.daldeno.nativescreen.querygrid.QuerySeed

class TaxTvFragment : Fragment() {
    interface Callback {
        fun openQuery(seed: QuerySeed)
    }

    private var screenView: TaxTvScreenView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val apiBase = AppState.apiBase.orEmpty()
        val restoreSnapshot = pendingRestoreSnapshot
        pendingRestoreSnapshot = null
        return TaxTvScreenView(
            ctx = requireContext(),
            apiBase = apiBase,
            restoreSnapshot = restoreSnapshot,
            onOpenQuery = { seed, focusSnapshot ->
                pendingRestoreSnapshot = focusSnapshot
                (activity as? Callback)?.openQuery(seed)
            }
        ).also {
            // Framework view-state saving is turned off; focus comes back through the snapshot
            // instead.
            it.isSaveEnabled = false
            it.isSaveFromParentEnabled = false
            // The collapsed side menu (72dp) covers the start edge: the rails begin beside it.
            it.setPaddingRelative((72 * resources.displayMetrics.density).toInt(), 0, 0, 0)
            screenView = it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        screenView = null
    }

    fun restoreFocusFromChild() {
        val snapshot = pendingRestoreSnapshot
        pendingRestoreSnapshot = null
        val root = view
        if (root == null) {
            screenView?.focusSnapshot(snapshot)
            return
        }
        // Waits for the next pre-draw so focus is applied after layout; the listener removes
        // itself so it runs once, and returns true so the frame still draws.
        root.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                root.viewTreeObserver?.removeOnPreDrawListener(this)
                screenView?.focusSnapshot(snapshot)
                return true
            }
        })
    }

    companion object {
        /**
         * Shared by all instances of this fragment; it holds at most one snapshot, which each
         * newly opened query overwrites.
         */
        private var pendingRestoreSnapshot: TaxTvFocusSnapshot? = null

        fun newInstance() = TaxTvFragment()
    }
}
