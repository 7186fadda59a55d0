/*
 * Tests that the info_message and update_info remote config values reach the screen. The status
 * text shows as a bar on the list; once dismissed there, it shows again over an opened article.
 * The update text shows as a dialog. The activity's sync fetches these values alongside its server
 * calls, so BffServer serves sample data and ApiClient's base url points at it. clear afterwards
 * stops the server and publishes empty messages.
 */
package app.remoteconfig

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.api.ApiClient
import bffserver.BffServer
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.articleList.ArticleListFragment
import dk.jp.android.features.articleView.ArticleViewFragment
import dk.watchmedier.itwatch.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

/** info_message and update_info from remote config, published by the sync and shown on the screen. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class StatusMessageTest {
    /** The sync fetches the messages beside its own work, so it runs against the server stand-in's sample data. */
    private val server = BffServer(File("../stubs/bffserver/data")).start().also { System.setProperty(ApiClient.BASE_URL_PROPERTY, it.url) }

    /** The messages live on in the repositories' shared LiveData: emptied, so later tests show none. */
    @After fun clear() {
        server.stop()
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
        FirebaseRemoteConfig.setSource(emptyMap())
        // Fetching with an empty source pushes empty messages into the shared LiveData; idling
        // delivers them before the source is unset.
        StatusMessageRepository(FirebaseRemoteConfig.getInstance()).fetchStatusMessage()
        UpdateInfoRepository(FirebaseRemoteConfig.getInstance()).fetchUpdateInfo()
        shadowOf(Looper.getMainLooper()).idle()
        FirebaseRemoteConfig.setSource(null)
    }

    /**
     * Collects the text of every TextView under view, depth first, whether shown or not.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Polls done between looper passes and 20 ms sleeps for at most 30 s of real time. It returns
     * quietly on timeout, so callers assert afterwards.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun statusAndUpdateMessagesAppearOnTheListAndOverTheArticle() {
        // The info message has surrounding spaces, but status matches whole TextView texts, so the
        // screen must show it trimmed.
        FirebaseRemoteConfig.setSource(mapOf("info_message" to " Driftsforstyrrelse ", "update_info" to "Opdater appen"))
        val activity = Robolectric.buildActivity(ArticleListActivity::class.java).setup().get()
        val status = { "Driftsforstyrrelse" in texts(activity.window.decorView) }
        // Until the first sync has ended, the screen may still change.
        idleUntil { status() && activity.mainFragment is ArticleListFragment }
        assertTrue(status())
        assertEquals("Opdater appen", ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString())

        // Dismissed on the list, it shows again over an opened article.
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        idleUntil { !status() }
        activity.openArticle("1001")
        idleUntil(status)
        assertTrue(activity.mainFragment is ArticleViewFragment && status())
    }
}
