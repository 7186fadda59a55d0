/*
 * Parses article HTML with Jsoup and walks it depth-first into ArticleContent rows. addRows
 * gathers text nodes and inline elements into a buffer, which becomes one TextContent whenever a
 * block element or the end is reached. addElement picks a row type for each block, checking class
 * first and tag second, and recurses into containers and factboxes. The snippet overload of format
 * instead renders HTML straight to styled text. Podcast rows hold a lambda that starts the episode
 * download when it is invoked.
 */
package app.text

import android.net.Uri
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.article.content.ArticleContent
import app.article.content.Contributor
import app.article.content.FactboxItem
import app.article.content.FooterItem
import app.article.content.InlineImageItem
import app.article.content.ListItem
import app.article.content.MediaListContent
import app.api.ApiClient
import app.article.content.PodcastContent
import app.article.content.TextContent
import app.article.content.UnsupportedContent
import app.article.content.VideoContent
import app.article.content.WebContent
import app.helpers.SpannedUtils
import app.helpers.applicationScope
import app.model.Article
import app.model.ImageVariant
import app.model.TopImage
import app.model.Video
import app.podcast.EpisodeLoader
import dk.jp.android.app.JpApplication
import dk.jp.android.features.imageView.ImageItem
import java.lang.ref.WeakReference
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

/**
 * Turns article body HTML into the content rows the article view binds, and HTML snippets into
 * text for a TextView.
 */
class HtmlFormatter {

    /**
     * Parses [bodyText] and puts its rows into [items], before a trailing FooterItem if there is
     * one. Returns [items].
     */
    fun format(bodyText: String, items: MutableList<ArticleContent>, article: Article): MutableList<ArticleContent> {
        // parseBodyFragment wraps the fragment in a document body, so the top-level nodes reach
        // addRows as children of body.
        val body = Jsoup.parseBodyFragment(bodyText).body()
        val rows = mutableListOf<ArticleContent>()
        addRows(body, rows, article)
        // New rows go before the last FooterItem so the footer stays at the end; with no footer
        // they are appended. For example, [header, footer] plus rows r1 and r2 gives [header, r1,
        // r2, footer].
        val footerAt = items.indexOfLast { it is FooterItem }
        items.addAll(if (footerAt >= 0) footerAt else items.size, rows)
        return items
    }

