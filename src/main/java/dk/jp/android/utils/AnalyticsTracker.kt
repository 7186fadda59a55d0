/*
 * Turns app actions into Firebase Analytics events. Each public method builds a Bundle of its own
 * parameters and passes it to send. send adds the sign-in state and, when debug is set, the debug
 * flag before logging. Optional arguments that are null are left out of the bundle rather than
 * sent empty.
 */
package dk.jp.android.utils

import android.os.Bundle
import auth.AuthManager
import app.model.Article
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode

/**
 * Sends screen views, events and podcast playback to Firebase Analytics. Debug events carry a
 * "debug" parameter so they can be told apart.
 */
class AnalyticsTracker(private val authManager: AuthManager) {

    /** Why playback of an episode started or stopped, or where a skip went from and to. */
    enum class PlaybackStopReason { Started, StoppedManual, StoppedDone, StoppedAppClose, SkippedFrom, SkippedTo }

    /** Told once an event has been handed to analytics. */
    fun interface Callback {
        fun onTracked()
    }

    fun trackScreen(debug: Boolean, screenName: String) {
        send("screen_view", debug, Bundle().apply { putString("screen_name", screenName) })
    }

    fun trackSectionView(debug: Boolean, screenName: String, sectionId: String?) {
        send("section_view", debug, Bundle().apply {
            putString("screen_name", screenName)
            sectionId?.let { putString("section_id", it) }
        })
    }

    /**
     * The callback runs right after logging, on the calling thread, whether or not a value or an
     * article was given.
     */
    fun trackEvent(debug: Boolean, name: String, value: Int?, article: Article?, callback: Callback?) {
        send(name, debug, Bundle().apply {
            value?.let { putInt("value", it) }
            article?.let { putArticle(it) }
        })
        callback?.onTracked()
    }

    fun trackArticleEvent(debug: Boolean, name: String, sectionId: String?, article: Article?, source: String?) {
        send(name, debug, Bundle().apply {
            sectionId?.let { putString("section_id", it) }
            article?.let { putArticle(it) }
            source?.let { putString("article_source", it) }
        })
    }

    /**
     * The position goes out as a long in milliseconds and the reason as its enum name, e.g.
     * SkippedTo.
     */
    fun trackEpisodeAction(debug: Boolean, episode: PodcastEpisode, reason: PlaybackStopReason, position: Long) {
        send("podcast_episode", debug, Bundle().apply {
            putString("episode_id", episode.id.toString())
            putString("episode_title", episode.title.toString())
            putString("action", reason.name)
            putLong("position_ms", position)
        })
    }

    /**
     * Only the article's id is always written; the home section id is added only when present.
     */
    private fun Bundle.putArticle(article: Article) {
        putString("article_id", article.id)
        article.homeSectionId?.let { putString("home_section_id", it) }
    }

    /**
     * The extra keys are written into the bundle the caller built; logged_in carries the sign-in
     * state as text.
     */
    private fun send(name: String, debug: Boolean, params: Bundle) {
        params.putString("logged_in", authManager.isLoggedIn.toString())
        if (debug) params.putString("debug", "true")
        Firebase.analytics.logEvent(name, params)
    }
}
