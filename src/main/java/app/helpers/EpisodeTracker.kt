/*
 * Forwards podcast playback, event, screen and section tracking to an AnalyticsTracker built from
 * the injected AuthManager, and passes the shared debug override with each call. Both trackEvent
 * overloads also send a Gemius page view through one GemiusTracker shared by all instances. Every
 * tracking call is skipped when the system setting firebase.test.lab reads "true". That setting is
 * read once, when the companion is initialised.
 */
package app.helpers

import android.provider.Settings
import auth.AuthManager
import app.model.Article
import dk.jp.android.app.JpApplication
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.jp.android.utils.AnalyticsTracker
import javax.inject.Inject
import dk.jp.android.utils.ArticleUtils

class EpisodeTracker @Inject constructor(authManager: AuthManager) {

    companion object {
        private val gemiusTracker: GemiusTracker = GemiusTracker()

        /**
         * Null on Test Lab devices, matching the rule that nothing is tracked there.
         */
        val gemiusUserAgent: String?
            get() = if (!firebaseTestLab) {
                gemiusTracker.gemiusUserAgent
            } else {
                null
            }

        fun setGemiusCookiesEnabled(enabled: Boolean) {
            gemiusTracker.setEnableGemiusCookies(enabled)
        }

        /**
         * Shared by all instances and read on every tracking call.
         */
        private var debugOverride = false

        /**
         * this only overrides the debug flag passed to the tracker.
         * It does NOT override firebaseTestLab
         */
        fun applyDebugOverride(override: Boolean) {
            debugOverride = override
        }

        /**
         * if the TestLab is true, nothing is tracked at all
         */
        private val firebaseTestLab: Boolean = (Settings.System.getString(JpApplication.getInstance().applicationContext.contentResolver,"firebase.test.lab") == "true")
    }

    /**
     * Each EpisodeTracker has its own analytics tracker, unlike the Gemius tracker shared in the
     * companion.
     */
    private val tracker = AnalyticsTracker(authManager)

    fun trackEpisodeAction(episode: PodcastEpisode,
                           stopReason: AnalyticsTracker.PlaybackStopReason,
                           position: Long) {
        if (!firebaseTestLab) {
            tracker.trackEpisodeAction(debugOverride, episode, stopReason, position)
        }
    }

    fun trackEvent(name: String,
                   value: Int? = null,
                   article: Article? = null,
                   callback: AnalyticsTracker.Callback? = null) {
        if (!firebaseTestLab) {
            tracker.trackEvent(debugOverride, name, value, article, callback)
            // A page view is sent after the analytics event, and only from the two trackEvent
            // overloads.
            gemiusTracker.sendPageView(JpApplication.getInstance().applicationContext)
        }
    }

    fun trackScreen(name: String) {
        if (!firebaseTestLab) tracker.trackScreen(debugOverride, name)
    }

    fun trackSectionView(name: String, sectionId: String?) {
        if (!firebaseTestLab) tracker.trackSectionView(debugOverride, name, sectionId)
    }

    /**
     * The source is passed by its enum name, so a null source is passed as null.
     */
    fun trackEvent(name: String, sectionId: String?, article: Article?, source: ArticleUtils.ArticleSource?) {
        if (!firebaseTestLab) {
            tracker.trackArticleEvent(debugOverride, name, sectionId, article, source?.name)
            gemiusTracker.sendPageView(JpApplication.getInstance().applicationContext)
        }
    }
}
