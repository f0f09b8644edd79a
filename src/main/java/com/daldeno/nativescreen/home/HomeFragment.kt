/*
 * Shows the home screen as a RecyclerView of sections built from the cached home JSON in AppState,
 * or an error panel with a retry button when that data is missing, unparsable into widgets or
 * yields no sections. Data flows raw JSON → HomeParser.parseWidgets → HomeSectionBuilder.build →
 * HomeSectionAdapter.submitList. Retry runs ApiBootstrapper.bootstrap on a background thread and
 * then reloads on the main thread. The host activity, if it implements Callback, receives open
 * events. The public focus methods delegate to the adapter and do nothing while no view exists.
 */
package com.daldeno.nativescreen.home

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.ApiBootstrapper
import com.daldeno.AppState
import com.daldeno.R
import com.daldeno.UserVisibleError
import java.util.concurrent.Executors

class HomeFragment : Fragment() {

    private lateinit var list: RecyclerView

    private lateinit var errorWrap: View
    private lateinit var errorText: TextView
    private lateinit var retryBtn: Button

    private var adapter: HomeSectionAdapter? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread queues retries one after another. It outlives view recreation, so it is
     * shut down in onDestroy rather than onDestroyView.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var initialFocusRequested = false

    interface Callback {
        fun openQuery(title: String, paramsJson: String)
        fun openSingle(id: Long)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reset for each new view, so every recreated view gets one automatic hero focus.
        initialFocusRequested = false

        list = view.findViewById(R.id.home_list)
        // The list keeps no saved scroll state of its own across recreation. Focus position can be
        // carried by captureFocusSnapshot and restoreFocusSnapshot instead.
        list.isSaveEnabled = false
        list.isSaveFromParentEnabled = false
        errorWrap = view.findViewById(R.id.home_error)
        errorText = view.findViewById(R.id.home_error_text)
        retryBtn = view.findViewById(R.id.home_retry_btn)

        val dimens = HomeDimens.from(requireContext())
        // One pool per view, handed to the adapter and cleared in onDestroyView.
        val pool = RecyclerView.RecycledViewPool()

        list.layoutManager = HomeCenteringLayoutManager(requireContext(), dimens.rowGap)
        list.setHasFixedSize(false)
        list.itemAnimator = null
        list.setItemViewCacheSize(2)
        list.clipToPadding = false
        list.clipChildren = false
        list.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        // If the activity does not implement Callback, this is null and item clicks do nothing.
        val callback = activity as? Callback

        adapter = HomeSectionAdapter(
            hostList = list,
            dims = dimens,
            sharedPool = pool,
            onOpenSingle = { id -> callback?.openSingle(id) },
            onOpenQuery = { title, params -> callback?.openQuery(title, params) },
        )
        list.adapter = adapter

        retryBtn.setOnClickListener { retryBootstrap() }

        loadData()
    }

    private fun loadData() {
        val raw = AppState.homeJson
        if (raw.isNullOrBlank()) {
            showError("داده‌ای برای صفحه اصلی یافت نشد")
            return
        }

        val widgets = HomeParser.parseWidgets(raw)
        // Parse output and built sections are checked separately, so an empty widget list and an
        // empty section list show different messages.
        if (widgets.isEmpty()) {
            showError("داده‌ای برای صفحه اصلی یافت نشد")
            return
        }

        val sections = HomeSectionBuilder.build(widgets)
        if (sections.isEmpty()) {
            showError("لیست خالی است")
            return
        }

        hideError()
        val ad = adapter ?: return
        // The lambda runs once the list has been committed to the adapter.
        ad.submitList(sections) {
            // Focus the hero row once, only if nothing else has taken focus meanwhile
            if (!initialFocusRequested && ad.hasHero()) {
                initialFocusRequested = true
                // Posting defers focusing until after layout. The checks skip it if the fragment
                // was removed or hidden, the view detached, or the adapter replaced by a newer
                // view's adapter.
                list.post {
                    if (!isAdded || isHidden) return@post
                    if (!list.isAttachedToWindow || adapter !== ad) return@post
                    if (!list.hasFocus()) ad.focusHeroFirstItem()
                }
            }
        }
    }

    private fun retryBootstrap() {
        showError("در حال تلاش مجدد...")
        // bootstrap blocks, so it runs off the main thread. Both outcomes are posted back through
        // mainHandler because views may only be touched on the main thread.
        executor.execute {
            try {
                // Progress reports from bootstrap are ignored.
                ApiBootstrapper.bootstrap(requireContext()) { _ -> }
                mainHandler.post { loadData() }
            } catch (t: Throwable) {
                mainHandler.post { showError(UserVisibleError.fromThrowable(t, "خطا در دریافت داده")) }
            }
        }
    }

    private fun showError(msg: String) {
        errorWrap.visibility = View.VISIBLE
        // The message is passed through sanitize, with a generic fallback text.
        errorText.text = UserVisibleError.sanitize(msg, "خطا در دریافت داده")
        list.visibility = View.GONE
    }

    private fun hideError() {
        errorWrap.visibility = View.GONE
        list.visibility = View.VISIBLE
    }

    fun recenterOnFocus() {
        adapter?.recenterOnFocused()
    }

    fun focusFirstRowFromHero() {
        adapter?.focusFirstRowFromHero()
    }

    fun focusHeroFirstItem() {
        val ad = adapter
        if (ad != null) {
            ad.focusHeroFirstItem()
        } else {
            // Without an adapter, one more attempt is made after the view's next post. With no
            // view, nothing happens.
            view?.post { adapter?.focusHeroFirstItem() }
        }
    }

    data class FocusSnapshot(
        val sectionPos: Int,
        val itemPos: Int,
        val isHero: Boolean,
        val sectionKey: String? = null,
        val postId: Long? = null,
    )

    fun captureFocusSnapshot(): FocusSnapshot? = adapter?.captureFocusSnapshot()

    fun restoreFocusSnapshot(snapshot: FocusSnapshot, onDone: (() -> Unit)? = null) {
        val ad = adapter
        if (ad != null) {
            ad.restoreFocusSnapshot(snapshot, onDone)
        } else {
            // onDone still runs without an adapter, so the caller's continuation is never left
            // waiting.
            onDone?.invoke()
        }
    }

    override fun onDestroyView() {
        if (::list.isInitialized) {
            // Detaching the adapter and layout manager and clearing the pool drops references to
            // the old view hierarchy. Nulling adapter makes pending posts fail their adapter
            // identity check.
            list.adapter = null
            list.layoutManager = null
            list.recycledViewPool.clear()
        }
        adapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Lets a running retry finish, then ends the worker thread.
        executor.shutdown()
        super.onDestroy()
    }

    companion object {
        fun newInstance(): HomeFragment = HomeFragment()
    }
}
