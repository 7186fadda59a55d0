/*
 * Wraps the debug overlay layout: bind casts the given view to its FrameLayout root and fetches
 * the label child, failing at once when it is missing.
 */
package databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import dk.watchmedier.itwatch.R

/** The views of R.layout.article_content_debug_overlay. */
class ArticleContentDebugOverlayBinding private constructor(
    val root: FrameLayout,
    val label: TextView,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): ArticleContentDebugOverlayBinding = ArticleContentDebugOverlayBinding(
                view as FrameLayout,
                view.requireArticleView(R.id.label),
            )
    }
}
