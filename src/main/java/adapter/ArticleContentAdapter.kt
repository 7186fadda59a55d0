/*
 * Turns a list of article content rows into RecyclerView items. getItemViewType maps each content
 * class to a layout id (or to VIDEO_THUMBNAIL), onCreateViewHolder inflates that layout and picks
 * the matching holder, and onBindViewHolder gives the holder the article id, the content and its
 * styles. The attach and detach callbacks keep attached equal to the holders on screen, and every
 * playback, configuration, pause and release call acts only on that set. Factbox rows carry a
 * nested adapter of this same class, which bind records weakly in children, and the playback and
 * configuration calls recurse into it. setItems and setArticleId do not notify the view, so rows
 * change only when they are next bound, for example through refreshItems.
 */
package adapter

import android.support.v4.media.MediaMetadataCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.article.content.ArticleContent
import app.article.content.FactboxItem
import app.article.content.FooterItem
import app.article.content.ImageContent
import app.article.content.InlineImageItem
import app.article.content.ListItem
import app.article.content.MediaListContent
import app.article.content.PodcastContent
import app.article.content.RelatedArticlesItem
import app.article.content.TextContent
import app.article.content.TextItem
import app.article.content.UnsupportedContent
import app.article.content.VideoContent
import app.article.content.VideoItem
import app.article.content.WebContent
import app.article.podcast.ArticleContentHolder
import app.article.podcast.ArticlePodcastEpisodeHolder
import app.article.podcast.FactboxViewHolder
import app.article.podcast.ImageContentHolder
import app.article.podcast.InlineImageHolder
import app.article.podcast.ListContentHolder
import app.article.podcast.MediaListHolder
import app.article.podcast.SelectableTextHolder
import app.article.podcast.TextContentHolder
import app.article.podcast.UnsupportedContentHolder
import app.article.podcast.VideoContentHolder
import app.article.podcast.VideoThumbnailHolder
import app.article.podcast.WebContentHolder
import app.repository.FeedSource
import databinding.FactboxBinding
import dk.jp.android.app.JpApplication
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.watchmedier.itwatch.R
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

/**
 * The rows of an article (and of a factbox inside it): picks a holder per content class, binds
 * it, and passes playback and lifecycle events on to the holders on screen.
 */
class ArticleContentAdapter : RecyclerView.Adapter<ArticleContentHolder>() {

    private var items: List<ArticleContent> = emptyList()
    private var articleId: String? = null
    /**
     * Holds the last value from setDuration and stays 0 until then; 0 means setPosition shows
     * positions without a cap.
     */
    private var duration: Long = 0L

    /** Holders currently on screen. */
    private val attached = LinkedHashSet<ArticleContentHolder>()

    /** The adapters of the factboxes on screen, which hold rows of their own. */
    private val children = mutableListOf<WeakReference<ArticleContentAdapter>>()

    fun setItems(items: List<ArticleContent>) {
        // A copy is kept, so later changes to the caller's list do not reach the adapter until
        // setItems is called again.
        this.items = items.toList()
    }

    /** Rebinds every row, e.g. after the text selection setting changed. */
    fun refreshItems() {
        notifyDataSetChanged()
    }

    fun setArticleId(articleId: String?) {
        // Only rows bound after this call receive the new id.
        this.articleId = articleId
    }

    override fun getItemCount() = items.size

