/*
 * Hosts a QueryGridScreenView built from a QuerySeed stored as JSON in the arguments and from
 * AppState.apiBase, and sends open requests to the activity when it implements Callback. The
 * view's own state saving is turned off; instead onDestroyView captures its state into a field,
 * and the next onCreateView passes it back, so state lasts as long as the fragment instance does.
 * Focus restoration is posted from onResume and from onHiddenChanged when the fragment is shown.
 * The first resume does not restore, and the skipNextRestore flag set by restoreFocusFromChild
 * suppresses exactly one later restore.
 */
package com.daldeno.nativescreen.querygrid

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.daldeno.AppState

class QueryGridFragment : Fragment() {

  interface Callback {
    fun openSingle(id: Long)
  }

  companion object {
    private const val ARG_SEED = "seed_json"
    private const val ARG_USE_GUTTER = "use_gutter"
    private const val ARG_RETURN_TO_CATEGORIES = "return_to_categories"

    /**
     * The seed is stored as a JSON string so it can live in the arguments Bundle.
     */
    fun newInstance(
      seed: QuerySeed,
      useMenuGutter: Boolean,
      returnToCategories: Boolean = false,
    ): QueryGridFragment = QueryGridFragment().apply {
      arguments = Bundle().apply {
        putString(ARG_SEED, seed.toJsonString())
        putBoolean(ARG_USE_GUTTER, useMenuGutter)
        putBoolean(ARG_RETURN_TO_CATEGORIES, returnToCategories)
      }
    }
  }

  /**
   * A plain field rather than savedInstanceState, so it outlives view destruction but not the
   * fragment instance.
   */
  private var retainedViewState: Bundle? = null
  private var skipNextRestore = false

  /**
   * Restores focus right away and sets the flag so the next resume or unhide does not restore a
   * second time.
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
    val apiBase = AppState.apiBase.orEmpty()
    val seedJson = requireArguments().getString(ARG_SEED).orEmpty()
    // The gutter is 72dp when the flag is true or missing, otherwise 0.
    val gutterPx = if (requireArguments().getBoolean(ARG_USE_GUTTER, true)) dp(72) else 0

    val args = Bundle().apply {
      putString("apiBase", apiBase)
      putString("seed", seedJson)
    }

    return QueryGridScreenView(
      ctx = requireContext(),
      params = args,
      state = retainedViewState,
      menuGutterPx = gutterPx,
      onOpenSingle = { id -> (activity as? Callback)?.openSingle(id) },
    ).also { view ->
      view.isSaveEnabled = false
      // With saving off, the view's state travels only through retainedViewState.
      view.isSaveFromParentEnabled = false
      screenView = view
    }
  }

  override fun onDestroyView() {
    // State is captured before the reference is cleared; a new view in onCreateView gets it back.
    retainedViewState = screenView?.captureState()
    screenView = null
    super.onDestroyView()
  }

  override fun onResume() {
    super.onResume()
    // The first resume follows view creation and only sets hasResumedOnce; later resumes restore
    // focus unless a child restore already happened.
    if (skipNextRestore) {
      skipNextRestore = false
    } else if (hasResumedOnce) {
      view?.post { screenView?.restoreLastFocus() }
    } else {
      hasResumedOnce = true
    }
  }

  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)
    if (!hidden) {
      if (skipNextRestore) { skipNextRestore = false; return }
      view?.post { screenView?.restoreLastFocus() }
    }
  }

  fun shouldReturnToCategories(): Boolean = arguments?.getBoolean(ARG_RETURN_TO_CATEGORIES, false) == true

  private var screenView: QueryGridScreenView? = null
  private var hasResumedOnce = false

  /**
   * For example 72dp at density 2.0 gives 144px; toInt drops any fraction.
   */
  private fun dp(value: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
