/*
 * Settings screen built from the preferences XML resource, with click handlers for consent,
 * notification settings, feedback mail, app review and open-source licenses. onCreateView enables
 * the consent entry only when SourcePoint is on. onViewCreated then acts only when the host is
 * ArticleListActivity: it restyles that activity's status bar and toolbar, builds the feedback
 * mail intent once and passes it to bindPreferences. Each handler returns true, so the click
 * counts as handled. Under any other host no handlers are attached, and only the list divider is
 * removed.
 */
package dk.jp.android.features.settings

import android.content.Context
import android.content.Intent
import android.content.Intent.ACTION_SENDTO
import android.content.Intent.EXTRA_EMAIL
import android.content.Intent.EXTRA_SUBJECT
import android.content.Intent.EXTRA_TEXT
import android.content.Intent.createChooser
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.appinfo.buildSupportInfo
import config.SourcePointConfig
import app.helpers.openIntent
import app.helpers.startActivitySafely
import app.helpers.wrap
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import dk.jp.android.features.articleList.ArticleListActivity
import dk.watchmedier.itwatch.R
import kotlinx.coroutines.launch

class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
    }

    override fun onAttach(context: Context) {
        // Passes the context through wrap() before attaching, as BaseFragment also does.
        super.onAttach(context.wrap())
    }

    /**
     * The consent option is only enabled when SourcePoint is enabled
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The preferences already exist from onCreatePreferences, so the consent entry can be
        // found here. A null view from super skips the step.
        return super.onCreateView(inflater, container, savedInstanceState)?.apply {
            getConsentPreference()?.apply {
                isEnabled = SourcePointConfig.sourcePointEnabled
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? ArticleListActivity)?.let { listActivity ->

            listActivity.lifecycleScope.launch {
                listActivity.setStatusBarColor(ContextCompat.getColor(listActivity, R.color.colorPrimary))
                listActivity.setToolbarTitle(toolbarTitle = null, isLarge = true)
            }

            listActivity.resources.apply {
                val supportAddress = getString(R.string.feedback_email_address)
                val supportSubject = getString(R.string.feedback_email_subject)

                val supportIntent = Intent(ACTION_SENDTO, Uri.parse("mailto:")).apply {
                    putExtra(EXTRA_EMAIL, arrayOf(supportAddress))
                    putExtra(EXTRA_SUBJECT, supportSubject)
                    putExtra(EXTRA_TEXT, listActivity.application.buildSupportInfo())
                }

                // The chooser is kept only if some activity resolves it. Otherwise
                // supportEmailIntent is null and the feedback entry does nothing when tapped.
                val supportEmailIntent = createChooser(supportIntent, null).run {
                    if (resolveActivity(listActivity.packageManager) == null) null else this
                }

                bindPreferences(listActivity, supportEmailIntent)
            }
        }

        // Looks up the framework list id; if the layout has no such ListView, the call yields null
        // and nothing changes.
        view
            .findViewById<ListView>(android.R.id.list)?.apply {
                divider = null
            }
    }

    private fun getConsentPreference() =
        findPreference<Preference>("show_consent")

    private fun bindPreferences(listActivity: ArticleListActivity, supportEmailIntent: Intent?) {

        // Without SourcePoint no listener is set, which matches the disabled state applied in
        // onCreateView.
        getConsentPreference()?.apply {
            if (SourcePointConfig.sourcePointEnabled) {
                setOnPreferenceClickListener {
                    listActivity.showConsentDialog()
                    true
                }
            }
        }


        findPreference<Preference>("notification_settings")?.apply {
            setOnPreferenceClickListener {
                // Both branches use the app-notification settings action. On API 26 and up the
                // package goes in the platform extra; below that it goes in the app_package and
                // app_uid extras.
                Intent().also { intent ->
                    when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                            intent.putExtra(
                                Settings.EXTRA_APP_PACKAGE,
                                listActivity.packageName
                            )
                        }
                        else -> {
                            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                            intent.putExtra("app_package", listActivity.packageName)
                            intent.putExtra("app_uid", listActivity.applicationInfo.uid)
                        }
                    }
                    listActivity.startActivitySafely(intent)
                }
                true
            }
        }

        findPreference<Preference>("feedback_email")?.apply {
            setOnPreferenceClickListener {
                // With a null intent the tap does nothing but is still reported as handled.
                supportEmailIntent?.let { intent ->
                    listActivity.startActivitySafely(intent)
                }
                true
            }
        }

        findPreference<Preference>("review_app")?.apply {
            // Opens the intent attached to the preference itself. view is null once the fragment's
            // view is gone, and the call is then skipped.
            setOnPreferenceClickListener { preference ->
                view?.openIntent(preference.intent)
                true
            }
        }

        findPreference<Preference>("open_source_licenses")?.apply {
            setOnPreferenceClickListener {
                // The title is set on OssLicensesMenuActivity before the activity starts, so the
                // licenses screen opens with it.
                val intent = Intent(this@SettingsFragment.context, OssLicensesMenuActivity::class.java).apply {
                    OssLicensesMenuActivity.setActivityTitle(listActivity.getString(R.string.oss_license_title))
                }
                listActivity.startActivitySafely(intent)
                true
            }
        }
    }
}
