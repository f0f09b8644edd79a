/*
 * Hosts an AccountScreenView built in code. It keeps a reference to the view only between
 * onCreateView and onDestroyView, so onResume can ask it for its initial focus.
 */
package com.daldeno.nativescreen.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class AccountFragment : Fragment() {
    private var screenView: AccountScreenView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return AccountScreenView(requireContext()).also {
            it.isSaveEnabled = false
            it.isSaveFromParentEnabled = false
            screenView = it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        screenView = null
    }

    override fun onResume() {
        super.onResume()
        // Posting delays the focus request until the queued message runs, after layout. The inner
        // null check covers a view that was destroyed in the meantime.
        screenView?.post { screenView?.requestInitialFocus() }
    }

    companion object {
        fun newInstance() = AccountFragment()
    }
}
