package app.helpers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

data class CodeThrottle(val threshold: Long, var hold: Boolean = false) {

    // Runs body at most once per threshold; calls made while holding are dropped.
    fun runThrottled(coroutineScope: CoroutineScope, body: () -> Unit) {
        coroutineScope.launch(Dispatchers.Main) {
            // Checked and set on Main, so calls from any thread are serialized.
            if (hold) return@launch
            hold = true
            body()
            delay(threshold)
            hold = false
        }
    }

}
