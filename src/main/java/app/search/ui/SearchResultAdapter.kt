/*
 * Shows search docs in a RecyclerView, where certain titles turn an entry into a status row
 * instead of a result. setResults replaces the whole list and redraws it. getItemViewType maps
 * each entry's title to a view type, and onCreateViewHolder inflates the matching row for that
 * type. onBindViewHolder then fills only the result rows with item data.
 */
package app.search.ui

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import databinding.SearchNoResultsBinding

import dk.watchmedier.itwatch.R


import model.SearchDoc as SearchItem

class SearchResultAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Only setResults changes this list, so positions stay valid until the next redraw.
     */
    private val items: MutableList<SearchItem> = ArrayList()
    override fun getItemCount(): Int {
        return items.size
    }

    // View types: 0 no more results, 1 search result, 2 loading more, 3 no connection.
    override fun getItemViewType(position: Int): Int {
        val title = items[position].title
        if (title != null) {
            // The hash comparison narrows the choice, but the exact string equality alone decides
            // the type. A null title or any other title falls through to 1, a normal result.
            val hashCode = title.hashCode()
            if (hashCode != -925778958) {
                if (hashCode != 994755612) {
                    if (hashCode == 2094348153 && title == "VIEW_NO_MORE") {
                        return 0
                    }
                } else if (title == "NO_CONNECTION") {
                    return 3
                }
            } else if (title == "VIEW_LOADING_MORE") {
                return 2
            }
        }
        return 1
    }

    fun refresh() {
        notifyDataSetChanged()
    }

    /**
     * Copies newResults into the adapter's own list, so later changes to the caller's list are not
     * seen. A full redraw follows because no per-item changes are reported.
     */
    fun setResults(newResults: List<SearchItem>) {
        items.clear()
        items.addAll(newResults)
        refresh()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SearchResultViewHolder) {
            holder.bind(items[position])
            return
        }
        // Status rows carry no per-item data, so binding them is a no-op.
        if (holder is MessageViewHolder) {
            holder.bind()
        } else if (holder is LoadingMoreViewHolder) {
            holder.bind()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than 1, 2 or 3, such as 0, gets the no-more-results message. For example,
        // the title "NO_CONNECTION" maps to 3 and gets the no-internet text.
        if (viewType != 1) {
            if (viewType != 2) {
                val binding = SearchNoResultsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                val textview = binding.message
                if (viewType == 3) {
                    textview.setText(R.string.loading_no_internet)
                } else {
                    textview.setText(R.string.no_more_search_result)
                }
                return MessageViewHolder(binding.root)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_loading_more, parent, false)
                return LoadingMoreViewHolder(view)
            }
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.search_result_list_item, parent, false)
            return SearchResultViewHolder(view)
        }
    }
}
