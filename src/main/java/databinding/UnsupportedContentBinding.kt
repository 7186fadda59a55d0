/*
 * Wraps an inflated unsupported-content item: bind casts the root to LinearLayout and requires the
 * placeholder text view, throwing with the missing id's resource name.
 */
package databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import dk.watchmedier.itwatch.R

/** The views of R.layout.unsupported_content. */
class UnsupportedContentBinding private constructor(
    val root: LinearLayout,
    val tvUnsupportedContentPlaceholder: TextView,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): UnsupportedContentBinding = UnsupportedContentBinding(
                view as LinearLayout,
                view.requireArticleView(R.id.tv_unsupported_content_placeholder),
            )
    }
}
