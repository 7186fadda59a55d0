/*
 * Activity extensions for push notifications and screen orientation. toggleNotifications reads the
 * stored notification preference and waits for renewFirebaseCloudMessagingToken to deliver a
 * token. It then subscribes to or unsubscribes from the configured FCM topic to match the
 * preference, and a failed change writes the opposite value back. Token and start failures are
 * logged, exceptions through Crashlytics, and never thrown.
 */
package app.helpers

import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R

/**
 * The activity's class name, used as the tag for all logging below.
 */
private val AppCompatActivity.tag: String get() = logTag

/**
 * Forces portrait and ignores the device's rotation sensor.
 */
fun AppCompatActivity.setPortrait() {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}

/**
 * The callback runs only when a token arrives; on cancel or failure it never runs.
 */
fun AppCompatActivity.renewFirebaseCloudMessagingToken(callback: (() -> Unit)? = null) {
    // The listeners hang on the Task the token getter returns, and only one of success, cancel or
    // failure runs for it.
    FirebaseMessaging.getInstance().token.addOnSuccessListener { token: String ->
        onTokenReceived(callback, token)
    }.addOnCanceledListener {
        onTokenCanceled()
    }.addOnFailureListener { e: Exception ->
        onTokenFailed(e)
    }
}

private fun AppCompatActivity.onTokenReceived(callback: (() -> Unit)?, token: String) {
    JPLog.log(tag, "FCM token: $token")
    callback?.invoke()
}

private fun AppCompatActivity.onTokenCanceled() {
    JPLog.log(tag, "the getToken() task was canceled")
}

private fun AppCompatActivity.onTokenFailed(e: Exception) {
    JPLog.logException(Firebase.crashlytics, tag, e, "FCM getTask failed to get token")
}

/**
 * Any exception from startActivity, such as a missing target activity, is logged to Crashlytics
 * instead of being thrown.
 */
fun AppCompatActivity.startActivitySafely(intent: Intent) {
    // Every Exception is caught, not only ActivityNotFoundException, so a SecurityException from
    // the start is logged too.
    try {
        startActivity(intent)
    } catch (e: Exception) {
        JPLog.logException(Firebase.crashlytics, tag, e)
    }
}

/**
 * This does not flip the preference; it applies the stored value. The preference itself is written
 * only when a subscribe or unsubscribe fails.
 */
fun AppCompatActivity.toggleNotifications() {
    val crashlytics = Firebase.crashlytics
    val preferences = PreferenceManager.getDefaultSharedPreferences(this)
    // The preference key and the topic both come from string resources, so other code must read
    // the same resources to agree on them.
    val prefsNotificationKey = getString(R.string.sharedpreferences_notification_key)
    val notificationTopic = getString(R.string.firebase_cloud_messages_topic)

    // Notifications count as enabled when the preference has never been written.
    val enabled = preferences.getBoolean(prefsNotificationKey, true)

    // enabled decides only the direction: subscribe when true, unsubscribe when false, both after
    // a fresh token.
    if (enabled) {
        // Subscribing waits for a fresh token, so a failed token request leaves the subscription
        // and preference untouched.
        renewFirebaseCloudMessagingToken {
            FirebaseMessaging.getInstance().subscribeToTopic(notificationTopic)
                    .addOnSuccessListener {
                        JPLog.log(tag, "subscribed successfully to $notificationTopic")
                    }.addOnCanceledListener {
                        JPLog.log(tag, "the subscribe to $notificationTopic task was canceled")
                    }.addOnFailureListener { ex ->
                        JPLog.logException(crashlytics, tag, ex, "subscribing to $notificationTopic failed")
                        // A failed subscribe stores false, so the preference no longer claims
                        // notifications are enabled.
                        preferences.edit().putBoolean(prefsNotificationKey, !enabled).apply()
                    }
        }
    } else {
        renewFirebaseCloudMessagingToken {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(notificationTopic)
                    .addOnSuccessListener {
                        JPLog.log(tag, "unsubscribed successfully from $notificationTopic")
                    }.addOnCanceledListener {
                        JPLog.log(tag, "the unsubscribe from $notificationTopic task was canceled")
                    }.addOnFailureListener { ex ->
                        JPLog.logException(crashlytics, tag, ex, "unsubscribing from $notificationTopic failed")
                        // A failed unsubscribe stores true, so the preference matches the
                        // still-active subscription.
                        preferences.edit().putBoolean(prefsNotificationKey, !enabled).apply()
                    }
        }
    }
}

/**
 * True allows all four orientations when the user's rotation setting permits; false follows the
 * user's preferred orientation.
 */
fun AppCompatActivity.setAutoRotation(autoRotation: Boolean = false) {
    requestedOrientation = if (autoRotation)
        ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    else
        ActivityInfo.SCREEN_ORIENTATION_USER
}
