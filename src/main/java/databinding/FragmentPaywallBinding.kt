/*
 * View binding for the paywall: inflate creates the layout, and bind casts its LinearLayout root
 * and requires the message text and action button.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import dk.watchmedier.itwatch.R

/** The views of R.layout.fragment_paywall. */
class FragmentPaywallBinding private constructor(
    val root: LinearLayout,
    val messageText: TextView,
    val actionButton: Button,
) {
    companion object {
        /**
         * Inflates with no parent and no attachment.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentPaywallBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentPaywallBinding {
            val root = inflater.inflate(R.layout.fragment_paywall, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * requireArticleView throws NullPointerException carrying the resource name of a missing
         * id, so a layout lacking either view fails at bind time.
         */
        @JvmStatic
        fun bind(view: View): FragmentPaywallBinding = FragmentPaywallBinding(
                view as LinearLayout,
                view.requireArticleView(R.id.message_text),
                view.requireArticleView(R.id.action_button),
            )
    }
}
