/*
 * View binding for the initial loading screen: inflate builds the layout, and bind casts the root
 * to LinearLayout and then looks up the progress bar, message text and retry button.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import dk.watchmedier.itwatch.R

/** View binding of layout/initial_loading.xml. */
class InitialLoadingBinding private constructor(
    val root: LinearLayout,
    val progressBar: ProgressBar,
    val tvMessage: TextView,
    val btnRetry: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): InitialLoadingBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): InitialLoadingBinding {
            // The parent is passed only to derive the root's layout params, and attachToRoot is
            // false, so the flag below alone decides attachment.
            val root = inflater.inflate(R.layout.initial_loading, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): InitialLoadingBinding {
            val root = view as LinearLayout
            return InitialLoadingBinding(
                root,
                root.findViewById(R.id.progress_bar),
                root.findViewById(R.id.tv_message),
                root.findViewById(R.id.btn_retry)
            )
        }
    }
}
