/*
 * Builds a debug screen. onCreateView inflates the layout, wires each control to a private
 * handler, and fills in the locale, version and consent text. It then sets up an access-state
 * spinner backed by DebugSettings. Picking a spinner entry writes DebugSettings.state and
 * refreshes the logged-in and device-limit toggles from AuthManager. An optional title-key
 * argument makes the hosting article list activity open that article when the view is created.
 */
package dk.jp.android.features.debug

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import auth.AuthManager
import dagger.hilt.android.AndroidEntryPoint
import databinding.FragmentDebugBinding
import dk.jp.android.app.JpApplication
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import app.helpers.EpisodeTracker
import app.helpers.fragmentTag
import app.helpers.articleListActivity
import app.helpers.showMessage
import app.helpers.showToast
import app.helpers.startIntentSafely
import dk.jp.android.features.shared.BaseFragment
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.launch
import app.debug.DebugSettings

@AndroidEntryPoint(BaseFragment::class)
class DebugFragment : Hilt_DebugFragment(), AdapterView.OnItemSelectedListener {
    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var jpTracking: EpisodeTracker

    /**
     * The binding is non-null only between onCreateView and onDestroyView. Handlers wired in
     * onCreateView receive the local binding instead, while the spinner callback reads it through
     * this nullable field.
     */
    private var binding: FragmentDebugBinding? = null
    /**
     * This is null when no arguments were set or the key was stored as null, for example after
     * newInstance(null).
     */
    private val titleKey: String?
        get() = arguments?.getString(KEY_TITLE)

    private fun onOpenArticleListClicked(view: View) {
        // If the host is not the article list activity, the safe call makes this do nothing.
        articleListActivity?.showConsentDialog()
    }

    private fun onShowConsentClicked(binding: FragmentDebugBinding, view: View) {
        binding.consentText.text = buildConsentInfoText()
    }

    private fun onDebugToggleChanged(button: CompoundButton, enabled: Boolean) {
        DebugSettings.isEnabled = enabled
    }

    private fun onClearAppDataClicked(button: View) {
        Runtime.getRuntime().exec("pm clear dk.watchmedier.itwatch")
    }

    private fun onLogUserInfoClicked(button: View) {
        // The isInitialized check keeps the click from throwing if injection has not filled the
        // field.
        if (this::authManager.isInitialized) {
            JPLog.info("Debug", "UserInfo: " + authManager.userInfo)
        }
    }

    private fun onEditorAction(binding: FragmentDebugBinding, view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return when (actionId) {
            // Both the search and done keys apply the input. Returning true consumes the action,
            // while non-numeric input returns false so the default key handling runs.
            EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_DONE -> applyIntegerInput(binding)
            else -> false
        }
    }

    private fun onSubmitClicked(binding: FragmentDebugBinding, view: View) {
        applyIntegerInput(binding)
    }

