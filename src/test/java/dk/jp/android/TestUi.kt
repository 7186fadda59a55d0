/*
 * Helpers shared by the test classes for waiting on the paused main looper and for listing the
 * views actually on screen.
 */
package dk.jp.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the paused main looper, moving its clock on [stepMillis] at a time, until [done] holds or [seconds] of real
 * time have passed (the app's background work runs meanwhile); then runs what is due.
 */
fun idleUntil(seconds: Int = 10, stepMillis: Long = 100, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < end) {
        // idleFor moves the looper clock forward so delayed posts come due; the real sleep lets
        // background threads progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
        Thread.sleep(20)
    }
    // A last pass runs whatever is due, after a timeout too.
    shadowOf(Looper.getMainLooper()).idle()
}

/** [view] and the views under it that are shown, each parent before its children. */
fun shownViews(view: View): List<View> =
    if (!view.isShown) emptyList()
    else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shownViews(g.getChildAt(it)) } } ?: emptyList())
