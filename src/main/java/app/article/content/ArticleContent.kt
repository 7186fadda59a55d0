/*
 * Defines the row types of an article. Each class only holds values taken from an Article or from
 * parsed body HTML, and ArticleContentAdapter chooses a layout by checking the class. ImageItem
 * extends ImageContent and VideoItem extends VideoContent, so any type check must test the
 * subclass first. Values are read once, in the constructors, so an existing row does not see a
 * later change to the Article.
 */
package app.article.content

import android.net.Uri
import app.model.Article
import app.model.TopImage
import app.model.Video
import app.podcast.EpisodeLoader
import kotlinx.coroutines.Deferred
import org.jsoup.nodes.Element

/** One row of the article view; ArticleContentAdapter picks the holder by the row's class. */
abstract class ArticleContent

/** The article's head: title, teaser, time and the line under it. */
class TextItem(article: Article) : ArticleContent() {
    /**
     * Each value is null when the article lacks the matching field or map.
     */
    val title: String? = article.titles?.default
    val teaser: String? = article.teasers?.default
    val timestamp: String? = article.time
    val subline: String? = article.displaySectionName
}

/** A paragraph of body HTML, with an optional line under it. */
class TextContent(val text: String?, val description: String? = null) : ArticleContent()

/** Images of which the primary one (else the last) is shown. */
open class ImageContent(val images: List<TopImage>?) : ArticleContent()

/** The article's top image. */
class ImageItem(article: Article) : ImageContent(article.topImages)

/** An image found in the body. */
class InlineImageItem(val image: dk.jp.android.features.imageView.ImageItem) : ArticleContent()

/** A video with its preview images. */
open class VideoContent(val video: Video?, val images: List<TopImage>?) : ArticleContent()

/** The article's top video, shown as a thumbnail that opens the player. */
class VideoItem(article: Article) : VideoContent(article.video, article.topImages) {
    /**
     * This is never null: an article without a video, or a video without that URL, gives an empty
     * string.
     */
    val videoId: String = article.video?.iPhoneUrl.orEmpty()
    /**
     * These are the first image's small URL and caption, and both are null when there are no
     * images.
     */
    val thumbnail: String? = images?.firstOrNull()?.small?.url
    val caption: String? = images?.firstOrNull()?.imageCaption
}

/** A podcast episode; [provider] gives a fresh load for a retry. */
class PodcastContent(val provider: () -> Deferred<EpisodeLoader?>) : ArticleContent() {
    /**
     * provider is called once, when the row is built; calling it again gives a new Deferred, which
     * is how a retry gets a fresh load.
     */
    val deferred: Deferred<EpisodeLoader?> = provider()
}

/** Embedded web content: an iframe's address or a piece of HTML. */
class WebContent(val url: String?, val html: String?) : ArticleContent()

class Contributor(val fullName: String?, val imageUrl: String? = null)

/** Who made the article's media: a title, a byline or the contributors. */
class MediaListContent(
    val title: String?,
    val byline: String?,
    val contributors: List<Contributor>?,
    val byLineImage: String? = null,
) : ArticleContent()

/** Body content the app cannot show; links to the article on the web. */
class UnsupportedContent(val link: Uri?) : ArticleContent()

/** A collapsible box of facts, made of content rows. */
class FactboxItem(val header: String?, val items: List<ArticleContent>) : ArticleContent()

/** A bulleted or numbered list; each element's inner HTML is one entry. */
class ListItem(val ordered: Boolean, val items: List<Element>) : ArticleContent()

/** Closes the article's rows. */
class FooterItem(val article: Article) : ArticleContent()

/** The ids of the articles related to this one. */
class RelatedArticlesItem(val articleIds: List<String>) : ArticleContent() {
    companion object {
        /**
         * A null list becomes empty, so the row always exists and its holder hides itself when
         * there are no ids.
         */
        fun create(articleIds: List<String>?) = RelatedArticlesItem(articleIds.orEmpty())
    }
}
