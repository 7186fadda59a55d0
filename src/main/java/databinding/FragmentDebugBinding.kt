/*
 * View binding for the debug screen: inflate builds the layout, and bind casts its ScrollView root
 * and then fetches sixteen children by id, covering text labels, switches, a spinner, an integer
 * input and action buttons. The class holds nothing beyond these view references, which are fixed
 * at bind time.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import dk.watchmedier.itwatch.R

/** View binding of layout/fragment_debug.xml. */
class FragmentDebugBinding private constructor(
    val root: ScrollView,
    val versionText: TextView,
    val localeText: TextView,
    val debugSwitch: SwitchCompat,
    val loggedInToggle: SwitchCompat,
    val deviceLimitToggle: SwitchCompat,
    val accessSpinner: Spinner,
    val integerInput: EditText,
    val submitButton: Button,
    val clearDataButton: Button,
    val logUserInfoButton: Button,
    val openAppSettingsButton: Button,
    val openDevSettingsButton: Button,
    val snowplowTestButton: Button,
    val openArticleListButton: Button,
    val showConsentButton: Button,
    val consentText: TextView
) {
    companion object {
        /**
         * Without a parent, no layout params are generated for the root and it stays unattached.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentDebugBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentDebugBinding {
            // Inflating against the parent with attachToRoot false gives the root layout params
            // from that parent, while the attach decision stays with the flag below.
            val root = inflater.inflate(R.layout.fragment_debug, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): FragmentDebugBinding {
            val root = view as ScrollView
            // Arguments must follow the constructor's parameter order, and because the lookups are
            // positional, swapping two ids of the same view type would still compile but bind the
            // wrong views.
            return FragmentDebugBinding(
                root,
                root.findViewById(R.id.version_text),
                root.findViewById(R.id.locale_text),
                root.findViewById(R.id.debug_switch),
                root.findViewById(R.id.logged_in_toggle),
                root.findViewById(R.id.device_limit_toggle),
                root.findViewById(R.id.access_spinner),
                root.findViewById(R.id.integer_input),
                root.findViewById(R.id.submit_button),
                root.findViewById(R.id.clear_data_button),
                root.findViewById(R.id.log_user_info_button),
                root.findViewById(R.id.open_app_settings_button),
                root.findViewById(R.id.open_dev_settings_button),
                root.findViewById(R.id.snowplow_test_button),
                root.findViewById(R.id.open_article_list_button),
                root.findViewById(R.id.show_consent_button),
                root.findViewById(R.id.consent_text)
            )
        }
    }
}
