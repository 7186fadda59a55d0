/*
 * View binding for a search result row: bind takes any View as its root and looks up five text
 * views.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dk.watchmedier.itwatch.R

/** View binding of layout/search_result_item.xml. */
class SearchResultItemBinding private constructor(
    val root: View,
    val sectionName: TextView,
    val delimiter: TextView,
    val date: TextView,
    val title: TextView,
    val teaser: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): SearchResultItemBinding {
            // The two-argument inflate attaches the row to parent and returns parent, not the row.
            inflater.inflate(R.layout.search_result_item, parent)
            // The root is therefore the parent, and each lookup returns the first matching
            // descendant.
            return bind(parent)
        }

        @JvmStatic
        fun bind(view: View) = SearchResultItemBinding(
            view,
            view.findViewById(R.id.section_name),
            view.findViewById(R.id.delimiter),
            view.findViewById(R.id.date),
            view.findViewById(R.id.title),
            view.findViewById(R.id.teaser),
        )
    }
}
