/*
 * Checks HtmlFormatter's two entry points. format with a row list splits body HTML into typed
 * ArticleContent rows inserted between the given head and footer rows. format with a TextView
 * reference turns one paragraph into a Spanned with its links. The row test first checks the
 * classes in order, then reads fields by index, so its casts depend on that order.
 */
package dk.jp.android.features.articleView

import android.text.Spanned
import android.text.style.URLSpan
import android.widget.TextView
import app.article.content.ArticleContent
import app.article.content.FactboxItem
import app.article.content.FooterItem
import app.article.content.InlineImageItem
import app.article.content.ListItem
import app.article.content.MediaListContent
import app.article.content.PodcastContent
import app.article.content.TextContent
import app.article.content.TextItem
import app.article.content.UnsupportedContent
import app.article.content.VideoContent
import app.article.content.WebContent
import app.model.Article
import app.text.HtmlFormatter
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How the body HTML becomes the article view's rows. */
@RunWith(RobolectricTestRunner::class)
class HtmlFormatterTest {
    /**
     * A minimal Article, whose desktopUrl gives the link that the unsupported row carries.
     */
    private val article = Article(id = "x", desktopUrl = "https://itwatch.dk/nyheder/x")

    /**
     * The formatter receives a list holding only the head TextItem and the FooterItem, and the
     * body's rows must land between them.
     */
    private fun rows(body: String): List<ArticleContent> =
        HtmlFormatter().format(body, mutableListOf(TextItem(article), FooterItem(article)), article)

    @Test
    fun eachBlockBecomesItsRowBetweenHeadAndFooter() {
        val rows = rows("""Løs <b>tekst</b> <a href="https://itwatch.dk/a">link</a>
            <p> </p><p><img src="https://e.com/1.png" alt="Alt-tekst"></p><hr>
            <div><ol><li>En</li><li>To</li></ol></div>
            <iframe src="https://e.com/embed"></iframe><iframe src="https://e.com/player?episode_id=42"></iframe>
            <blockquote class="embed">Tweet</blockquote><blockquote>Citat</blockquote>
            <div class="byline">Af Jens</div>
            <figure><video src="https://e.com/v.mp4" poster="https://e.com/p.png"></video><figcaption>Klip</figcaption></figure>
            <div class="factbox"><p>Uden overskrift</p></div><table><tr><td>x</td></tr></table>""")
        // Loose text gives a TextContent. A blank paragraph and the rule give no row. The image in
        // a paragraph gives an InlineImageItem, and the wrapped ol a ListItem. A plain iframe
        // gives a WebContent, one with episode_id a PodcastContent. An embed blockquote gives a
        // WebContent with html, a plain one a TextContent. The byline gives a MediaListContent,
        // the video figure a VideoContent, the fact box a FactboxItem and the table an
        // UnsupportedContent.
        assertEquals(listOf(TextItem::class, TextContent::class, InlineImageItem::class, ListItem::class, WebContent::class,
            PodcastContent::class, WebContent::class, TextContent::class, MediaListContent::class, VideoContent::class,
            FactboxItem::class, UnsupportedContent::class, FooterItem::class), rows.map { it::class })
        // Loose text keeps its inline markup and its link as HTML.
        assertEquals("""Løs <b>tekst</b> <a href="https://itwatch.dk/a">link</a>""", (rows[1] as TextContent).text)
        // With no figcaption, the image's alt text becomes its caption.
        assertEquals("Alt-tekst", (rows[2] as InlineImageItem).image.caption)
        assertEquals(true, (rows[3] as ListItem).ordered)
        assertEquals(listOf("En", "To"), (rows[3] as ListItem).items.map { it.text() })
        assertEquals("https://e.com/embed", (rows[4] as WebContent).url)
        // The embed quote keeps its HTML instead of a URL.
        assertEquals(true, (rows[6] as WebContent).html?.contains("Tweet"))
        assertEquals("Af Jens", (rows[8] as MediaListContent).byline)
        (rows[9] as VideoContent).let {
            // The video's src is stored in the iPhoneUrl field, and the figcaption goes on its
            // single image.
            assertEquals("https://e.com/v.mp4", it.video?.iPhoneUrl)
            assertEquals("Klip", it.images?.single()?.imageCaption)
        }
        (rows[10] as FactboxItem).let {
            // A fact box without a heading has a null header, and its paragraph becomes its only
            // item.
            assertNull(it.header)
            assertEquals("<p>Uden overskrift</p>", (it.items.single() as TextContent).text)
        }
        // The table's row links to the article's own address, so its link host is the host of
        // desktopUrl.
        assertEquals("itwatch.dk", (rows[11] as UnsupportedContent).link?.host)
    }

    @Test
    fun paragraphTextKeepsItsLinksAndLosesOuterSpace() {
        // An empty WeakReference is enough, since only the returned text is read.
        val text = HtmlFormatter().format("<p>  Se <a href=\"https://itwatch.dk/b\">her</a>  </p>", WeakReference<TextView>(null)) as Spanned
        assertEquals("Se her", text.toString())
        val link = text.getSpans(0, text.length, URLSpan::class.java).single()
        assertEquals("https://itwatch.dk/b", link.url)
        // The leading spaces are gone, so the link starts at offset 3: S, e and a space come
        // before h.
        assertEquals(3, text.getSpanStart(link))
    }
}
