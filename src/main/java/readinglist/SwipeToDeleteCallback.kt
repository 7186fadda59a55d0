/*
 * Handles swipes in both directions and paints the uncovered strip behind a row.
 */
package readinglist

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Rows swipe away to either side over a red background; the subclass deletes in onSwiped. */
abstract class SwipeToDeleteCallback : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
    /**
     * One paint is created once and reused on every frame.
     */
    private val paint = Paint().apply { color = Color.rgb(0xC6, 0x28, 0x28) }

    /**
     * The drag flags are 0, so no move is ever started.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        val row = viewHolder.itemView
        // Swiping right (dX > 0) paints from the row's left edge over the swipe distance; for
        // example, dX 120 on a row at left 0 fills 0 to 120. Swiping left paints the same width in
        // from the right edge.
        if (dX > 0) c.drawRect(row.left.toFloat(), row.top.toFloat(), row.left + dX, row.bottom.toFloat(), paint)
        else if (dX < 0) c.drawRect(row.right + dX, row.top.toFloat(), row.right.toFloat(), row.bottom.toFloat(), paint)
        // Called after the background is painted, so the row, shifted by dX, is drawn on top of
        // it.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
