/*
 * Hosts a SearchScreenView and forwards its card clicks to the activity when that activity
 * implements Callback. Back presses go to the view first while the fragment is visible, and any
 * the view does not consume are passed on to the activity. Each return to the screen (a later
 * resume, an un-hide or restoreFocusFromChild) posts restoreLastFocus so it runs after pending
 * layout.
 */
package com.daldeno.nativescreen.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.daldeno.AppState

class SearchFragment : Fragment() {

    interface Callback {
        fun openSingle(id: Long)
    }

    private var screenView: SearchScreenView? = null
    /**
     * Stays false until the first onResume, so the first resume leaves focus to the view's own
     * posted request to the keyboard.
     */
    private var hasResumedOnce = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val v =
            SearchScreenView(
                requireContext(),
                AppState.apiBase ?: "",
                { postId -> (activity as? Callback)?.openSingle(postId) },
            )
        // Saving is off for the view and its children, so the screen is rebuilt empty rather than
        // from saved view state.
        v.isSaveEnabled = false
        v.isSaveFromParentEnabled = false
        screenView = v
        return v
    }

    fun restoreFocusFromChild() {
        view?.post { screenView?.restoreLastFocus() }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (isVisible) {
                        val sc = screenView
                        if (sc != null && sc.handleBackPressed()) return
                    }
                    // The callback is disabled before re-dispatching so the dispatcher does not
                    // call it again in a loop, and re-enabled for the next press.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            },
        )
    }

    override fun onResume() {
        super.onResume()
        if (!hasResumedOnce) {
            hasResumedOnce = true
        } else {
            view?.post { screenView?.restoreLastFocus() }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) view?.post { screenView?.restoreLastFocus() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        screenView = null
    }

    companion object {
        fun newInstance(): SearchFragment = SearchFragment()
    }
}
