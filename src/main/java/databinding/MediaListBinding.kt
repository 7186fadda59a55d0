/*
 * Wraps an inflated media list: bind casts the root to LinearLayout and requires the title,
 * cross-published byline image, recycler and footer. The footer is typed as a plain View, so any
 * view type under that id satisfies it.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.watchmedier.itwatch.R

/** The views of R.layout.media_list. */
class MediaListBinding private constructor(
    val root: LinearLayout,
    val title: TextView,
    val imgCrossPublishedByline: ImageView,
    val recycler: RecyclerView,
    val footer: View,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): MediaListBinding = MediaListBinding(
                view as LinearLayout,
                view.requireArticleView(R.id.title),
                view.requireArticleView(R.id.img_cross_published_byline),
                view.requireArticleView(R.id.recycler),
                view.requireArticleView(R.id.footer),
            )
    }
}
