package com.daldeno.nativescreen.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.daldeno.AppState
import com.daldeno.MainActivity

/**
 * اسکرین خرید اشتراک؛ محتوای آن یک View سفارشی ([PurchaseScreenView]) است.
 */
class PurchaseFragment : Fragment() {

    /** اکتیویتی میزبان برای باز کردن صفحهٔ حساب کاربری این را پیاده می‌کند. */
    interface Callback {
        /**
         * Called from the screen view's account action; a host activity that does not implement
         * this interface makes that action do nothing.
         */
        fun openAccount()
    }

    private var screenView: PurchaseScreenView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // A missing base is passed on as an empty string.
        val apiBase = AppState.apiBase.orEmpty()
        val view = PurchaseScreenView(
            context = requireContext(),
            apiBase = apiBase,
            onOpenAccount = { (activity as? Callback)?.openAccount() },
            onAuthExpired = { (activity as? MainActivity)?.refreshAccountMenu() },
        )
        // State saving is turned off for the view, so it is rebuilt fresh each time rather than
        // restoring its own saved state.
        view.isSaveEnabled = false
        view.isSaveFromParentEnabled = false
        screenView = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // اول خود PurchaseScreenView فرصت هندل کردن back را دارد؛ در غیر این صورت
        // back به هندلرهای بعدی اکتیویتی سپرده می‌شود.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A null or hidden view counts as unhandled, so back still reaches the activity.
                val handled = isVisible && screenView?.handleBackPressed() == true
                if (!handled) {
                    // Disabled while re-dispatching, or the dispatcher would call this callback
                    // again and loop; re-enabled so later presses reach the view first.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
        // Tied to the view lifecycle, so the callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released so the fragment holds no destroyed view between onDestroyView and the next
        // onCreateView.
        screenView = null
    }

    companion object {
        fun newInstance(): PurchaseFragment = PurchaseFragment()
    }
}
