/*
 * Binds a podcast article block by awaiting a deferred loader on a background dispatcher, loading
 * the episode, and filling in image, title, duration, date and saved position. If no episode comes
 * back, it shows a retry button that asks the provider for a fresh deferred. The single action
 * button switches between play and pause by playback state code, and the activity's state is
 * applied only when its current media id matches the loaded episode's id. UI writes are launched
 * on Main, while the stored position is read on IO. The play button and the position lookup both
 * read podcastEpisode, which is set on success and cleared on failure.
 */
package app.article.podcast

import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import app.article.content.ArticleContent
import app.article.content.PodcastContent
import databinding.ArticlePodcastBinding
import app.helpers.formatDate
import app.helpers.getHolderContext
import app.helpers.loadImage
import app.podcast.EpisodeLoader
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ArticlePodcastEpisodeHolder(view: View) : ArticleContentHolder(view) {

    /**
     * The episode from the last successful load. It is null before loading finishes and after a
     * failed load, and then the position lookup does nothing and the play click is ignored.
     */
    var podcastEpisode: PodcastEpisode? = null
        private set

    override fun bind(content: ArticleContent) {
        // Content of any other type is ignored and the view keeps what it showed.
        val podcastContent = content as? PodcastContent ?: return
        setupPodcastOrRetry(podcastContent.deferred, podcastContent.provider)
    }

    fun addPauseButton() {
        getHolderContext(this).launch(Dispatchers.Main) {
            val binding = ArticlePodcastBinding.bind(itemView)
            binding.actionIcon.setImageResource(R.drawable.ic_podcast_pause)
            // This listener replaces the play listener, so while the pause icon shows, a tap calls
            // resumePodcastAction.
            binding.actionButton.setOnClickListener {
                activity?.resumePodcastAction()
            }
        }
    }

    fun addPlayButton(episode: PodcastEpisode?) {
        getHolderContext(this).launch(Dispatchers.Main) {
            val binding = ArticlePodcastBinding.bind(itemView)
            binding.actionIcon.setImageResource(R.drawable.ic_podcast_play)
            binding.actionButton.setOnClickListener {
                // The episode is captured when the button is set up, so a null here makes the
                // click do nothing.
                episode?.let {
                    activity?.playEpisode(it)
                }
            }
        }
    }

    private fun setupPodcastOrRetry(deferred: Deferred<EpisodeLoader?>, provider: () -> Deferred<EpisodeLoader?>) {
        getHolderContext(this).launch(Dispatchers.Default) {
            try {
                // STATE_NONE falls to the play branch of updateState, so the button shows play
                // while loading.
                updateState(PlaybackStateCompat.STATE_NONE)
                // A null from either the await or loadEpisode ends in the retry branch below.
                deferred.await()?.loadEpisode(itemView.context)?.also {
                    updatePodcast(it)
                } ?: run {
                    // No episode could be loaded: offer a retry with a fresh request
                    podcastEpisode = null
                    launch(Dispatchers.Main) {
                        val binding = ArticlePodcastBinding.bind(itemView)
                        binding.podcastImage.setImageResource(R.drawable.ic_logo_simple)
                        binding.titleText.text = itemView.resources.getString(R.string.retry_button)
                        binding.actionIcon.setImageResource(R.drawable.ic_podcast_retry)
                        binding.actionButton.setOnClickListener {
                            // Each retry asks the provider for a new deferred instead of awaiting
                            // the finished one again, and passes the provider on so retries can
                            // repeat.
                            setupPodcastOrRetry(provider(), provider)
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors from awaiting or loading are logged and reported, and the view keeps
                // whatever it last showed.
                JPLog.error(TAG, e.toString())
                Firebase.crashlytics.recordException(e)
            }
        }
    }

    fun updatePlaybackPosition(formattedPosition: String) {
        getHolderContext(this).launch(Dispatchers.Main) {
            val binding = ArticlePodcastBinding.bind(itemView)
            binding.positionText.text = formattedPosition
        }
    }

    private fun updatePlaybackPositionFromDatabase() {
        podcastEpisode?.let { it ->
            val id = it.id
            // The id is read before launching, so the IO task looks up the episode that was
            // current at call time.
            getHolderContext(this).launch(Dispatchers.IO) {
                var position: Long? = null
                try {
                    position = JPRoomDatabase.getDatabase(itemView.context.applicationContext)?.podcastPositionDao()?.getPlaybackPosition(id)?.position
                } catch (e: Exception) {
                    JPLog.reportException(Firebase.crashlytics, TAG, e, "")
                }
                // With no stored row or a failed read, the position shows as zero.
                position = position ?: 0L
                updatePlaybackPosition(PodcastEpisode.formatTime(itemView.context, position))
            }
        }
    }

    fun updatePodcast(episode: PodcastEpisode) {
        podcastEpisode = episode
        getHolderContext(this).launch(Dispatchers.Main) {
            val binding = ArticlePodcastBinding.bind(itemView)
            loadImage(binding.podcastImage, episode.imageUrl)
            binding.titleText.text = episode.title
            binding.durationText.text = "(${PodcastEpisode.formatTime(itemView.context, episode.duration)})"
            binding.dateText.text = episode.date?.let { formatDate(it) }

            updatePlaybackPositionFromDatabase()
        }
        val activity = this.activity
        val metadata = activity?.getPodcastMetadata()
        // Only the episode the activity has loaded takes its playback state: media id "42" matches
        // an episode whose id is 42. Otherwise the button stays as set earlier.
        if (metadata?.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == episode.id.toString()) {
            activity?.getPlaybackState()?.let {
                updateState(it.state)
            }
        }
    }

    fun refreshPlaybackState(state: Int?) {
        val activity = this.activity ?: return
        val episode = podcastEpisode ?: return
        val metadata = activity.getPodcastMetadata()
        if (metadata?.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == episode.id.toString()) {
            // An explicit state is used first, then the activity's current state. If both are
            // null, the buttons stay as they are.
            val currentState = state ?: activity.getPlaybackState()?.state
            currentState?.also {
                updateState(it)
            }
        } else {
            // The activity holds another episode, so this one offers play.
            addPlayButton(episode)
        }
    }

    fun updateState(state: Int) {
        getHolderContext(this).launch(Dispatchers.Main) {
            when (state) {
                PlaybackStateCompat.STATE_PLAYING -> {
                    addPauseButton()
                }
                else -> {
                    addPlayButton(podcastEpisode)
                }
            }
            // The shown position is refreshed from storage on every state change.
            updatePlaybackPositionFromDatabase()
        }
    }

    companion object {
        val TAG = ArticlePodcastEpisodeHolder::class.java.simpleName
    }
}
