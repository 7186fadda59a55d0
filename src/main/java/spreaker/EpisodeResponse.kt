/*
 * Wraps the Spreaker API's single-episode answer. It gives the episode either bare, or with cover
 * art fetched through Glide, preferring the original art over the smaller image.
 */
package spreaker

import android.content.Context
import app.podcast.EpisodeLoader
import com.bumptech.glide.Glide
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.jp.android.features.mediaPlayer.podcast.entities.SpreakerEpisode
import dk.jp.common.JPLog

/** The Spreaker API's answer for one episode. */
class EpisodeResponse(val response: Response? = null) : EpisodeLoader {

    class Response(val episode: SpreakerEpisode? = null)

    /** The episode without its cover art, so it can be made on any thread. */
    @Suppress("UNUSED_PARAMETER")
    fun toPodcastEpisode(context: Context): PodcastEpisode? = response?.episode?.toPodcastEpisode()

    /** The episode with its cover art downloaded; blocks, so call it off the main thread. */
    override fun loadEpisode(context: Context): PodcastEpisode? = toPodcastEpisode(context)?.let { episode ->
        val bitmap = (episode.artUrl ?: episode.imageUrl)?.let { url ->
            try {
                // Blocks until Glide delivers the bitmap. The application context keeps the load
                // independent of any screen's lifecycle.
                Glide.with(context.applicationContext).asBitmap().load(url).submit().get()
            } catch (e: Exception) {
                // Any failure only loses the art; the episode is still returned.
                JPLog.error("EpisodeResponse", "No cover art from $url: $e")
                null
            }
        }
        /**
         * copy keeps every other field unchanged.
         */
        episode.copy(bitmap = bitmap)
    }
}