    /**
     * Subclasses must come before their base classes. VideoItem is a VideoContent, so checking
     * VideoContent first would give the top video the full player layout instead of the thumbnail.
     * ImageItem falls to ImageContent, and UnsupportedContent and any unlisted class fall to the
     * unsupported layout.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is TextItem -> R.layout.text
        is TextContent -> R.layout.selectable_text
        is InlineImageItem -> R.layout.image
        is ImageContent -> R.layout.image_content
        is VideoItem -> VIDEO_THUMBNAIL
        is VideoContent -> R.layout.article_content_video
        is PodcastContent -> R.layout.article_podcast
        is WebContent -> R.layout.article_content_web
        is MediaListContent -> R.layout.media_list
        is FactboxItem -> R.layout.factbox
        is ListItem -> R.layout.list
        is FooterItem -> R.layout.article_content_footer
        is RelatedArticlesItem -> R.layout.article_content_related
        else -> R.layout.unsupported_content
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleContentHolder {
        // Both video rows use one layout; the view type tells the holders apart.
        val layout = if (viewType == VIDEO_THUMBNAIL) R.layout.article_content_video else viewType
        // attachToRoot is false because the RecyclerView adds the view itself.
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // The cases mirror getItemViewType; an unknown view type still inflates its layout but
        // gets an UnsupportedContentHolder.
        val holder = when (viewType) {
            R.layout.text -> TextContentHolder(view)
            R.layout.selectable_text -> SelectableTextHolder(view)
            R.layout.image -> InlineImageHolder(view)
            R.layout.image_content -> ImageContentHolder(view)
            VIDEO_THUMBNAIL -> VideoThumbnailHolder(view)
            R.layout.article_content_video -> VideoContentHolder(view)
            R.layout.article_podcast -> ArticlePodcastEpisodeHolder(view)
            R.layout.article_content_web -> WebContentHolder(view)
            R.layout.media_list -> MediaListHolder(view)
            R.layout.factbox -> FactboxViewHolder(view)
            R.layout.list -> ListContentHolder(view)
            R.layout.article_content_footer -> FooterHolder(view)
            R.layout.article_content_related -> RelatedArticlesHolder(view)
            else -> UnsupportedContentHolder(view)
        }
        // Image rows load when they come on screen.
        if (holder is View.OnAttachStateChangeListener) {
            // The listener is registered once, when the holder is created, so it stays with the
            // view through every later rebind.
            view.addOnAttachStateChangeListener(holder)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ArticleContentHolder, position: Int) {
        // The article id is set before bind and the styles are applied after it, so the styles act
        // on the freshly bound content.
        holder.setArticleIdValue(articleId)
        holder.bind(items[position])
        holder.applyStyles()
        // A factbox's nested list is read through its binding, and only an adapter of this class
        // is tracked. removeAll drops cleared references and the same child, so a rebind does not
        // add it twice.
        if (holder is FactboxViewHolder) {
            (FactboxBinding.bind(holder.itemView).rvFactboxCollapsibleContent.adapter as? ArticleContentAdapter)?.let { child ->
                children.removeAll { it.get() == null || it.get() === child }
                children.add(WeakReference(child))
            }
        }
    }

    override fun onViewRecycled(holder: ArticleContentHolder) {
        // Recycled rows are unbound here; release does the same for rows still on screen.
        holder.unbind()
    }

    override fun onViewAttachedToWindow(holder: ArticleContentHolder) {
        // attached is a LinkedHashSet, so holders keep the order in which they came on screen, and
        // a second attach of the same holder adds nothing.
        attached.add(holder)
    }

    override fun onViewDetachedFromWindow(holder: ArticleContentHolder) {
        attached.remove(holder)
    }

    /**
     * Only podcast rows on screen are returned, so rows scrolled away get no updates.
     */
    private fun podcastHolders(): List<ArticlePodcastEpisodeHolder> = attached.filterIsInstance<ArticlePodcastEpisodeHolder>()

    /**
     * A row counts as playing when the player's media id equals the episode id as text. With no
     * episode, no activity or no metadata, the comparison fails and the result is false.
     */
    private fun isPlaying(holder: ArticlePodcastEpisodeHolder): Boolean {
        val episode = holder.podcastEpisode ?: return false
        val metadata = holder.getArticleListActivity()?.getPodcastMetadata()
        return metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == episode.id.toString()
    }

    /** The length, in milliseconds, of the episode that is playing. */
    fun setDuration(duration: Long) {
        this.duration = duration
        // The length is passed down so the factbox adapters cap positions with the same value.
        children.forEach { it.get()?.setDuration(duration) }
    }

    /** Shows the playback position, in milliseconds, on the row of the episode that is playing. */
    fun setPosition(position: Int) {
        // Example: with duration 60000 and position 65000 the row shows 60000; with duration 0 it
        // shows 65000 unchanged.
        val shown = if (duration > 0) minOf(position.toLong(), duration) else position.toLong()
        podcastHolders().filter { isPlaying(it) }.forEach {
            it.updatePlaybackPosition(PodcastEpisode.formatTime(it.itemView.context, shown))
        }
        // Children get the raw position and cap it with their own duration.
        children.forEach { it.get()?.setPosition(position) }
    }

