/*
 * Hosts HistoryScreenView in a fragment and keeps its grid state across view and fragment
 * recreation. Open and login requests go to the activity only when it implements Callback.
 * onDestroyView captures state into a field for the next onCreateView, and onSaveInstanceState
 * writes it to the outgoing bundle. Focus is restored a frame after showing or resuming, except on
 * the first resume and once after restoreFocusFromChild.
 */
package com.daldeno.nativescreen.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.daldeno.AppState

class HistoryFragment : Fragment() {

    interface Callback {
        fun openSingle(id: Long)
        fun openPlayerFromHistory(id: Long, type: String, title: String, season: Int, part: Int)
        fun openAccount()
    }

    companion object {
        fun newInstance(): HistoryFragment = HistoryFragment()
    }

    private var retainedViewState: Bundle? = null
    private var screenView: HistoryScreenView? = null
    private var skipNextRestore: Boolean = false

    /**
     * هنگام برگشت از صفحهٔ فرزند: بازیابی خودکار بعدی را رد کن و فوکوس قبلی را بازگردان.
     */
    fun restoreFocusFromChild() {
        skipNextRestore = true
        view?.post { screenView?.restoreLastFocus() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val webBase = AppState.apiBase ?: ""
        // State retained from the destroyed view wins; savedInstanceState is used only when that
        // field is empty.
        val baseView = HistoryScreenView(
            ctx = requireContext(),
            apiBase = webBase,
            state = retainedViewState ?: savedInstanceState,
            menuGutterPx = dp(76),
            onOpenSingle = { id -> (activity as? Callback)?.openSingle(id) },
            onOpenPlayer = { postId, type, title, season, part ->
                (activity as? Callback)?.openPlayerFromHistory(postId, type, title, season, part)
            },
            onRequireLogin = { (activity as? Callback)?.openAccount() }
        )
        // Automatic view-state saving is off, so state moves only through captureState and the
        // state argument.
        baseView.isSaveEnabled = false
        baseView.isSaveFromParentEnabled = false
        screenView = baseView
        return baseView
    }

    override fun onDestroyView() {
        retainedViewState = screenView?.captureState()
        screenView = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back as savedInstanceState when the fragment itself is recreated.
        (screenView?.captureState() ?: retainedViewState)?.let(outState::putAll)
    }

    // هنگام برگشت به تب (Hide/Show - Resume)، مکان قبلی در شبکه را بازیاب کن
    private var hasResumedOnce: Boolean = false
    override fun onResume() {
        super.onResume()
        // Consumes the one skip set by restoreFocusFromChild, which already posted its own
        // restore.
        if (skipNextRestore) { skipNextRestore = false; return }
        // The first resume follows creation, so only later resumes restore focus.
        if (hasResumedOnce) view?.post { screenView?.restoreLastFocus() } else hasResumedOnce = true
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            if (skipNextRestore) { skipNextRestore = false; return }
            view?.post { screenView?.restoreLastFocus() }
        }
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
