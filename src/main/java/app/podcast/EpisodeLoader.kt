/*
 * Downloads a Spreaker episode on the IO dispatcher and parses it with Gson, returning it as a
 * Deferred. The parsed EpisodeResponse is itself the loader, and the caller later turns it into a
 * PodcastEpisode through loadEpisode.
 */
package app.podcast

import android.content.Context
import app.api.ApiClient
import com.google.gson.Gson
import spreaker.EpisodeResponse
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.jp.common.JPLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.Request

/** A downloaded podcast episode that can be turned into a playable [PodcastEpisode]. */
interface EpisodeLoader {

    /** The episode with its cover art; blocks on the art, so call it off the main thread. Null if unusable. */
    fun loadEpisode(context: Context): PodcastEpisode?

    companion object {
        /** Downloads the Spreaker episode at [episodeUrl] (e.g. https://api.spreaker.com/v2/episodes/123); null on failure. */
        fun loadAsync(scope: CoroutineScope, episodeUrl: String): Deferred<EpisodeLoader?> = scope.async(Dispatchers.IO) {
            try {
                // use closes the response even if parsing throws. A body that arrives with a
                // non-success status is still read, then dropped as null.
                ApiClient.okHttpClient.newCall(Request.Builder().url(episodeUrl).build()).execute().use { response ->
                    response.body?.string()?.takeIf { response.isSuccessful }
                        ?.let { Gson().fromJson(it, EpisodeResponse::class.java) }
                }
            } catch (e: Exception) {
                // Network and JSON errors are logged and become a null result rather than failing
                // the Deferred.
                JPLog.error("EpisodeLoader", "Loading $episodeUrl failed: $e")
                null
            }
        }
    }
}
