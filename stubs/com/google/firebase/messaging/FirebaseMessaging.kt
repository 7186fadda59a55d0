// Stand-in for Firebase Cloud Messaging: a token made on this device and the set of subscribed topics, kept in memory.
package com.google.firebase.messaging

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FirebaseMessaging private constructor() {
    /**
     * A fresh random UUID per process, unlike FCM's server-issued token, which persists across
     * restarts.
     */
    private val installationToken by lazy { UUID.randomUUID().toString() }
    val topics: MutableSet<String> = ConcurrentHashMap.newKeySet()

    val token: Task<String>
        get() = Tasks.forResult(installationToken)

    fun subscribeToTopic(topic: String): Task<Void> {
        topics += topic
        Log.d(TAG, "subscribed to $topic")
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        topics -= topic
        Log.d(TAG, "unsubscribed from $topic")
        return Tasks.forResult(null)
    }

    companion object {
        private const val TAG = "FirebaseMessaging"
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic fun getInstance(): FirebaseMessaging = shared
    }
}
