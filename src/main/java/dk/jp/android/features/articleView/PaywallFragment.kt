/*
 * Shows a paywall message and at most one action, chosen from two boolean arguments stored by
 * newInstance. A reached device limit is checked first, then the logged-in case, and otherwise a
 * login prompt is shown. The login action goes to the parent fragment through a weak reference, so
 * the parent must implement OnFragmentInteractionListener. The view fails to be created if it does
 * not.
 */
package dk.jp.android.features.articleView

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import databinding.FragmentPaywallBinding
import dk.jp.android.features.shared.BaseFragment
import dk.watchmedier.itwatch.R
import app.helpers.openLink
import java.lang.ref.WeakReference

/**
 * A simple [Fragment] subclass.
 */
class PaywallFragment : BaseFragment() {
    /**
     * The reference is weak so this fragment does not keep its parent alive. It is set in
     * onCreateView and cleared in onDetach.
     */
    private var listener: WeakReference<OnFragmentInteractionListener>? = null
    private var userLoggedIn = false
    private var hasDeviceLimitReached = false

    private fun openDevicesPage(view: View) {
        val url = "https://account.publisher.example/devices"
        view.openLink(url)
    }

    private fun onLoginClicked(view: View) {
        // Before onCreateView, after onDetach, or once the parent has been collected, the safe
        // calls make the click do nothing.
        listener?.get()?.onLoginRequested()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Missing arguments leave both flags false, which leads to the login prompt.
            userLoggedIn = it.getBoolean(ARG_USER_LOGGED_IN, false)
            hasDeviceLimitReached = it.getBoolean(ARG_HAS_DEVICE_LIMIT_BEEN_REACHED, false)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentPaywallBinding.inflate(inflater, container, false)
        // The device limit wins even when the user is also logged in. With both flags true, the
        // button leads to the devices page rather than to login.
        if (hasDeviceLimitReached) {
            binding.messageText.text = getString(R.string.paywall_devicelimit_reached)
            binding.actionButton.apply {
                text = getString(R.string.paywall_device_limit_admin)
                visibility = View.VISIBLE
                setOnClickListener {
                    openDevicesPage(it)
                }
            }
        } else if (userLoggedIn) {
            binding.messageText.text = getString(R.string.paywall_no_access)
            // A logged-in user without access gets no action, so the button is hidden.
            binding.actionButton.visibility = View.GONE
        } else {
            binding.messageText.text = getString(R.string.paywall_not_loggedin)
            binding.actionButton.apply {
                text = getString(R.string.paywall_login_button_title)
                visibility = View.VISIBLE
                setOnClickListener {
                    onLoginClicked(it)
                }
            }
        }

        // This check runs after inflation but before the view is returned. A parent that is not a
        // listener makes view creation throw a RuntimeException instead of a click being silently
        // ignored.
        if (parentFragment !is OnFragmentInteractionListener) {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        listener = WeakReference(parentFragment as OnFragmentInteractionListener)
        return binding.root
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    companion object {
        private const val ARG_USER_LOGGED_IN = "userLoggedIn"
        private const val ARG_HAS_DEVICE_LIMIT_BEEN_REACHED = "hasDeviceLimitBeenReached"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param isLoggedIn Whether the user is logged in.
         * @param hasTooManyDevices Whether the device limit has been reached.
         * @return A new instance of PaywallFragment.
         */
        fun newInstance(isLoggedIn: Boolean, hasTooManyDevices: Boolean): PaywallFragment = PaywallFragment().apply {
            // These keys are the same constants that onCreate reads back.
            arguments = Bundle().apply {
                putBoolean(ARG_USER_LOGGED_IN, isLoggedIn)
                putBoolean(ARG_HAS_DEVICE_LIMIT_BEEN_REACHED, hasTooManyDevices)
            }
        }
    }

    interface OnFragmentInteractionListener {
        fun onLoginRequested()
    }
}
