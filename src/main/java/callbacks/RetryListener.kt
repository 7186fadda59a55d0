/*
 * A single callback that a host implements to run a failed load again.
 */
package callbacks

/** Implemented by hosts that can retry a failed load. */
interface RetryListener {
    fun onRetry()
}
