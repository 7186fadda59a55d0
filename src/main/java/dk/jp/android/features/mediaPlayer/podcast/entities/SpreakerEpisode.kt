/*
 * Converts an episode parsed from the Spreaker API into the app's PodcastEpisode and fills gaps
 * along the way. When no play address is sent, one is built from the episode id. When no original
 * image exists, the smaller image serves as art. An unparseable publish time gives a null date.
 */
package dk.jp.android.features.mediaPlayer.podcast.entities

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** An episode as the Spreaker API sends it. */
class SpreakerEpisode(
    @SerializedName("episode_id") val episodeId: Long = 0,
    val title: String? = null,
    val description: String? = null,
    @SerializedName("show_id") val showId: Long = 0,
    val duration: Long = 0,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("image_original_url") val imageOriginalUrl: String? = null,
    @SerializedName("published_at") val publishedAt: String? = null,
    @SerializedName("playback_url") val playbackUrl: String? = null,
) {
    /**
     * A publish time that can't be parsed makes parse throw; runCatching turns that into a null
     * date instead of failing the whole conversion.
     */
    fun toPodcastEpisode() = PodcastEpisode(
        id = episodeId,
        title = title,
        description = description,
        albumId = showId,
        mediaUrl = playbackUrl ?: "https://api.spreaker.com/v2/episodes/$episodeId/play",
        artUrl = imageOriginalUrl ?: imageUrl,
        imageUrl = imageUrl,
        duration = duration,
        date = publishedAt?.let { runCatching { PUBLISHED_FORMAT.parse(it)?.time }.getOrNull() },
    )

    /**
     * Fixing the locale and the zone keeps the parsed time independent of the device's own
     * settings.
     */
    private companion object {
        // Spreaker gives times as "2023-05-01 08:30:00" in UTC.
        val PUBLISHED_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
}
