/*
 * Keeps the uuids of dismissed one-time dialogs as a string set in the app preferences. Dialogs
 * are filtered against this set, and the set only grows.
 */
package app.remoteconfig

import android.content.SharedPreferences
import dk.jp.android.app.JpApplication

internal class DialogStore {
    private val preferences: SharedPreferences
        get() = JpApplication.getInstance().preferences

    /**
     * A missing set counts as empty, so every dialog is shown until its uuid is recorded.
     */
    fun shouldShowDialog(dialogUUID: String): Boolean = !preferences.getStringSet(
        PREFERENCES_ONE_TIME_DIALOG_LIST_KEY, null
    ).orEmpty().contains(dialogUUID)

    fun markDialogDismissed(dialogUUID: String) {
        with(preferences) {
            // The set is copied because the one returned by SharedPreferences must not be
            // modified. The commit below writes synchronously, so the uuid is stored before the
            // next dialog appears.
            val dismissedDialogs = getStringSet(PREFERENCES_ONE_TIME_DIALOG_LIST_KEY, setOf())?.toMutableSet()
            dismissedDialogs?.add(dialogUUID)

            edit().putStringSet(PREFERENCES_ONE_TIME_DIALOG_LIST_KEY, dismissedDialogs).commit()
        }
    }

    companion object {
        private const val PREFERENCES_ONE_TIME_DIALOG_LIST_KEY = "one_time_dialog_list"
    }
}
