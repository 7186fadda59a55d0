/*
 * Makes Robolectric audio usable for playback tests. RealTimeAudioTrack shadows AudioTrack so its
 * reported head position advances only as the clock runs while playing, and addRawAudioDecoder
 * registers a decoder for "audio/raw" that copies input to output unchanged. A test lists the
 * shadow in @Config and calls addRawAudioDecoder before any player is built.
 */
package dk.jp.android.features.mediaPlayer

import android.media.AudioTrack
import android.media.MediaFormat
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The host's audio output, playing at the speed of the (Robolectric) clock instead of all at once. */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @field:RealObject private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var last = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        // Only time spent in PLAYSTATE_PLAYING between two calls counts; the first call just
        // records the start time.
        if (last >= 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) playedMs += now - last
        last = now
        // Takes the smaller of frames written and frames the elapsed time allows: 1500 ms played
        // at 44100 Hz caps the head at 66150 frames.
        return minOf(super.getPlaybackHeadPosition().toLong(), playedMs * track.sampleRate / 1000).toInt()
    }

    @Implementation
    override fun flush() {
        super.flush()
        // Played time restarts with the flushed frames.
        playedMs = 0
    }
}

/** The host's raw-audio codec, as a pass-through: WAV needs no decoding. */
fun addRawAudioDecoder() {
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/raw") }
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.raw.decoder").setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).build()).build())
    ShadowMediaCodec.addDecoder("host.raw.decoder", ShadowMediaCodec.CodecConfig(64000, 64000) { input, output -> output.put(input) })
}
