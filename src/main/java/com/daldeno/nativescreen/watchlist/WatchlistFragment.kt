/*
 * Hosts a WatchlistScreenView and sends its open and login requests to the activity when the
 * activity implements Callback. It keeps the view's state Bundle across view destruction and
 * fragment recreation. On later resumes and on being shown again, it posts restoreLastFocus,
 * unless restoreFocusFromChild has just done so.
 */
package com.daldeno.nativescreen.watchlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.daldeno.AppState

class WatchlistFragment : Fragment() {

    interface Callback {
        fun openSingle(contentId: Long)
        fun openAccount()
    }

    companion object {
        fun newInstance() = WatchlistFragment()
    }

    private var screenView: WatchlistScreenView? = null
    private var retainedViewState: Bundle? = null
    /**
     * This is false until the first onResume, which skips the refocus because a new view handles
     * its own first focus.
     */
    private var hasResumedOnce = false
    private var skipNextRestore = false

    /**
     * Sets skipNextRestore so the resume or unhide that follows does not post a second restore.
     */
    fun restoreFocusFromChild() {
        skipNextRestore = true
        view?.post {
            screenView?.restoreLastFocus()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val apiBase = AppState.apiBase.orEmpty()
        return WatchlistScreenView(
            ctx = requireContext(),
            apiBase = apiBase,
            state = retainedViewState ?: savedInstanceState,
            menuGutterPx = dp(76),
            onOpenSingle = { contentId -> (activity as? Callback)?.openSingle(contentId) },
            onRequireLogin = { (activity as? Callback)?.openAccount() },
        ).also {
            // View-tree saving is off, so state flows only through captureState.
            it.isSaveEnabled = false
            it.isSaveFromParentEnabled = false
            screenView = it
        }
    }

    override fun onDestroyView() {
        // The state is captured before the reference is dropped, so the next onCreateView can
        // rebuild the same position.
        retainedViewState = screenView?.captureState()
        screenView = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back as savedInstanceState when the fragment itself is recreated.
        (screenView?.captureState() ?: retainedViewState)?.let(outState::putAll)
    }

    override fun onResume() {
        super.onResume()
        if (skipNextRestore) {
            skipNextRestore = false
            return
        }
        if (hasResumedOnce) {
            view?.post { screenView?.restoreLastFocus() }
        } else {
            hasResumedOnce = true
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            if (skipNextRestore) {
                skipNextRestore = false
                return
            }
            view?.post { screenView?.restoreLastFocus() }
        }
    }

    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
