/*
 * Carries one podcast episode between components as a Parcelable and offers helpers that turn
 * millisecond times into display text. writeToParcel and CREATOR must handle the fields in exactly
 * the same order.
 */
package dk.jp.android.features.mediaPlayer.podcast.entities

import android.content.Context
import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import android.text.format.DateUtils
import dk.watchmedier.itwatch.R
import java.util.concurrent.TimeUnit

/** One playable podcast episode; times are in milliseconds, [date] is epoch milliseconds. */
data class PodcastEpisode(
    val id: Long,
    val title: String?,
    val description: String?,
    val albumId: Long,
    val mediaUrl: String?,
    val artUrl: String?,
    val imageUrl: String?,
    val duration: Long,
    val date: Long?,
    val bitmap: Bitmap? = null,
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeLong(albumId)
        dest.writeString(mediaUrl)
        dest.writeString(artUrl)
        dest.writeString(imageUrl)
        dest.writeLong(duration)
        // Unlike writeLong, writeValue can hold a null, so a missing date comes back as null
        // rather than zero.
        dest.writeValue(date)
        dest.writeParcelable(bitmap, flags)
    }

    /**
     * formatTime ignores its context and truncates to whole seconds, so 307,999 ms shows as 05:07.
     * formatDuration truncates to whole minutes, so 1,950,000 ms (32.5 minutes) passes 32 to the
     * string resource.
     */
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PodcastEpisode> {
            // Reads in the order writeToParcel writes: id, title, description, album id, the three
            // urls, duration, date, bitmap. Any change to one side must be made on the other.
            override fun createFromParcel(source: Parcel) = PodcastEpisode(
                source.readLong(), source.readString(), source.readString(), source.readLong(),
                source.readString(), source.readString(), source.readString(), source.readLong(),
                source.readValue(Long::class.java.classLoader) as Long?,
                source.readParcelable(Bitmap::class.java.classLoader),
            )

            override fun newArray(size: Int) = arrayOfNulls<PodcastEpisode>(size)
        }

        /** A playback position as a clock, e.g. "05:07" or "1:02:33". */
        @Suppress("UNUSED_PARAMETER")
        fun formatTime(context: Context, ms: Long): String = DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(ms))

        /** A length in whole minutes, e.g. "32 min". */
        fun formatDuration(context: Context, ms: Long): String =
            context.getString(R.string.podcast_duration_minutes, TimeUnit.MILLISECONDS.toMinutes(ms))
    }
}
