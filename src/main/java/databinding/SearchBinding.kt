/*
 * View binding for search: inflate creates the layout, and bind casts its FrameLayout root and
 * looks up a StatefullRecyclerView, a LinearLayout empty view and a loading ProgressBar.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import dk.jp.android.features.shared.StatefullRecyclerView
import dk.watchmedier.itwatch.R

/** View binding of layout/search.xml. */
class SearchBinding private constructor(
    val root: FrameLayout,
    val recyclerView: StatefullRecyclerView,
    val emptyView: LinearLayout,
    val loadingView: ProgressBar,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): SearchBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SearchBinding {
            // Inflating against the parent without attaching gives the root that parent's layout
            // params, and attaching follows only when the flag is true and the parent is non-null.
            val root = inflater.inflate(R.layout.search, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View) = SearchBinding(
            view as FrameLayout,
            view.findViewById(R.id.recycler_view),
            view.findViewById(R.id.empty_view),
            view.findViewById(R.id.loading_view),
        )
    }
}
