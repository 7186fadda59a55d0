/*
 * Tests that one-time dialogs from remote config show on the list screen one at a time, highest
 * priority first. Entries that are past their end date or that fail to parse are skipped, and a
 * dismissed dialog does not return after another launch. Each test sets and activates the config
 * source before launching. clear empties it afterwards so no keys reach other tests. The privacy
 * policy dialog must be left out while the consent platform is on.
 */
package app.remoteconfig

import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.consent.GdprConsent
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dk.jp.android.app.JpApplication
import dk.jp.android.features.articleList.ArticleListActivity
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

/** One-time dialogs from remote config on the resumed list screen. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class OneTimeDialogTest {
    /**
     * Formats now plus offset whole days as local yyyy-MM-dd'T'HH:mm; day(-1) is the same time one
     * day earlier.
     */
    private fun day(offset: Int) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(Date(System.currentTimeMillis() + offset * 86_400_000L))

    /**
     * The defaults give a window from one day ago to one day ahead, so the dialog counts as
     * current.
     */
    private fun dialog(uuid: String, priority: Int, from: Int = -1, to: Int = 1) =
        """{"uuid":"$uuid","title":"T $uuid","body":"Body $uuid","priority":$priority,"start":"${day(from)}","end":"${day(to)}"}"""

    /** Remote Config holding [values], already activated (as the sync's status fetch may do first). */
    private fun remoteConfig(values: Map<String, String>) {
        FirebaseRemoteConfig.setSource(values)
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    /**
     * Activates an empty config, then unsets the source, so no keys carry into the next test.
     */
    @After fun clear() = remoteConfig(emptyMap()).also { FirebaseRemoteConfig.setSource(null) }

    /**
     * Five looper passes with short real sleeps give background work time to post its results.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    private fun launch() = Robolectric.buildActivity(ArticleListActivity::class.java).setup().also { idle() }

    private fun showing(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun body(dialog: Dialog?) = dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun dismiss(dialog: Dialog?) {
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun currentDialogsShowByPriorityOnceEach() {
        remoteConfig(mapOf(
            "one_time_message_old" to dialog("old", 9, from = -5, to = -1),
            "one_time_message_low" to dialog("low", 1),
            "one_time_message_high" to dialog("high", 5),
            "one_time_message_privacypolicy" to dialog("privacy", 3),
            "one_time_message_broken" to """{"uuid":"broken","priority":""",
            "one_time_message_baddate" to """{"uuid":"baddate","priority":7,"start":"yesterday","end":"2099-01-01T00:00"}""",
        ))
        launch()
        // Expected order by priority: high (5), privacy (3), low (1). old has priority 9 but its
        // window ended a day ago; broken is cut-off JSON and baddate has an unreadable start.
        for (uuid in listOf("high", "privacy", "low")) {
            assertEquals("Body $uuid", body(showing()))
            dismiss(showing())
        }
        assertEquals(null, showing())

        // After a restart the dismissed dialogs stay away.
        val shown = ShadowDialog.getShownDialogs().size
        launch()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun privacyPolicyIsLeftOutWhileTheConsentPlatformIsOn() {
        JpApplication.instance.setConsent(GdprConsent(uuid = "u", euconsent = "c"))
        remoteConfig(mapOf("sourcepoint_enabled" to "true",
            "one_time_message_privacypolicy" to dialog("privacy", 5), "one_time_message_news" to dialog("news", 1)))
        launch()
        assertEquals("Body news", body(showing()))
        dismiss(showing())
        assertEquals(null, showing())
    }
}
