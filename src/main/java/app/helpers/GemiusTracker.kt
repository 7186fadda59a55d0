/*
 * A page view is a Firebase Analytics page_view event carrying the package name. The user agent is
 * added only after setEnableGemiusCookies(true).
 */
package app.helpers

import android.content.Context
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

/**
 * Audience measurement page views; they carry the user agent only while the user allows the
 * measurement cookies.
 */
class GemiusTracker {
    /**
     * This starts false, so no page view carries the user agent until cookies are enabled.
     */
    private var cookiesEnabled = false

    val gemiusUserAgent: String?
        get() = if (cookiesEnabled) System.getProperty("http.agent") else null

    fun setEnableGemiusCookies(enabled: Boolean) {
        cookiesEnabled = enabled
    }

    fun sendPageView(context: Context) {
        Firebase.analytics.logEvent("page_view", android.os.Bundle().apply {
            putString("app", context.packageName)
            gemiusUserAgent?.let { putString("user_agent", it) }
        })
    }
}
