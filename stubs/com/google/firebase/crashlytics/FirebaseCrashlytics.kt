// Stand-in for Firebase Crashlytics: keeps the custom keys, log lines and exceptions it is given in memory and logs them.
package com.google.firebase.crashlytics

import android.util.Log
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class FirebaseCrashlytics private constructor() {
    val customKeys: MutableMap<String, String> = ConcurrentHashMap()
    val logLines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val recordedExceptions: MutableList<Throwable> = Collections.synchronizedList(mutableListOf())

    fun setCustomKey(key: String, value: Any?) {
        customKeys[key] = value.toString()
        Log.d(TAG, "custom key $key = $value")
    }

    fun log(message: String) {
        logLines += message
        Log.d(TAG, message)
    }

    /**
     * Kept only in this list, unlike Crashlytics, which sends recorded exceptions as non-fatal
     * reports.
     */
    fun recordException(throwable: Throwable) {
        recordedExceptions += throwable
        Log.w(TAG, "recorded non-fatal: $throwable (keys: $customKeys)")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val shared by lazy { FirebaseCrashlytics() }

        @JvmStatic fun getInstance(): FirebaseCrashlytics = shared
    }
}
