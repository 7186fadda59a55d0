package dk.jp.android.features.shared

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import databinding.FragmentErrorBinding
import java.lang.ref.WeakReference

/**
 * A simple [BaseFragment] subclass.
 * Use the [ErrorFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class ErrorFragment : BaseFragment() {

    private var errorText: String? = null
    private var retryText: String? = null

    private var listener: WeakReference<OnFragmentInteractionListener>? = null

    /**
     * The texts travel in arguments because fragment arguments are restored when the fragment is
     * recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            errorText = it.getString(ARG_ERROR_TEXT)
            retryText = it.getString(ARG_RETRY_TEXT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = FragmentErrorBinding.inflate(inflater, container, false)

        // Only the parent fragment can be the listener; a host activity alone makes view creation
        // throw.
        val parent = parentFragment
        if (parent is OnFragmentInteractionListener) {
            // Weak, so this fragment never keeps its parent alive.
            listener = WeakReference(parent)
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }

        view.apply {
            this.errorText.text = this@ErrorFragment.errorText
            retryButton.apply {
                this.text = this@ErrorFragment.retryText
                setOnClickListener {
                    retry()
                }
            }
        }
        return view.root
    }

    override fun onDetach() {
        // After detach, retry does nothing.
        listener = null
        super.onDetach()
    }

    fun retry() {
        listener?.get()?.onRetry()
    }

    /**
     * This interface must be implemented by the parent of this fragment to
     * pass data/messages to the host
     *
     */
    interface OnFragmentInteractionListener {
        fun onRetry()
    }

    companion object {
        private const val ARG_ERROR_TEXT = "errorText"
        private const val ARG_RETRY_TEXT = "retryText"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param errorText the text to show when the view has an error.
         * @param retryText the text on the button for retry
         * @return A new instance of fragment ErrorFragment.
         */
        fun newInstance(errorText: String, retryText: String) =
            ErrorFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ERROR_TEXT, errorText)
                    putString(ARG_RETRY_TEXT, retryText)
                }
            }
    }
}