    private fun onOpenAppSettingsClicked(view: View) {
        val uri = Uri.parse("package:dk.watchmedier.itwatch")
        startIntentSafely(this, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
    }

    private fun onOpenDevSettingsClicked(view: View) {
        startIntentSafely(this, Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
    }

    private fun onSnowplowTestClicked(view: View) {
        if (this::jpTracking.isInitialized) {
            JPLog.info(fragmentTag(this@DebugFragment), "Posting snowplow test message ")
            jpTracking.trackEvent(fragmentTag(this@DebugFragment) ?: "DebugFragment")
        }
    }

    private fun applyIntegerInput(binding: FragmentDebugBinding): Boolean {
        val integerInput = binding.integerInput.text.toString()
        // Text that is not an Int, such as "abc" or "99999999999", gives null and returns false
        // without a toast or hiding the keyboard.
        val integerValue = integerInput.toIntOrNull() ?: return false
        // Printing the parsed number again normalizes the text. For example, "007" is shown as
        // "7".
        val normalizedText = integerValue.toString()
        val context = binding.root.context
        showToast(context, normalizedText)
        articleListActivity?.hideKeyboard(binding.integerInput)
        return true
    }

    private fun buildConsentInfoText(): String? {
        // With no consent object the result is null, which leaves the consent view empty.
        val consent = JpApplication.getInstance().getConsent() ?: return null

        var consentText = "Consent information:"
        // One line is added per vendor entry and per accepted category, after a fixed heading.
        // With no entries, only the heading remains.
        consent.vendorGrants.forEach {
            consentText += "\nThe vendor ${ it.key } has grants: ${ it.value }."
        }
        consent.acceptedCategories.forEach {
            consentText += "\nThe category $it was accepted."
        }
        return consentText
    }

    private fun updateToggles(binding: FragmentDebugBinding) {
        // The toggles only display AuthManager's values. They are refreshed here at creation and
        // after each spinner selection.
        binding.loggedInToggle.isChecked = authManager.isLoggedIn
        binding.deviceLimitToggle.isChecked = authManager.hasDeviceLimitReached
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val binding = FragmentDebugBinding.inflate(inflater, container, false)
        this.binding = binding

        // Opening needs both a key and an article list host. The work runs in lifecycleScope, so
        // it is tied to this fragment's lifecycle.
        titleKey?.let { key ->
            articleListActivity?.let { activity ->
                lifecycleScope.launch {
                    activity.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                    activity.openArticle(key)
                }
            }
        }

        binding.localeText.text = Locale.getDefault().language
        binding.versionText.text = "dk.watchmedier.itwatch\n4.1.3(12855)"

        binding.debugSwitch.isChecked = DebugSettings.isEnabled
        binding.debugSwitch.setOnCheckedChangeListener { button, enabled ->
            onDebugToggleChanged(button, enabled)
        }

        binding.clearDataButton.setOnClickListener { view ->
            onClearAppDataClicked(view)
        }

        binding.logUserInfoButton.setOnClickListener { view ->
            onLogUserInfoClicked(view)
        }

        binding.integerInput.setOnEditorActionListener { view, actionId, event ->
            onEditorAction(binding, view, actionId, event)
        }

        binding.submitButton.setOnClickListener { view ->
            onSubmitClicked(binding, view)
        }

        binding.openAppSettingsButton.setOnClickListener { view ->
            onOpenAppSettingsClicked(view)
        }

        binding.openDevSettingsButton.setOnClickListener { view ->
            onOpenDevSettingsClicked(view)
        }

        binding.snowplowTestButton.setOnClickListener { view ->
            onSnowplowTestClicked(view)
        }

        binding.openArticleListButton.setOnClickListener { view ->
            onOpenArticleListClicked(view)
        }

        binding.showConsentButton.setOnClickListener { view ->
            onShowConsentClicked(binding, view)
        }
        // The consent text is filled once at creation, and the show-consent button rebuilds it on
        // demand.
        binding.consentText.text = buildConsentInfoText()

        val context = JpApplication.getInstance().applicationContext

        // Access state selector
        val accessStates = listOf(
                AccessState.REAL_STATE,
                AccessState.SUBSCRIBER_ACCESS,
                AccessState.SUBSCRIBER_ACCESS_LIGHT,
                AccessState.SUBSCRIBER_DEVICE_LIMIT_REACHED,
                AccessState.LOGGED_IN,
                AccessState.LOGGED_OUT
        )
        binding.accessSpinner.adapter = ArrayAdapter<AccessState>(context, android.R.layout.simple_spinner_item, accessStates).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // The fragment itself receives selections, and onItemSelected maps each position back to
        // an AccessState through the adapter.
        binding.accessSpinner.onItemSelectedListener = this
        val currentState = DebugSettings.state
        binding.accessSpinner.setSelection(accessStates.indexOf(currentState), false)
        updateToggles(binding)
        return binding.root
    }

    override fun onDestroyView() {
        // Dropping the binding releases the view hierarchy after it is destroyed. Later spinner
        // callbacks then see null and skip the toggle refresh.
        binding = null
        super.onDestroyView()
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = binding?.accessSpinner?.adapter?.getItem(position)
        // An item that is not an AccessState, or a missing binding, gives null, which falls back
        // to REAL_STATE.
        val state = item as? AccessState
        DebugSettings.state = state ?: AccessState.REAL_STATE
        // The message is shown only while the fragment is attached, because context is null
        // otherwise.
        context?.let { context ->

            showMessage(context, "Mocked login state is now: " + DebugSettings.state.name)
        }
        binding?.let { updateToggles(it) }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // An empty selection also returns the mocked state to REAL_STATE.
        DebugSettings.state = AccessState.REAL_STATE
    }

    companion object {
        private const val KEY_TITLE = "title_key"

        /**
         * Creates the fragment.

         * @param titleKey An optional key that is opened when the view is created.
         * @return A new instance of DebugFragment.
         */
        fun newInstance(titleKey: String?): DebugFragment = DebugFragment().apply {
            // The key is stored even when null. titleKey then reads null, and onCreateView opens
            // nothing.
            arguments = Bundle().apply {
                putString(KEY_TITLE, titleKey)
            }
        }
    }
}
