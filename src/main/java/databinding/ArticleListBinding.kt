/*
 * View binding for the article list: inflate builds the layout and hands it to bind, which casts
 * the root to SwipeRefreshLayout and looks up the refresh and recycler views.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dk.watchmedier.itwatch.R

/** View binding of layout/article_list.xml. */
class ArticleListBinding private constructor(
    val root: SwipeRefreshLayout,
    val swipeRefresh: SwipeRefreshLayout,
    val recyclerView: RecyclerView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ArticleListBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ArticleListBinding {
            // Passing the parent while not attaching lets the inflater apply the root's layout
            // parameters from that parent, and attaching is then done explicitly below.
            val root = inflater.inflate(R.layout.article_list, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): ArticleListBinding {
            val root = view as SwipeRefreshLayout
            return ArticleListBinding(
                root,
                root.findViewById(R.id.swipe_refresh),
                root.findViewById(R.id.recycler_view)
            )
        }
    }
}
