/*
 * Builds players with media usage and the given content type.
 */
package playback

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes

/** Builds the app's players; [contentType] is a C.AUDIO_CONTENT_TYPE_* value (speech for podcasts, movie for video). */
object ExoPlayerFactory {
    fun create(context: Context, @C.AudioContentType contentType: Int): ExoPlayer {
        val attributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(contentType)
            .build()
        // With handleAudioFocus, the player requests and gives up audio focus itself.
        // Becoming-noisy handling pauses it when audio output such as headphones is disconnected.
        // The caller owns the player and must release it.
        return ExoPlayer.Builder(context)
            .setAudioAttributes(attributes, /* handleAudioFocus= */ true)
            .setHandleAudioBecomingNoisy(true)
            .build()
    }
}
