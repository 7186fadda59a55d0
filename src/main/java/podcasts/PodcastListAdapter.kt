/*
 * Lists episodes in the article podcast row layout and marks one as selected. The selection is
 * kept as an episode id, so it survives list updates that keep the same episodes. DiffUtil treats
 * rows with the same id as the same row and compares content by full equality.
 */
package podcasts

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import app.article.podcast.ArticlePodcastEpisodeHolder
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.watchmedier.itwatch.R

/** A show's episodes, each row played and paused like a podcast in an article; the selected one is activated. */
class PodcastListAdapter : ListAdapter<PodcastEpisode, ArticlePodcastEpisodeHolder>(EpisodeDiff) {
    private var selectedId: Long? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ArticlePodcastEpisodeHolder(LayoutInflater.from(parent.context).inflate(R.layout.article_podcast, parent, false))

    override fun onBindViewHolder(holder: ArticlePodcastEpisodeHolder, position: Int) {
        val episode = getItem(position)
        // Set on every bind, since a reused holder would otherwise keep another row's activated
        // state.
        holder.itemView.isActivated = episode.id == selectedId
        holder.updatePodcast(episode)
        holder.refreshPlaybackState(null)
    }

    fun selectEpisode(id: Long) {
        selectedId = id
        // Rebinds all rows, so the previously selected row loses its activation.
        notifyDataSetChanged()
    }

    fun selectPosition(position: Int) {
        // A position outside the current list is ignored.
        currentList.getOrNull(position)?.let { selectEpisode(it.id) }
    }

    private object EpisodeDiff : DiffUtil.ItemCallback<PodcastEpisode>() {
        override fun areItemsTheSame(oldItem: PodcastEpisode, newItem: PodcastEpisode) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: PodcastEpisode, newItem: PodcastEpisode) = oldItem == newItem
    }
}
