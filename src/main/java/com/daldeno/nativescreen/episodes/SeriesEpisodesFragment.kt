/*
 * Hosts the series episode screen inside the calling Activity. newInstance packs the post id,
 * title, playonline JSON, subscriber status and an optional starting season and part into
 * arguments. onCreateView reads them back and builds a SeriesEpisodesScreenView, and an episode
 * chosen there is forwarded to the Activity if it implements Callback. The view is kept from
 * onCreateView to onDestroyView so that restoreFocusFromChild can reach it.
 */
package com.daldeno.nativescreen.episodes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

/**
 * Series details and episodes as a [Fragment] hosted in the calling Activity.
 */
class SeriesEpisodesFragment : Fragment() {

    /**
     * Implemented by the host Activity. onCreateView finds it with a safe cast, so when the
     * Activity does not implement it, choosing an episode does nothing.
     */
    interface Callback {
        fun openPlayerForEpisode(
            postId: Long,
            title: String?,
            subscriberStatus: Any?,
            season: Int,
            part: Int,
        )
    }

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever the fragment has no
     * view.
     */
    private var screenView: SeriesEpisodesScreenView? = null

    /** Restores the screen's last focus on the next view pass. */
    fun restoreFocusFromChild() {
        // With no view, view is null and nothing is posted. Otherwise the call waits until the
        // view's queued work runs, and screenView is read only then.
        view?.post { screenView?.restoreLastFocus() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Absent arguments fall back to 0 for the post id and -1 for season and part. newInstance
        // leaves out negative season and part values, so -1 always means no starting episode was
        // given.
        val postId = arguments?.getLong(ARG_POST_ID) ?: 0L
        val title = arguments?.getString(ARG_TITLE)
        val playonline = arguments?.getString(ARG_PLAYONLINE)
        val subStatus = arguments?.getString(ARG_SUB_STATUS)
        val initSeason = arguments?.getInt(ARG_INIT_SEASON, -1) ?: -1
        val initPart = arguments?.getInt(ARG_INIT_PART, -1) ?: -1
        // Read once here; the lambda below keeps this reference for the life of the view.
        val cb = activity as? Callback
        return SeriesEpisodesScreenView(
            context = requireContext(),
            postId = postId,
            title = title,
            subscriberStatus = subStatus,
            playonlineJson = playonline,
            initialSeason = initSeason,
            initialPart = initPart,
            onPlayEpisode = { s, p ->
                cb?.openPlayerForEpisode(postId, title, subStatus, s, p)
            },
        ).apply {
            // State saving is off for the view and its children, so a recreated screen starts from
            // its arguments rather than from restored child state.
            isSaveEnabled = false
            isSaveFromParentEnabled = false
            screenView = this
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Temporarily steps aside so Back reaches the next handler in the dispatcher.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Without disabling first, the re-dispatched press would reach this same
                    // callback again. Re-enabling afterwards keeps it in place for the next press.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            },
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference lets the screen view be collected while the fragment itself stays
        // alive.
        screenView = null
    }

    companion object {
        private const val ARG_POST_ID = "post_id"
        private const val ARG_TITLE = "title"
        private const val ARG_PLAYONLINE = "playonline"
        private const val ARG_SUB_STATUS = "subscriber_status"
        private const val ARG_INIT_SEASON = "init_season"
        private const val ARG_INIT_PART = "init_part"

        /**
         * Blank title and playonline, a null status and negative season or part are left out of
         * the bundle, so onCreateView reads them as null or -1. A status of any type is stored as
         * its toString text. Example: newInstance(5, "", null, 1, 2) stores post id 5, status "1"
         * and season 2 only.
         */
        fun newInstance(
            postId: Long,
            title: String?,
            playonlineJson: String?,
            subscriberStatus: Any?,
            initialSeason: Int = -1,
            initialPart: Int = -1,
        ): SeriesEpisodesFragment = SeriesEpisodesFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_POST_ID, postId)
                if (!title.isNullOrBlank()) putString(ARG_TITLE, title)
                if (!playonlineJson.isNullOrBlank()) putString(ARG_PLAYONLINE, playonlineJson)
                if (subscriberStatus != null) putString(ARG_SUB_STATUS, subscriberStatus.toString())
                if (initialSeason >= 0) putInt(ARG_INIT_SEASON, initialSeason)
                if (initialPart >= 0) putInt(ARG_INIT_PART, initialPart)
            }
        }
    }
}
