/*
 * Drives the flexible in-app update flow end to end with the app-update library's
 * FakeAppUpdateManager. The fake is made to report an update, then placed into the activity's lazy
 * appUpdateManager delegate by reflection after the activity is built but before setup, so the
 * activity's creation already uses it. The test then plays the user's acceptance, the download and
 * the install on the fake. Along the way it checks the confirmation dialog, the "downloaded"
 * snackbar and its restart action, and finally the activity's updateInProgress flag.
 */
package dk.jp.android.features.articleList

import android.os.Looper
import android.widget.TextView
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import dk.watchmedier.itwatch.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/** The flexible in-app update flow, run by the app-update library's own FakeAppUpdateManager. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class InAppUpdateTest {
    /**
     * In paused looper mode, posted main-thread work runs only when the test idles the looper.
     * Idling three times gives work posted by earlier callbacks a chance to run as well.
     */
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun downloadedUpdateOffersRestartAndInstalledEndsTheFlow() {
        // setUpdateAvailable(2) makes the fake report an available update with version code 2.
        val fake = FakeAppUpdateManager(RuntimeEnvironment.getApplication()).apply { setUpdateAvailable(2) }
        val controller = Robolectric.buildActivity(ArticleListActivity::class.java)
        val activity = controller.get()
        // A by-lazy property keeps its Lazy in a field named with the $delegate suffix. Replacing
        // it with lazyOf(fake) before setup makes every later read of appUpdateManager return the
        // fake.
        ArticleListActivity::class.java.getDeclaredField("appUpdateManager\$delegate")
            .apply { isAccessible = true }.set(activity, lazyOf(fake))
        controller.setup()
        idle()
        assertTrue(fake.isConfirmationDialogVisible)

        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.downloadCompletes()
        idle()
        // The snackbar only appears once the fake has reported a completed download.
        assertEquals(activity.getString(R.string.update_downloaded), activity.findViewById<TextView>(R.id.snackbar_text).text.toString())
        activity.findViewById<TextView>(R.id.snackbar_action).performClick()
        assertTrue(fake.isInstallSplashScreenVisible)

        fake.installCompletes()
        idle()
        // Once the fake reports the install complete, the flag is cleared, so the flow counts as
        // over.
        assertFalse(activity.updateInProgress.get())
    }
}
