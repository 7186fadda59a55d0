/*
 * Robolectric test that the stored notification preference decides, at each activity start,
 * whether the app is subscribed to the news topic. It also checks that the settings row starts the
 * system's notification settings for this package. The topic is removed first and the app launched
 * with the default setting; then false is stored and the app launched again. The same topics
 * collection is asserted after each launch, so each assertion sees the latest launch's effect.
 */
package app.helpers

import android.os.Looper
import android.provider.Settings
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessaging
import dk.jp.android.app.JpApplication
import dk.jp.android.features.articleList.ArticleListActivity
import dk.watchmedier.itwatch.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/** The news topic subscription follows the stored notification setting; settings open the system's notification screen. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class NotificationsTest {
    /**
     * setup creates, starts and resumes the activity; the paused main looper is then idled three
     * times so work posted during start-up runs.
     */
    private fun launch() = Robolectric.buildActivity(ArticleListActivity::class.java).setup()
        .also { repeat(3) { shadowOf(Looper.getMainLooper()).idle() } }

    @Test
    fun topicFollowsTheStoredSetting() {
        val app = JpApplication.instance
        val topic = app.getString(R.string.firebase_cloud_messages_topic)
        val topics = FirebaseMessaging.getInstance().topics
        // Removed first, so the next assertion proves that the launch added it.
        topics -= topic
        launch()
        assertTrue(topic in topics)

        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.sharedpreferences_notification_key), false).commit()
        val activity = launch().get()
        assertFalse(topic in topics)

        // The settings row opens the system's notification settings for the app.
        activity.onBottomAction()
        // Lets the fragment change from onBottomAction take effect before the preference is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        (activity.mainFragment as PreferenceFragmentCompat).findPreference<Preference>("notification_settings")!!.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(activity.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
