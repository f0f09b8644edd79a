/*
 * Shows one post's detail screen by building a SingleScreenView for the post id in the arguments,
 * and forwards the view's navigation events to the host activity when the activity implements
 * Callback. Focus state is captured when the view is destroyed and kept on the fragment instance,
 * so a view rebuilt later, for example on return from the back stack, starts with the previous
 * focus. Focus changes are posted to the view's message queue and guarded by a shared counter, so
 * a newer explicit request cancels older pending ones and any pending automatic restore. Back
 * presses go first to the screen while it is visible.
 */
package com.daldeno.nativescreen.single

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

class SingleFragment : Fragment() {

    /**
     * Implemented by the host activity; if the activity does not implement it, every navigation
     * event from the view is silently dropped by the safe calls below.
     */
    interface Callback {
        fun openSingle(id: Long)
        fun openEpisodes(postId: Long, title: String?, playonlineJson: String?, subscriberStatus: Any?)
        fun openActorQuery(actorName: String)
        fun openDirectorQuery(directorName: String)
        fun openMetaQuery(metaKey: String, metaValue: String, title: String?)
        fun openPlayer(
            mode: String,
            postId: Long,
            type: String?,
            title: String?,
            season: Int,
            part: Int,
            trailerUrl: String?,
            subscriberStatus: Any?
        )
    }

    /**
     * Lives on the fragment instance and is never reset, so only the very first onResume skips the
     * automatic focus restore; resumes after the view is rebuilt do restore.
     */
    private var hasResumedOnce = false
    private var screenView: SingleScreenView? = null
    /**
     * Only held in memory, never written to the saved instance state, so it is lost if the
     * fragment instance itself is recreated.
     */
    private var retainedFocusState: Bundle? = null
    /**
     * Bumped by every explicit focus request; a posted runnable acts only if the value is still
     * the one it captured.
     */
    private var focusRestoreToken = 0

    fun restoreFocusFromChild() {
        postExplicitRestore { it.restoreLastFocus() }
    }

    fun focusEpisodesButton() {
        postExplicitRestore { it.focusEpisodesButton() }
    }

    fun focusPlayButton() {
        postExplicitRestore { it.focusPlayButton() }
    }

    fun focusTrailerButton() {
        postExplicitRestore { it.focusTrailerButton() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Missing arguments give post id 0.
        val postId = arguments?.getLong(ARG_POST_ID) ?: 0L
        val callback = activity as? Callback
        return SingleScreenView(
            context = requireContext(),
            postId = postId,
            restoredFocusState = retainedFocusState,
            onOpenSingle = { id -> callback?.openSingle(id) },
            onOpenActorQuery = { actorName -> callback?.openActorQuery(actorName) },
            onOpenDirectorQuery = { directorName -> callback?.openDirectorQuery(directorName) },
            onOpenMetaQuery = { key, value, title -> callback?.openMetaQuery(key, value, title) },
            onOpenEpisodes = { id, title, playonlineJson, subscriberStatus ->
                callback?.openEpisodes(id, title, playonlineJson, subscriberStatus)
            },
            onOpenPlayer = { mode, id, type, title, season, part, trailerUrl, subscriberStatus ->
                callback?.openPlayer(
                    mode,
                    id,
                    type,
                    title,
                    season,
                    part,
                    trailerUrl,
                    subscriberStatus
                )
            }
        ).also {
            // Framework view-state saving is off for the screen and its children, so focus comes
            // back only through retainedFocusState.
            it.isSaveEnabled = false
            it.isSaveFromParentEnabled = false
            screenView = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The screen, while shown, gets the first chance to consume back; hidden
                    // under another screen it leaves back to the one on top.
                    val handled = isVisible && screenView?.handleBackPressed() == true
                    // Disabling this callback before re-dispatching lets the dispatcher fall
                    // through to the next enabled callback or the activity default instead of
                    // calling this one again; it is re-enabled so later presses reach the screen.
                    if (!handled) {
                        isEnabled = false
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        )
    }

    override fun onResume() {
        super.onResume()
        if (hasResumedOnce) {
            postAutoRestore()
        } else {
            hasResumedOnce = true
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) postAutoRestore()
    }

    // Skipped if an explicit focus request is posted before this runs.
    private fun postAutoRestore() {
        // Reads the counter without bumping it. Example: the value is 3 when the auto restore is
        // posted, then focusPlayButton makes it 4, so this runnable sees 4 and returns while the
        // play button gets focus.
        val token = focusRestoreToken
        view?.post {
            if (focusRestoreToken != token) return@post
            screenView?.restoreLastFocus()
        }
    }

    private fun postExplicitRestore(action: (SingleScreenView) -> Unit) {
        // The counter is bumped even when there is no view to post to, so any pending request is
        // still cancelled.
        val token = ++focusRestoreToken
        view?.post {
            if (focusRestoreToken != token) return@post
            screenView?.let(action)
        }
    }

    override fun onDestroyView() {
        // Captured before screenView is cleared; afterwards there is nothing left to read it from.
        retainedFocusState = screenView?.captureFocusState()
        screenView = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_POST_ID = "post_id"

        fun newInstance(postId: Long): SingleFragment {
            return SingleFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_POST_ID, postId)
                }
            }
        }
    }
}
