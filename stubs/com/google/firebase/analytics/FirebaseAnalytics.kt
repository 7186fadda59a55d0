// Stand-in for Firebase Analytics: keeps the user properties and events it is given in memory and logs them.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class FirebaseAnalytics private constructor() {
    /** One logged event: its name and parameters. */
    data class Event(val name: String, val params: Bundle?)

    val userProperties: MutableMap<String, String?> = ConcurrentHashMap()
    val events: MutableList<Event> = Collections.synchronizedList(mutableListOf())

    fun setUserProperty(name: String, value: String?) {
        if (value == null) userProperties.remove(name) else userProperties[name] = value
        Log.d(TAG, "user property $name = $value")
    }

    /**
     * Events stay in this list and are never sent, unlike Firebase Analytics, which uploads them.
     */
    fun logEvent(name: String, params: Bundle?) {
        events += Event(name, params)
        Log.d(TAG, "event $name ${params?.keySet()?.associateWith { params.get(it) } ?: ""}")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val shared by lazy { FirebaseAnalytics() }

        @JvmStatic fun getInstance(): FirebaseAnalytics = shared
    }
}
