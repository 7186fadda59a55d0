/*
 * Shows a loading spinner that can switch to a message with a retry button. Retry taps go to the
 * host activity when it implements RetryListener.
 */
package dk.jp.android.features.initialLoading

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import callbacks.RetryListener
import databinding.InitialLoadingBinding
import dk.jp.android.features.shared.BaseFragment

class InitialLoadingFragment : BaseFragment() {

    private var binding: InitialLoadingBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = InitialLoadingBinding.inflate(inflater, container, false)
        binding?.btnRetry?.setOnClickListener { view -> onRetryClick(view) }

        return binding?.root
    }

    override fun onDestroyView() {
        binding = null

        super.onDestroyView()
    }

    fun showMessage(@StringRes messageId: Int?) {
        val message = if (messageId != null) {
            context?.getString(messageId)
        }
        else {
            null
        }

        // A null id, a missing context or a blank string all count as no message; for example,
        // showMessage(null) shows the spinner and hides the button and text.
        val hide = message?.isNotBlank() != true

        // Before onCreateView or after onDestroyView there is no binding, so the call changes
        // nothing.
        val binding = binding ?: return

        binding.progressBar.visibility = if (hide) View.VISIBLE else View.GONE
        binding.btnRetry.visibility = if (hide) View.GONE else View.VISIBLE

        binding.tvMessage.let {
            it.text = message
            it.visibility = if (hide) View.GONE else View.VISIBLE
        }
    }

    private fun onRetryClick(view: View) {
        (lifecycleActivity as? RetryListener)?.onRetry()
    }
}
