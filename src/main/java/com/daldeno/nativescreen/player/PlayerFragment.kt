package com.daldeno.nativescreen.player

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

/**
 * Hosts a [PlayerScreenView] built from the fragment arguments. Back presses go to the
 * player view first; close and episode-list requests are forwarded to the hosting
 * activity when it implements [Callback].
 */
class PlayerFragment : Fragment() {

    /**
     * Optional interface for the hosting activity to handle close and episode-list
     * requests coming from the player.
     */
    interface Callback {
        fun onClosePlayer()

        fun openEpisodesFromPlayer(
            postId: Long,
            title: String,
            subscriberStatus: String,
            season: Int,
            part: Int,
        )
    }

    private var screenView: PlayerScreenView? = null
    private var backCallback: OnBackPressedCallback? = null

    /**
     * Switches season/episode inside the current player view, if there is one.
     */
    fun switchEpisodeInPlace(season: Int, part: Int) {
        screenView?.switchEpisodeInPlace(season, part)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val args = arguments
        // Missing arguments fall back to online mode, post id 0 and season and part -1.
        val mode = args?.getString(ARG_MODE) ?: "online"
        val postId = args?.getLong(ARG_POST_ID) ?: 0L
        val type = args?.getString(ARG_TYPE)
        val title = args?.getString(ARG_TITLE)
        val season = args?.getInt(ARG_SEASON, -1) ?: -1
        val part = args?.getInt(ARG_PART, -1) ?: -1
        val trailerUrl = args?.getString(ARG_TRAILER_URL)
        val subStatus = args?.getString(ARG_SUB_STATUS)

        // Looked up once per view creation; without a Callback host, episode requests are dropped
        // and close goes through the back chain.
        val hostCallback = activity as? Callback

        val view = PlayerScreenView(
            context = requireContext(),
            mode = mode,
            postId = postId,
            type = type,
            title = title,
            season = season,
            part = part,
            trailerUrl = trailerUrl,
            subscriberStatus = subStatus,
            onClose = {
                // Let the host close the player if it can, otherwise go through the back chain.
                if (hostCallback != null) {
                    hostCallback.onClosePlayer()
                } else {
                    requestClose()
                }
            },
            onOpenEpisodes = { postId, title, subscriberStatus, season, part ->
                hostCallback?.openEpisodesFromPlayer(
                    postId,
                    title,
                    subscriberStatus,
                    season,
                    part,
                )
            },
        )
        // The view is rebuilt from the arguments each time, so its own saved state is not written
        // or restored.
        view.isSaveEnabled = false
        view.isSaveFromParentEnabled = false
        screenView = view
        return view
    }

    override fun onResume() {
        super.onResume()
        screenView?.onHostResume()
    }

    override fun onPause() {
        // The view is told before super.onPause, the reverse of onResume, so it pauses while the
        // fragment is still resumed.
        screenView?.onHostPause()
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Hidden under the episodes screen it opens, the player leaves back to that screen.
                val handled = isVisible && screenView?.handleBackPressed() == true
                if (!handled) {
                    requestClose()
                }
            }
        }
        // Tied to the view lifecycle so the callback is removed with the view and not kept across
        // view recreation.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback!!)
    }

    private fun requestClose() {
        // Disable our own callback for one dispatch so the back press reaches the next handler.
        val dispatcher = requireActivity().onBackPressedDispatcher
        val currentBack = backCallback
        if (currentBack != null && currentBack.isEnabled) {
            // With this callback enabled, onBackPressed would call handleOnBackPressed again and
            // loop back into requestClose.
            currentBack.isEnabled = false
            dispatcher.onBackPressed()
            // Re-enabled right after the dispatch so later back presses reach the player view
            // again.
            currentBack.isEnabled = true
        } else {
            dispatcher.onBackPressed()
        }
    }

    override fun onDestroyView() {
        // Cleared before release so a late back press finds no callback and uses the plain
        // dispatch in requestClose.
        backCallback = null
        screenView?.release()
        screenView = null
        super.onDestroyView()
    }

    companion object {
        // Argument keys.
        private const val ARG_MODE = "mode"
        private const val ARG_POST_ID = "post_id"
        private const val ARG_TYPE = "type"
        private const val ARG_TITLE = "title"
        private const val ARG_SEASON = "season"
        private const val ARG_PART = "part"
        private const val ARG_TRAILER_URL = "trailer_url"
        private const val ARG_SUB_STATUS = "subscriber_status"

        /**
         * Builds the fragment with its argument Bundle. Blank type, title and trailer url
         * and a null subscriber status are left out of the arguments.
         */
        fun newInstance(
            mode: String,
            postId: Long,
            type: String?,
            title: String?,
            season: Int,
            part: Int,
            trailerUrl: String?,
            subscriberStatus: Any?,
        ): PlayerFragment = PlayerFragment().apply {
            val b = Bundle()
            b.putString(ARG_MODE, mode)
            b.putLong(ARG_POST_ID, postId)
            if (!type.isNullOrBlank()) b.putString(ARG_TYPE, type)
            if (!title.isNullOrBlank()) b.putString(ARG_TITLE, title)
            b.putInt(ARG_SEASON, season)
            b.putInt(ARG_PART, part)
            if (!trailerUrl.isNullOrBlank()) b.putString(ARG_TRAILER_URL, trailerUrl)
            // Any value is stored by its toString; null leaves the key out and the fragment reads
            // a null status.
            if (subscriberStatus != null) b.putString(ARG_SUB_STATUS, subscriberStatus.toString())
            arguments = b
        }
    }

    /**
     * A fragment without arguments matches only post id 0.
     */
    fun matchesPost(postId: Long): Boolean = (arguments?.getLong(ARG_POST_ID) ?: 0L) == postId
}
