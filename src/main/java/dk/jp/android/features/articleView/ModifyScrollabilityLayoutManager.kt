/*
 * Gates both scroll-direction queries behind one flag that is set from outside. Both
 * requestChildRectangleOnScreen overloads share one focus check, and they return false to report
 * that no scroll happened.
 */
package dk.jp.android.features.articleView

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A LinearLayoutManager whose scrolling can be switched off, and which does not
 * scroll to make a child visible if the focused child of that child is a TextView.
 */
internal class ModifyScrollabilityLayoutManager(context: Context) : LinearLayoutManager(context) {
    private var scrollingEnabled: Boolean = true

    fun isFocusedChildNotText(view: View): Boolean {
        // A child that is not a ViewGroup has no focused child, so the safe cast gives null. Null
        // is not a TextView, so the result is true and the scroll request goes ahead.
        return ((view as? ViewGroup)?.focusedChild is TextView).not()
    }

    fun setScrollingEnabled(value: Boolean) {
        scrollingEnabled = value
    }

    override fun canScrollVertically(): Boolean {
        // When the flag is off, both directions report false, so the list neither drags nor
        // flings. When it is on, super still decides.
        return scrollingEnabled && super.canScrollVertically()
    }

    override fun canScrollHorizontally(): Boolean {
        return scrollingEnabled && super.canScrollHorizontally()
    }

    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean): Boolean {
        // Declining here stops focus changes inside a text child from pulling the list. The other
        // overload applies the same rule.
        return if (isFocusedChildNotText(child)) {
            super.requestChildRectangleOnScreen(parent, child, rect, immediate)
        } else false
    }

    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
        return if (isFocusedChildNotText(child)) {
            super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
        } else false
    }
}
