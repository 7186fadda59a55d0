/*
 * Tests the consent flow behind the sourcepoint_enabled remote config flag. With the flag on,
 * launch shows the consent message as a dialog. Its positive or negative button grants or refuses
 * every vendor. The kept consent survives a reflection-made process restart and appears on the
 * debug screen, and both settings and debug ask again. With the flag off, no message shows, the
 * settings row is disabled and effectiveApplicationId is the nines id.
 */
package consent

import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.consent.GdprConsent
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sourcepoint.cmplibrary.ConsentPlatform
import dk.jp.android.app.JpApplication
import dk.jp.android.features.articleList.ArticleListActivity
import dk.watchmedier.itwatch.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

/** Consent through the consent platform's message: where it is asked, how the answer is kept and shown. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ConsentTest {
    /**
     * Expected effectiveApplicationId whenever no valid consent is present.
     */
    private val nines = "99999999-9999-9999-9999-999999999999"
    private val app get() = JpApplication.instance

    /** Remote Config with the consent platform on or off, already active when the activity starts. */
    private fun consentPlatform(on: Boolean) {
        FirebaseRemoteConfig.setSource(mapOf("sourcepoint_enabled" to on.toString()))
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        // The vendors and category the consent platform offers; the grant maps asserted below are
        // keyed by these names.
        ConsentPlatform.setVendorList(listOf("google", "facebook"), listOf("Analyse"))
    }

    /**
     * Activates an empty config, then unsets the source and the vendor list, so no test sees
     * another's consent platform setup.
     */
    @After fun clear() {
        FirebaseRemoteConfig.setSource(emptyMap())
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        FirebaseRemoteConfig.setSource(null)
        ConsentPlatform.setVendorList(null)
    }

    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    private fun launch() = Robolectric.buildActivity(ArticleListActivity::class.java).setup().get().also { idle() }

    private fun showing(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Clicks the given button of the showing dialog; the cast fails if no AlertDialog is showing.
     */
    private fun answer(button: Int) {
        (showing() as AlertDialog).getButton(button).performClick()
        idle()
    }

    /** A process restart: the consent kept in memory is gone, the stored one stays. */
    private fun restart() = JpApplication::class.java.getDeclaredField("consent").run { isAccessible = true; set(app, null) }

    /**
     * Opens settings through the bottom action and returns the show_consent row; the !! throws if
     * the row is absent.
     */
    private fun settingsRow(activity: ArticleListActivity): Preference {
        activity.onBottomAction()
        idle()
        return (activity.mainFragment as PreferenceFragmentCompat).findPreference("show_consent")!!
    }

    @Test
    fun consentGivenInTheMessageSurvivesRestartAndShowsInDebug() {
        consentPlatform(on = true)
        launch()
        answer(AlertDialog.BUTTON_POSITIVE)
        // After the positive answer, the consent id replaces the nines fallback.
        assertEquals(app.applicationID, app.effectiveApplicationId)

        restart()
        // Read after restart, so the grants must come from storage.
        assertEquals(mapOf("google" to true, "facebook" to true), app.getConsent()!!.vendorGrants)
        val shown = ShadowDialog.getShownDialogs().size
        val activity = launch()
        // With a consent kept, the message is not asked again.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        activity.onDebugItemClicked("Debug")
        idle()
        val text = activity.findViewById<TextView>(R.id.consent_text).text.toString()
        assertTrue(text, "The vendor google has grants: true." in text && "The category Analyse was accepted." in text)
    }

    @Test
    fun settingsAndDebugAskAgain() {
        consentPlatform(on = true)
        val activity = launch()
        // A negative answer refuses every vendor, mapping each one to false.
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(mapOf("google" to false, "facebook" to false), app.getConsent()!!.vendorGrants)

        // The device has no email app: the consent row asks all the same.
        settingsRow(activity).performClick()
        idle()
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Analyse"), app.getConsent()!!.acceptedCategories)

        activity.onDebugItemClicked("Debug")
        idle()
        // The debug screen's open_article_list_button must bring the message back.
        activity.findViewById<android.view.View>(R.id.open_article_list_button).performClick()
        idle()
        assertTrue(showing() != null)
    }

    @Test
    fun withoutValidConsentTheIdIsNinesAndTheRowIsOff() {
        consentPlatform(on = false)
        val activity = launch()
        assertNull(showing())
        assertFalse(settingsRow(activity).isEnabled)
        assertEquals(nines, app.effectiveApplicationId)
        // A consent whose euconsent is blank still counts as invalid.
        app.setConsent(GdprConsent(uuid = "u", euconsent = " "))
        assertEquals(nines, app.effectiveApplicationId)
        // An answer without userConsent gives no consent.
        assertNull(MessageLoader.createMessageLoader().readConsent("""{"uuid":"u"}""", CampaignType.GDPR))
    }
}