    /** No episode is playing any more: every podcast row offers play again. */
    fun clearSelection() {
        // Every podcast row on screen gets its play button back, not just the one that was
        // playing.
        podcastHolders().forEach { it.addPlayButton(it.podcastEpisode) }
        children.forEach { it.get()?.clearSelection() }
    }

    /** This adapter and those of the factboxes on screen: all that may show podcast rows. */
    fun getPodcastAdapters(): List<WeakReference<ArticleContentAdapter>> =
        listOf(WeakReference(this)) + children.filter { it.get() != null }

    /**
     * Null entries stand for rows whose episode has not loaded, and the order follows attach
     * order.
     */
    fun getPodcastIds(): List<String?> = podcastHolders().map { it.podcastEpisode?.id?.toString() }

    /** Reloads the playback state and stored position of the rows showing episode [id]. */
    fun refreshPodcast(id: String) {
        // Only rows of this adapter are visited; several rows may show the same id, and all of
        // them are refreshed.
        podcastHolders().filter { it.podcastEpisode?.id?.toString() == id }.forEach { it.refreshPlaybackState(null) }
    }

    /** Web rows take their new minimum height and text takes its styles for the new configuration. */
    fun notifyConfigurationChanged() {
        // Styles are reapplied to every row on screen, and then the web and factbox rows each do
        // their own extra step.
        attached.forEach {
            it.applyStyles()
            (it as? WebContentHolder)?.updateHeight()
            (it as? FactboxViewHolder)?.restoreIndicatorRotation()
        }
        children.forEach { it.get()?.notifyConfigurationChanged() }
    }

    /**
     * Rows without the web view id are skipped, so this list holds only the web rows on screen.
     */
    private fun webViews(): List<WebView> = attached.mapNotNull { it.itemView.findViewById<WebView>(R.id.web_content_webview) }

    fun pause() {
        // Pausing and resuming reach only the web rows that are on screen, through WebView.onPause
        // and onResume.
        webViews().forEach { it.onPause() }
    }

    fun resume() {
        webViews().forEach { it.onResume() }
    }

    /** Forgets the factboxes this adapter knew of; their rows go with their views. */
    fun clearCache() {
        // The recursive call clears the grandchildren first, and then this adapter forgets its own
        // children.
        children.forEach { it.get()?.clearCache() }
        children.clear()
    }

    /** Unbinds every row on screen and stops their web content. */
    fun release() {
        // Each row is unbound and any web view stops loading. Clearing attached afterwards means
        // later playback or configuration calls touch nothing until rows attach again.
        attached.forEach { holder ->
            holder.unbind()
            holder.itemView.findViewById<WebView>(R.id.web_content_webview)?.stopLoading()
        }
        attached.clear()
    }

    companion object {
        /**
         * This view type cannot clash with a layout id, since resource ids are never this small;
         * onCreateViewHolder maps it back to the video layout.
         */
        private const val VIDEO_THUMBNAIL = 1
    }

    /** Space under the last row, so it can scroll clear of the paywall and the player bar. */
    private class FooterHolder(view: View) : ArticleContentHolder(view)

    /** The related articles' titles; a tap opens one. */
    private class RelatedArticlesHolder(view: View) : ArticleContentHolder(view) {
        override fun bind(content: ArticleContent) {
            val list = itemView.findViewById<LinearLayout>(R.id.related_articles_list)
            // Old rows are removed first, so a rebound holder does not keep titles from the
            // previous item.
            list.removeAllViews()
            val ids = (content as RelatedArticlesItem).articleIds
            itemView.visibility = if (ids.isEmpty()) View.GONE else View.VISIBLE
            // Without an activity the list is left empty, while the row's visibility still follows
            // whether any ids exist.
            val activity = activity ?: return
            ids.forEach { id ->
                val row = LayoutInflater.from(itemView.context).inflate(R.layout.media_list_text, list, false) as TextView
                // Each title row starts hidden and appears only once its article's default title
                // loads; an article that is missing or has no title leaves its row hidden.
                row.visibility = View.GONE
                row.setOnClickListener { openArticle(id) }
                list.addView(row)
                // The load runs in the activity's lifecycle scope, so it is cancelled with the
                // activity, not with this holder.
                activity.lifecycleScope.launch {
                    val article = JpApplication.getInstance().firestoreRepo
                        .getArticleWithId(this, id, FeedSource.OFFLINE_WITH_FALLBACK).await()
                    article?.titles?.default?.let {
                        row.text = it
                        row.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
