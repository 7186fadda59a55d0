/*
 * Keeps a show's episodes across configuration changes.
 */
package podcasts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.jp.android.features.mediaPlayer.podcast.entities.SpreakerShowEpisodes

/** The episodes of the show being listed. */
class PodcastListViewModel : ViewModel() {
    private val episodeList = MutableLiveData<List<PodcastEpisode>>()

    val episodes: LiveData<List<PodcastEpisode>> get() = episodeList

    fun loadShow(show: SpreakerShowEpisodes) {
        // setValue needs the main thread. A show without items gives an empty list.
        episodeList.value = show.episodes.map { it.toPodcastEpisode() }
    }
}
