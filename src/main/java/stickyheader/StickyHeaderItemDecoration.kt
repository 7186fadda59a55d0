/*
 * Draws one pinned header over a RecyclerView. On each draw pass, onDrawOver finds the header
 * position for the topmost child. headerFor then returns a measured view, cached in header and
 * headerPosition, and the next visible header row pushes that view upward. refreshHeader empties
 * the cache so the next pass rebuilds the view from the adapter.
 */
package stickyheader

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/** Draws the header of the topmost visible row over the list, pushed up by the next header. */
class StickyHeaderItemDecoration(
    private val recyclerView: WeakReference<RecyclerView>,
    private val adapter: StickyHeaderAdapter
) : RecyclerView.ItemDecoration() {

    /**
     * Reused by headerFor only while headerPosition matches the requested position, so a change of
     * header section always builds and binds a fresh view.
     */
    private var header: View? = null
    private var headerPosition = RecyclerView.NO_POSITION

    /** Drops the drawn header, so it is made again from the adapter's current items. */
    fun refreshHeader() {
        header = null
        headerPosition = RecyclerView.NO_POSITION
        recyclerView.get()?.invalidateItemDecorations()
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        // Child 0 is the topmost laid-out row; an empty list draws nothing.
        val topChild = parent.getChildAt(0) ?: return
        val topPosition = parent.getChildAdapterPosition(topChild)
        if (topPosition == RecyclerView.NO_POSITION) return
        val position = adapter.getHeaderPositionForItem(topPosition)
        if (position == RecyclerView.NO_POSITION) return

        val view = headerFor(parent, position)
        // The next header row, when it reaches the pinned one, pushes it up.
        val contact = (0 until parent.childCount).map { parent.getChildAt(it) }.firstOrNull { child ->
            child.bottom > view.height && child.top <= view.height
        }
        val contactPosition = contact?.let { parent.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
        // Example: the pinned header is 40 px tall and the row spanning y = 40 is a header with
        // top 25, so the offset is 25 − 40 = −15 and the pinned header moves up 15 px. A plain
        // item or the pinned header itself leaves the offset at 0.
        val offset = if (contact != null && contactPosition != position && contactPosition >= 0 &&
            adapter.isHeader(contactPosition)) (contact.top - view.height).toFloat() else 0f

        // save and restore undo the translation, so later drawing on this canvas is not shifted.
        c.save()
        c.translate(0f, offset)
        view.draw(c)
        c.restore()
    }

    private fun headerFor(parent: RecyclerView, position: Int): View {
        val cached = header
        if (cached != null && headerPosition == position) return cached
        val view = adapter.createHeaderView(parent, position)
        adapter.bindHeaderView(view, position)
        // Width is forced to the list's width and height left unspecified; getChildMeasureSpec
        // then subtracts the list's padding and applies the layout params, which default to full
        // width and wrapped height.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        val lp = view.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.measure(
            ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, lp.width),
            ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, lp.height)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        header = view
        headerPosition = position
        return view
    }
}
