/*
 * Wraps an inflated list item: bind casts the root to LinearLayout and requires the inner content
 * layout, throwing if it is absent.
 */
package databinding

import android.view.View
import android.widget.LinearLayout
import dk.watchmedier.itwatch.R

/** The views of R.layout.list. */
class ListBinding private constructor(
    val root: LinearLayout,
    val listContentLayout: LinearLayout,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): ListBinding = ListBinding(
                view as LinearLayout,
                view.requireArticleView(R.id.list_content_layout),
            )
    }
}
