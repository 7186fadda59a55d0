/*
 * View binding for the empty search result: inflate creates the layout, and bind casts its
 * FrameLayout root and finds the message text.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import dk.watchmedier.itwatch.R

/** View binding of layout/search_no_results.xml. */
class SearchNoResultsBinding private constructor(
    val root: FrameLayout,
    val message: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): SearchNoResultsBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SearchNoResultsBinding {
            val root = inflater.inflate(R.layout.search_no_results, parent, false)
            // A true flag with a null parent attaches nothing, and the binding is returned either
            // way.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Any root other than a FrameLayout throws ClassCastException.
         */
        @JvmStatic
        fun bind(view: View) = SearchNoResultsBinding(
            view as FrameLayout,
            view.findViewById(R.id.message),
        )
    }
}
