/*
 * Contract the sticky header decoration relies on: it maps each item to its header's position,
 * tells header rows apart from items, and builds header views that are created first and then
 * bound.
 */
package stickyheader

import android.view.View
import android.view.ViewGroup

/** An adapter whose header rows stay pinned at the top of the list while their items scroll by. */
interface StickyHeaderAdapter {
    /** Position of the header that [itemPosition] belongs to, or -1 when it has none. */
    fun getHeaderPositionForItem(itemPosition: Int): Int

    fun isHeader(itemPosition: Int): Boolean

    /** Creates a detached view for the header at [headerPosition]. */
    fun createHeaderView(parent: ViewGroup, headerPosition: Int): View

    fun bindHeaderView(header: View, headerPosition: Int)
}
