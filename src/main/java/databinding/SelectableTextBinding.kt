/*
 * Wraps an inflated selectable-text item: bind casts the root to LinearLayout and requires the
 * content and subtitle text views, throwing NullPointerException with the missing resource name.
 */
package databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import dk.watchmedier.itwatch.R

/** The views of R.layout.selectable_text. */
class SelectableTextBinding private constructor(
    val root: LinearLayout,
    val contentView: TextView,
    val subtitleView: TextView,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): SelectableTextBinding = SelectableTextBinding(
                view as LinearLayout,
                view.requireArticleView(R.id.content_view),
                view.requireArticleView(R.id.subtitle_view),
            )
    }
}
