/*
 * Supplies empty starting values for playback state and metadata; each call builds a new object.
 */
package mediaservice

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

/** What media observers see before anything has played. */
object Defaults {
    /**
     * STATE_NONE at position 0 with speed 0: nothing loaded and nothing moving.
     */
    fun playbackState(): PlaybackStateCompat = PlaybackStateCompat.Builder()
        .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
        .build()

    /**
     * An empty media id and a zero duration.
     */
    fun metadata(): MediaMetadataCompat = MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
        .build()
}
