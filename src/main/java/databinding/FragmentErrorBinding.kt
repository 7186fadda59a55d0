/*
 * View binding for the error screen: inflate creates the layout, and bind casts the root to
 * LinearLayout and looks up the message text and retry button.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.LinearLayout
import dk.watchmedier.itwatch.R

/** View binding of layout/fragment_error.xml. */
class FragmentErrorBinding private constructor(
    val root: LinearLayout,
    val errorText: TextView,
    val retryButton: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentErrorBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentErrorBinding {
            val root = inflater.inflate(R.layout.fragment_error, parent, false)
            // Only a true flag with a non-null parent adds the view; otherwise the caller receives
            // it detached.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): FragmentErrorBinding {
            // A root that is not a LinearLayout throws ClassCastException.
            val root = view as LinearLayout
            return FragmentErrorBinding(
                root,
                root.findViewById(R.id.error_text),
                root.findViewById(R.id.retry_button)
            )
        }
    }
}
