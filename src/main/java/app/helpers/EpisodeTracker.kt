package app.helpers

import android.provider.Settings
import app.auth.AuthManager
import app.model.Article
import dk.jp.android.app.JpApplication
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.jp.android.utils.AnalyticsTracker

class EpisodeTracker(authManager: AuthManager) {

    companion object {
        private val store: GemiusTracker = GemiusTracker()

        /**
         * Null on Test Lab devices, so no user agent is reported there.
         */
        val currentValue: String?
            get() = if (!firebaseTestLab) {
                store.gemiusUserAgent
            } else {
                null
            }

        fun updateStore(permission: Boolean) {
            store.setEnableGemiusCookies(permission)
        }

        /**
         * Lives in the companion, so one override applies to every EpisodeTracker instance.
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

    private val tracker = AnalyticsTracker(authManager)

    fun trackEpisodeAction(episode: PodcastEpisode,
                           episodeAction: AnalyticsTracker.PlaybackStopReason,
                           position: Long) {
        if (!firebaseTestLab) {
            tracker.trackEpisodeAction(debugOverride, episode, episodeAction, position)
        }
    }

    fun trackEvent(name: String,
                   value: Int? = null,
                   article: Article? = null,
                   callback: AnalyticsTracker.Callback? = null) {
        if (!firebaseTestLab) {
            tracker.trackEvent(debugOverride, name, value, article, callback)
            // Every tracked event also sends a page view.
            store.sendPageView(JpApplication.getInstance().applicationContext)
        }
    }
}
