/*
 * View binding for the reading list: inflate creates the layout, and bind casts its FrameLayout
 * root and looks up the recycler, the empty-state text and the loading spinner.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.watchmedier.itwatch.R

/** View binding of layout/reading_list.xml. */
class ReadingListBinding private constructor(
    val root: FrameLayout,
    val recyclerView: RecyclerView,
    val emptyView: TextView,
    val loadingView: ProgressBar,
) {
    companion object {
        /**
         * The short form inflates with no parent, so the root gets no layout params from a
         * container and is not attached.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ReadingListBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ReadingListBinding {
            val root = inflater.inflate(R.layout.reading_list, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The lookups follow constructor order: recycler, empty view, then loading view.
         */
        @JvmStatic
        fun bind(view: View) = ReadingListBinding(
            view as FrameLayout,
            view.findViewById(R.id.recycler_view),
            view.findViewById(R.id.empty_view),
            view.findViewById(R.id.loading_view),
        )
    }
}
