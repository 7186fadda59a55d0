/*
 * View binding for the article screen: inflate builds the layout and passes it to bind, which
 * casts the root to FrameLayout and requires the recycler and the progress bar.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import dk.watchmedier.itwatch.R

/** The views of R.layout.article_view. */
class ArticleViewBinding private constructor(
    val root: FrameLayout,
    val recyclerView: RecyclerView,
    val progressBar: ProgressBar,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ArticleViewBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ArticleViewBinding {
            val root = inflater.inflate(R.layout.article_view, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Each requireArticleView call throws NullPointerException naming the missing id, so a
         * layout without either child fails here rather than later.
         */
        @JvmStatic
        fun bind(view: View): ArticleViewBinding = ArticleViewBinding(
                view as FrameLayout,
                view.requireArticleView(R.id.recycler_view),
                view.requireArticleView(R.id.progress_bar),
            )
    }
}
