/*
 * Starts the given transition on a ViewGroup by going to a Scene built from that same group;
 * animateTransition only forwards to beginTransition.
 */
package app.article.podcast

import android.transition.Scene
import android.transition.Transition
import android.transition.TransitionManager
import android.view.ViewGroup

fun beginTransition(mainHolder: ViewGroup, transitionSet: Transition) {
    TransitionManager.go(Scene(mainHolder), transitionSet)
}

fun animateTransition(mainHolder: ViewGroup, transitionSet: Transition) {
    beginTransition(mainHolder, transitionSet)
}
