// Stand-in for Firebase Performance Monitoring: hands out traces that time themselves and log what they measured.
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

class FirebasePerformance private constructor() {
    fun newTrace(name: String): Trace = Trace(name)

    companion object {
        private val shared by lazy { FirebasePerformance() }

        @JvmStatic fun getInstance(): FirebasePerformance = shared
    }
}
