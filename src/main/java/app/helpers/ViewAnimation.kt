/*
 * Suspending fades animate alpha to 1 or 0 and resume the caller from the animation's end action,
 * so fades can run one after another.
 */
package app.helpers

import android.view.View
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun View.fadeIn(duration: Long = 200) = suspendCoroutine<Unit> { continuation ->
    animate().alpha(1f).setDuration(duration).withEndAction {
        continuation.resume(Unit)
    }
}

suspend fun View.fadeOut(duration: Long = 200) = suspendCoroutine<Unit> { continuation ->
    animate().alpha(0f).setDuration(duration).withEndAction {
        continuation.resume(Unit)
    }
}
