/*
 * Preference row that uses the preference_version layout and shows the app's version name from
 * JpApplication as its summary, set once at construction.
 */
package dk.jp.android.features.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import dk.jp.android.app.JpApplication
import dk.watchmedier.itwatch.R

class VersionPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : Preference(context, attrs, defStyle) {
    init {
        layoutResource = R.layout.preference_version
        summary = JpApplication.getVersionName()
    }
}
