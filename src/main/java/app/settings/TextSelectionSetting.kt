/*
 * Holds the live selection switch as one process-wide AtomicBoolean that starts true. This is kept
 * apart from the user's stored choice, which chosen reads from default shared preferences, giving
 * true when unset.
 */
package app.settings

import android.content.Context
import androidx.preference.PreferenceManager
import dk.jp.android.app.JpApplication
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Whether article text can be selected. The article view turns it off while the paywall covers
 * the article; holders read it on every bind.
 */
object TextSelectionSetting {
    val enabled = AtomicBoolean(true)

    /** The key of the settings switch: the user's choice, on until turned off. */
    const val KEY = "text_selection"

    /** The user's choice in the settings; the article view allows selection only while it is on. */
    fun chosen(context: Context = JpApplication.instance): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, true)
}

/**
 * Both top-level accessors return that same instance, so a value set through either is seen by
 * every reader.
 */
val textSelectionEnabled: AtomicBoolean
    get() = TextSelectionSetting.enabled

fun textSelectionSetting(): AtomicBoolean = TextSelectionSetting.enabled
