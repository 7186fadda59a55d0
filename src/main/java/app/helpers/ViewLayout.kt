package app.helpers

import android.view.View

/**
 * Calls onLayout on each layout change of the view and removes the listener the first time it
 * returns true.
 */
fun View.addLayoutListenerUntil(onLayout: (View) -> Boolean) {
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            if (onLayout.invoke(v)) {
                v.removeOnLayoutChangeListener(this)
            }
        }
    })
}
