/*
 * Shows one video in a fullscreen dialog, playing the URL from the fragment's arguments with an
 * ExoPlayer built lazily from the application context. When the view is created, a main-thread
 * coroutine sets up the layout, loads the URL into the player and attaches it to the PlayerView.
 * It resumes from the position the old view's player had reached. Each playWhenReady change goes
 * through setPlayWhenReadySafely, which prepares an errored player again first. onPause records
 * whether playback was running and onResume restores it; onDestroy stops and releases the view's
 * player, and reaching the end of playback dismisses the dialog.
 */
package dk.jp.android.features.mediaPlayer.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import playback.ExoPlayerFactory
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import dk.jp.android.utils.FullscreenDialogFragment
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import app.helpers.tagFor
import androidx.core.net.toUri
import databinding.VideoBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class VideoFragment : FullscreenDialogFragment() {
    private lateinit var playerView: PlayerView
    /**
     * lazy caches whatever the first access returns, including null, so a fragment without a
     * context at that moment keeps a null player for its whole life.
     */
    private val player by lazy {
        context?.applicationContext?.let {
            ExoPlayerFactory.create(
                it,
                C.AUDIO_CONTENT_TYPE_MOVIE
            )
        }
    }

    /**
     * Starts as true, so the first onResume, with no pause before it, asks the player to play.
     */
    private val wasPlayingBeforePause = AtomicBoolean(true)

    private val viewPlayer: ExoPlayer?
        get() {
            // Null until the coroutine in onCreateView has assigned playerView, or when the
            // attached player is not an ExoPlayer.
            return if (::playerView.isInitialized) playerView.player as? ExoPlayer else null
        }

    private val lazyPlayer: ExoPlayer?
        get() {
            return player
        }

    fun getUrlArgument(): String? {
        return arguments?.getString(URL_KEY)
    }

    // Prepares the player again if it has an error before applying playWhenReady
    private fun setPlayWhenReadySafely(player: ExoPlayer, playWhenReady: Boolean) {
        // The change runs in the fragment's lifecycle scope, so it is dropped if that scope is
        // cancelled before the coroutine runs.
        lifecycleScope.launch(Dispatchers.Main) {
            if (player.playerError != null) {
                player.prepare()
            }
            player.playWhenReady = playWhenReady
        }
    }

    private fun loadVideo(player: ExoPlayer, url: String?): ExoPlayer {
        if (url != null) {
            url.toUri()?.let {
                val mediaItem = MediaItem.fromUri(it)
                // A failing setMediaItem is recorded with the URL as a crash-report key, and
                // prepare still runs afterwards.
                try {
                    player.setMediaItem(mediaItem)
                } catch (e: Exception) {
                    Firebase.crashlytics.apply {
                        setCustomKey("videoUrl", url)
                        JPLog.e(this, this@VideoFragment.tagFor(), e)
                    }
                }
                player.prepare()
            }
        }
        // A new listener is added on every call, and onCreateView calls this on the same lazy
        // player each time a view is created.
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Close the fragment when the video has ended
                if (playbackState == Player.STATE_ENDED) {
                    dismiss()
                }
            }
        })
        return player
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = VideoBinding.inflate(inflater, container, false)
        // This block runs after onCreateView has returned, so playerView and the player binding
        // are set later than the view is handed back.
        lifecycleScope.launch(Dispatchers.Main) {
            // Read before playerView moves to the new view, whose player is not set yet.
            val position = viewPlayer?.currentPosition ?: 0L
            binding.apply {
                // With a fixed width the height follows the ratio, so a 1080 px wide view gets
                // 1080 × 3 / 5 = 648 px.
                aspectRatioLayout.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
                aspectRatioLayout.setAspectRatio(
                    5f / 3f) // 1.666f aka 15:9 aka view portion with video
                playerView = videoPlayer
                // Keep showing the last frame when the player is reset
                playerView.setKeepContentOnPlayerReset(true)
                videoPlayer.findViewById<View>(R.id.exo_stop)?.setOnClickListener {
                    dismiss()
                }
            }

            // When player is null, the also block below sets playerView.player to null.
            this@VideoFragment.player?.let {
                loadVideo(it, getUrlArgument()).apply {
                    setPlayWhenReadySafely(this, false)
                    // Both playWhenReady updates are posted to the main thread, so this seek runs
                    // before either of them, and the final true wins. The position comes from the
                    // player the old view held; on first creation there is none, so this seeks to 0.
                    seekTo(if (position > 0L) position else 0L)
                    setPlayWhenReadySafely(this, true)
                }
            }.also {player ->
                playerView.player = player
            }
        }

        return binding.root
    }

    override fun onDestroy() {
        // Releases through the view's player, so if the creation coroutine never attached one,
        // nothing is stopped or released here.
        viewPlayer?.apply {
            stop()
            release()
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        // isPlaying is false while buffering or paused, so a player caught buffering here stays
        // paused after onResume.
        wasPlayingBeforePause.set(lazyPlayer?.isPlaying ?: false)
        lazyPlayer?.let { setPlayWhenReadySafely(it, false) }
        super.onPause()
    }

    override fun onResume() {
        // Going through lazyPlayer creates the player here if no earlier access has.
        lazyPlayer?.let { setPlayWhenReadySafely(it, wasPlayingBeforePause.get()) }
        super.onResume()
    }

    companion object {
        private const val URL_KEY = "url_key"

        /**
         * The URL goes into the fragment's arguments rather than a field, because arguments are
         * kept when the system recreates the fragment and getUrlArgument reads them back.
         */
        fun newInstance(stringUrl: String): VideoFragment {
            val fragment = VideoFragment()
            val bundle = Bundle()
            bundle.putString(URL_KEY, stringUrl)
            fragment.arguments = bundle
            return fragment
        }
    }
}
