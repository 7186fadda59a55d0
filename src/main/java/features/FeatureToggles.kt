/*
 * Reads feature switches from the default shared preferences.
 */
package features

import android.content.Context
import androidx.preference.PreferenceManager
import dk.jp.android.app.JpApplication

/**
 * Switches read from the app's settings.
 */
object FeatureToggles {
    const val FIRESTORE_ENABLED_KEY = "firestore_enabled"

    /** The run's default for the setting (a system property), where the app has stored none. */
    const val FIRESTORE_ENABLED_PROPERTY = "firestore.enabled"

    /** Whether data comes from Firestore instead of the BFF; off unless the setting (or the run's default) turns it on. */
    @JvmStatic
    fun isFirestoreEnabled(): Boolean = isFirestoreEnabled(JpApplication.instance)

    /**
     * A stored value wins. Without one, the system property gives the default. A missing property
     * reads as null, and null.toBoolean() is false, so the switch is off unless the property is
     * "true" in any case.
     */
    @JvmStatic
    fun isFirestoreEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FIRESTORE_ENABLED_KEY, System.getProperty(FIRESTORE_ENABLED_PROPERTY).toBoolean())
}
