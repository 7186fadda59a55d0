// Stand-in for a Firebase Performance trace: measures the time between start and stop and logs it with its attributes.
package com.google.firebase.perf.metrics

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class Trace(val name: String) {
    val attributes: MutableMap<String, String> = ConcurrentHashMap()
    private var startedAt = -1L
    var durationMillis = -1L
        private set

    fun start() {
        startedAt = SystemClock.elapsedRealtime()
    }

    fun putAttribute(attribute: String, value: String) {
        attributes[attribute] = value
    }

    fun getAttribute(attribute: String): String? = attributes[attribute]

    fun stop() {
        if (startedAt < 0 || durationMillis >= 0) return
        durationMillis = SystemClock.elapsedRealtime() - startedAt
        // Only writes to Logcat, whereas the real trace is uploaded to Firebase Performance
        // Monitoring.
        Log.d("FirebasePerformance", "trace $name: $durationMillis ms $attributes")
    }
}