    /**
     * HTML as styled text with its links, trimmed. The view it goes into is only passed along for
     * the callers' symmetry with formatHtml and is not kept.
     */
    @Suppress("UNUSED_PARAMETER")
    fun format(html: String, textView: WeakReference<TextView>): CharSequence? =
        SpannedUtils.normalize(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY))

    /**
     * Delegates to format, so both names yield the same text.
     */
    fun formatHtml(html: String, textView: WeakReference<TextView>): CharSequence? = format(html, textView)

    private fun addRows(parent: Element, rows: MutableList<ArticleContent>, article: Article) {
        // Loose text and inline elements between blocks are gathered into one paragraph.
        val inline = StringBuilder()
        // A blank buffer, such as whitespace between block tags, makes no row; the buffer is
        // emptied either way.
        fun flushInline() {
            if (inline.isNotBlank()) rows.add(TextContent(inline.toString().trim()))
            inline.setLength(0)
        }
        parent.childNodes().forEach { node ->
            when {
                // TextNode.outerHtml keeps entities escaped, so the buffer stays valid HTML for
                // TextContent.
                node is TextNode -> inline.append(node.outerHtml())
                // Comments and other non-element nodes are dropped.
                node !is Element -> Unit
                node.normalName() in INLINE -> inline.append(node.outerHtml())
                else -> {
                    // Flushing first keeps document order: text standing before a block becomes
                    // its own row ahead of that block's rows.
                    flushInline()
                    addElement(node, rows, article)
                }
            }
        }
        flushInline()
    }

    private fun addElement(element: Element, rows: MutableList<ArticleContent>, article: Article) {
        val name = element.normalName()
        // Order matters here. Class checks come before tag checks, so a div with the factbox class
        // becomes a factbox instead of a container. A podcast iframe is also caught before the
        // general iframe case.
        when {
            element.hasClass("factbox") -> rows.add(factbox(element, article))
            element.hasClass("media-list") || element.hasClass("byline") -> rows.add(mediaList(element))
            isPodcast(element) -> rows.add(podcast(element))
            // Only direct li children are kept; any other node directly inside the list is
            // dropped.
            name == "ul" || name == "ol" ->
                rows.add(ListItem(name == "ol", element.children().filter { it.normalName() == "li" }))
            // A figure counts as an image only if it holds an img somewhere. Even then, image may
            // return null and add no row.
            name == "img" || name == "picture" || (name == "figure" && element.selectFirst("img") != null) ->
                image(element)?.let { rows.add(it) }
            name == "video" || (name == "figure" && element.selectFirst("video") != null) ->
                rows.add(video(element))
            // Jsoup's absUrl returns an empty string when src cannot be made absolute, so the raw
            // attribute is used instead.
            name == "iframe" -> rows.add(WebContent(element.absUrl("src").ifEmpty { element.attr("src") }, null))
            // Only blockquotes with the embed class become web rows; other blockquotes fall
            // through to the text case.
            name == "blockquote" && element.hasClass("embed") -> rows.add(WebContent(null, element.outerHtml()))
            // A paragraph without text may still hold an image or an embed.
            name in TEXT -> if (element.hasText()) rows.add(TextContent(element.outerHtml())) else addRows(element, rows, article)
            // Containers add no row of their own; their children are laid out as if they stood at
            // this level.
            name in CONTAINERS -> addRows(element, rows, article)
            name in IGNORED -> Unit
            else -> rows.add(UnsupportedContent(article.desktopUrl?.let { Uri.parse(it) }))
        }
    }

    private fun factbox(element: Element, article: Article): FactboxItem {
        val header = element.selectFirst("h1, h2, h3, h4, h5, h6")
        // Only the first heading becomes the title. It is removed from a clone, so the original
        // tree stays intact and the heading is not repeated in the body rows.
        val content = element.clone()
        content.selectFirst("h1, h2, h3, h4, h5, h6")?.remove()
        val rows = mutableListOf<ArticleContent>()
        // Factbox content runs through the same walker, so it can hold lists, images and nested
        // blocks.
        addRows(content, rows, article)
        return FactboxItem(header?.text(), rows)
    }

    private fun mediaList(element: Element): MediaListContent {
        // Blank contributor text becomes null, and the image comes from the first img inside the
        // contributor.
        val contributors = element.select(".contributor").map {
            Contributor(it.text().ifBlank { null }, it.selectFirst("img")?.attr("src"))
        }
        // The byline text comes from .byline-text. Failing that, a byline element without
        // contributors uses its own full text. An empty contributor list becomes null.
        return MediaListContent(
            element.selectFirst(".title")?.text()?.ifBlank { null },
            element.selectFirst(".byline-text")?.text()?.ifBlank { null }
                ?: element.takeIf { it.hasClass("byline") && contributors.isEmpty() }?.text()?.ifBlank { null },
            contributors.ifEmpty { null },
            element.selectFirst("img.byline-image, img.logo")?.attr("src"),
        )
    }

    /**
     * An element with data-episode-id counts as a podcast whatever its tag. An iframe also counts
     * when its src carries an episode_id query parameter.
     */
    private fun isPodcast(element: Element): Boolean =
        element.hasAttr("data-episode-id") || (element.normalName() == "iframe" && episodeId(element) != null)

    /**
     * Opaque URIs such as mailto links are skipped, because getQueryParameter throws on them.
     */
    private fun episodeId(element: Element): String? =
        element.attr("data-episode-id").ifEmpty { null }
            ?: Uri.parse(element.attr("src")).takeIf { it.isHierarchical }?.getQueryParameter("episode_id")

    private fun podcast(element: Element): PodcastContent {
        // For example, episode id 123 is appended as the path segments episodes/123 after the
        // podcast API base URL.
        val episodeUrl = ApiClient.podcastApiUrl.newBuilder().addPathSegment("episodes").addPathSegment(episodeId(element).orEmpty()).build().toString()
        // Nothing downloads here. The lambda calls loadAsync on the application scope each time it
        // is invoked.
        return PodcastContent { EpisodeLoader.loadAsync(JpApplication.getInstance().applicationScope, episodeUrl) }
    }

    private fun image(element: Element): InlineImageItem? {
        // A picture or figure uses its first nested img; an element without one yields no row.
        val img = if (element.normalName() == "img") element else element.selectFirst("img") ?: return null
        // An img whose src is empty yields no row.
        val url = img.absUrl("src").ifEmpty { img.attr("src") }.ifEmpty { return null }
        // A figcaption wins over alt text, and blank alt text gives no caption.
        val caption = element.selectFirst("figcaption")?.text() ?: img.attr("alt").ifBlank { null }
        return InlineImageItem(ImageItem(url, url, caption))
    }

    private fun video(element: Element): VideoContent {
        // The !! holds because addElement calls this only for a video tag or for a figure already
        // known to contain a video.
        val video = if (element.normalName() == "video") element else element.selectFirst("video")!!
        // Falls back to the first source child when the video tag has no src. An empty result
        // becomes a Video with a null source.
        val src = video.attr("src").ifEmpty { video.selectFirst("source")?.attr("src").orEmpty() }
        val poster = video.attr("poster").ifEmpty { null }
        val caption = element.selectFirst("figcaption")?.text()
        // A poster becomes the single primary top image, carrying the caption; with no poster
        // there are no images.
        val images = poster?.let { listOf(TopImage(small = ImageVariant(it), imageCaption = caption, primary = true)) }
        return VideoContent(Video(src.ifEmpty { null }), images)
    }

    /**
     * INLINE tags join the current paragraph and TEXT tags become their own text row. CONTAINERS
     * are walked through and IGNORED tags produce nothing. A tag in none of these sets becomes an
     * UnsupportedContent row that links to the article's desktop URL.
     */
    companion object {
        private val INLINE = setOf("a", "b", "strong", "i", "em", "u", "span", "br", "sup", "sub", "small", "mark", "cite", "q", "abbr", "s")
        private val TEXT = setOf("p", "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre", "address")
        private val CONTAINERS = setOf("div", "section", "article", "main", "body", "header", "footer", "aside", "figure")
        private val IGNORED = setOf("hr", "style", "noscript", "meta", "link", "template")
    }
}
