/*
 * Exercises the article screen through ArticleListActivity against a local BffServer that serves
 * JSON files written into a temporary folder. setUp writes a menu, a one-zone front page and three
 * articles, starts the server, points ApiClient at it and waits for the list. Each test opens an
 * article, by tapping its row or through openArticle, and reads what the user sees from the
 * trimmed texts of shown views. The main looper is paused, so every step that posts work is
 * followed by idleUntil or settle. The tall screen qualifier lets the whole test body be laid out
 * at once.
 */
package dk.jp.android.features.articleView

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiClient
import bffserver.BffServer
import com.github.piasy.biv.view.BigImageView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.JsonPrimitive
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.imageView.ImageViewFragment
import dk.jp.android.features.mediaPlayer.RealTimeAudioTrack
import dk.jp.android.features.mediaPlayer.addRawAudioDecoder
import dk.jp.android.features.mediaPlayer.video.VideoFragment
import dk.jp.android.idleUntil
import dk.jp.android.shownViews
import dk.watchmedier.itwatch.R
import history.ReadingHistory
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** The article view as the user meets it: opened from a front-page row, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h3000dp", shadows = [RealTimeAudioTrack::class])
class ArticleViewTest {
    /**
     * Gives each test a fresh directory, deleted afterwards; BffServer serves its files, so
     * writing a file changes what the server answers.
     */
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: BffServer
    private lateinit var controller: ActivityController<ArticleListActivity>
    /**
     * A getter rather than a stored value, so it always reads the activity that the current
     * controller holds.
     */
    private val activity get() = controller.get()

    /**
     * One body that holds each kind of block the view renders: paragraphs, a link to another
     * article, an external link, a link to this same article, a captioned figure, a fact box, a
     * list, a table, an embed, a byline and a media list.
     */
    private val body = """<p>Første afsnit om sagen.</p><p><a href="https://itwatch.dk/nyheder/b2">Læs artikel to</a></p>
        <p><a href="https://example.com/side">Ekstern side</a></p><p><a href="https://itwatch.dk/nyheder/b1">Denne artikel</a></p>
        <figure><img src="https://example.com/foto.png"><figcaption>Billedtekst her</figcaption></figure>
        <div class="factbox"><h3>Fakta om sagen</h3><p>Faktaboksens tekst</p></div>
        <ul><li>Punkt et</li><li>Punkt to</li></ul><table><tr><td>x</td></tr></table>
        <iframe src="https://example.com/embed"></iframe><div class="byline">Af Jens Hansen</div>
        <div class="media-list"><span class="contributor">Anna Berg</span><span class="contributor">Bo Ek</span></div>"""

    private fun write(name: String, json: String) = File(folder.root, name).apply { parentFile!!.mkdirs() }.writeText(json)

    /**
     * JsonPrimitive(body) turns the HTML into a quoted, escaped JSON string. extra is pasted raw
     * after "locked", so it must begin with a comma. When it repeats a key such as locked or
     * lastModified, the key appears twice, and the tests rely on the later value being the one
     * read.
     */
    private fun article(id: String, title: String, body: String = "<p>Tekst $id</p>", extra: String = "") =
        write("articles/$id.json", """{"id":"$id","titles":{"default":"$title"},"bodyText":${JsonPrimitive(body)},
            "desktopUrl":"https://itwatch.dk/nyheder/$id","lastModified":1000,"locked":false$extra}""")

    @Before
    fun setUp() {
        write("menu.json", """{"frontpageIds":["frontpage"],"sections":[{"title":"Forside","type":"frontpage","url":"frontpage"}]}""")
        write("frontpages/frontpage.json", """{"id":"frontpage","title":"Forside","zones":[{"identifier":"top","title":"Top",
            "frapiArticles":[{"id":"b1","title":"Artikel et","epoch":2},{"id":"b3","title":"Låst artikel","epoch":1}]}]}""")
        // b1 names b2 as related and adds a teaser, so its view shows a subtitle and a related
        // row.
        article("b1", "Artikel et", body, ""","relatedArticles":["b2"],"teasers":{"default":"Underrubrik"}""")
        article("b2", "Artikel to")
        article("b3", "Låst artikel", "<p>Hemmelig tekst</p>", ""","locked":true""")
        // The server is started and the base URL property is set before the activity is built, so
        // the activity's first requests already reach this server.
        server = BffServer(folder.root).start()
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.url)
        controller = Robolectric.buildActivity(ArticleListActivity::class.java).setup()
        // setup only creates the activity; the front page arrives asynchronously, so the test
        // waits for its first row.
        idleUntil { "Artikel et" in texts() }
    }

    @After
    fun tearDown() {
        server.stop()
        // Clearing the property keeps a stopped server's address from reaching later tests.
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
    }

    /**
     * Advances the paused main looper's clock by one second, running every task due in that time,
     * such as delayed posts and short animations.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun views(view: View = activity.window.decorView) = shownViews(view)

    private fun texts(root: View = activity.window.decorView) = views(root).filterIsInstance<TextView>().map { it.text.toString().trim() }

    /**
     * Throws NoSuchElementException when no shown TextView has exactly this trimmed text.
     */
    private fun textView(text: String) = views().filterIsInstance<TextView>().first { it.text.toString().trim() == text }

    /** Taps the list row (the RecyclerView's child) that shows [text]. */
    private fun tapRow(text: String) {
        var view: View = textView(text)
        // Climbs from the text to the RecyclerView's direct child, so the click lands on the row
        // itself rather than on the inner text.
        while (view.parent !is RecyclerView) view = view.parent as View
        view.performClick()
    }

    /**
     * getLocationOnScreen fills the array with left and top. For example, a 100×50 view at (10,
     * 200) gives Rect(10, 200, 110, 250).
     */
    private fun screenRect(view: View) = IntArray(2).also(view::getLocationOnScreen).let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) }

    /** Opens article [id] whose body is [body], with a small red PNG served as foto.png. */
    private fun openWithMedia(id: String, body: String, wanted: String) {
        // PNG is lossless, so every pixel of the served file decodes back to pure red, which later
        // pixel checks rely on.
        val red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Written at the folder root, so the server serves it at server.url followed by foto.png.
        File(folder.root, "foto.png").outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
        article(id, "Medier", body)
        activity.openArticle(id)
        idleUntil { wanted in texts() }
    }

    private fun openFromRow(title: String, wanted: String) {
        tapRow(title)
        // Waits for both conditions, because a wanted text alone could still come from the list
        // behind the article.
        idleUntil { activity.supportFragmentManager.fragments.any { it is ArticleViewFragment } && wanted in texts() }
    }

    /**
     * single() fails when no article view is open or when several are stacked.
     */
    private fun articleView() = activity.supportFragmentManager.fragments.filterIsInstance<ArticleViewFragment>().single()

    /** Touches the middle of the link to [url] in [view] as a finger would. */
    private fun tapLink(view: TextView, url: String) {
        val text = view.text as Spanned
        val span = text.getSpans(0, text.length, URLSpan::class.java).first { it.url == url }
        // The middle character of the link. For example, a span covering offsets 10 to 20 gives
        // offset 15.
        val offset = (text.getSpanStart(span) + text.getSpanEnd(span)) / 2
        val line = view.layout.getLineForOffset(offset)
        // Layout coordinates exclude the view's padding, so the padding is added to reach view
        // coordinates. The same is done for y.
        val x = view.layout.getPrimaryHorizontal(offset) + view.totalPaddingLeft
        val y = (view.layout.getLineTop(line) + view.layout.getLineBottom(line)) / 2f + view.totalPaddingTop
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // Both events share one down time, and UP comes 50 ms later, so the touch counts as a tap
        // and not a long press. settle then runs the click the text view posts.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    @Test
    fun tappedRowOpensArticleWithBodyPiecesRelatedLastAndMarksItRead() {
        openFromRow("Artikel et", "Punkt to")
        val shown = texts()
        // Each piece of the test body, plus the teaser and the related article's title, must
        // appear among the shown texts.
        listOf("Artikel et", "Underrubrik", "Første afsnit om sagen.", "Læs artikel to", "Billedtekst her", "Fakta om sagen",
            "Faktaboksens tekst", "Punkt et", "Punkt to", "Af Jens Hansen", "Anna Berg", "Bo Ek", "Artikel to").forEach { assertTrue("$it in $shown", it in shown) }
        // The footer row carries a sentence pointing to further information on the article's site.
        assertTrue(shown.toString(), shown.any { it.startsWith("Der er yderligere information") && "itwatch.dk" in it })
        // The related article comes after the last body block.
        assertTrue(shown.indexOf("Artikel to") > shown.indexOf("Punkt to"))
        assertTrue(ReadingHistory.isMarkedAsRead("b1"))
        // Only the embed becomes a WebView. The table, the other block kind that cannot be shown
        // inline, does not.
        assertEquals(1, views().count { it is android.webkit.WebView })

        // The fact box opens to its full height and closes again.
        val list = activity.findViewById<RecyclerView>(R.id.rv_factbox_collapsible_content)
        // The collapsed height is kept so closing can be checked against it. Opening sets
        // WRAP_CONTENT.
        val collapsed = list.layoutParams.height
        activity.findViewById<View>(R.id.factbox_toggle).performClick()
        settle()
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, list.layoutParams.height)
        activity.findViewById<View>(R.id.factbox_toggle).performClick()
        settle()
        assertEquals(collapsed, list.layoutParams.height)
    }

    @Test
    fun linksOpenArticleInAppOrBrowserAndSelectedTextCopies() {
        openFromRow("Artikel et", "Punkt to")
        val paragraph = textView("Første afsnit om sagen.")
        // Offsets 0 to 6 select the six characters of the paragraph's first word, which the copy
        // action then places on the clipboard.
        Selection.setSelection(paragraph.text as Spannable, 0, 6)
        paragraph.onTextContextMenuItem(android.R.id.copy)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Første", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // An external link starts a plain ACTION_VIEW intent for the browser.
        tapLink(textView("Ekstern side"), "https://example.com/side")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/side", browser.dataString)
        // A link to the article shown opens as a plain link.
        tapLink(textView("Denne artikel"), "https://itwatch.dk/nyheder/b1")
        assertEquals("https://itwatch.dk/nyheder/b1", shadowOf(activity).nextStartedActivity.dataString)

        // A link to another article of the site stays in the app: the open article view switches
        // to b2.
        tapLink(textView("Læs artikel to"), "https://itwatch.dk/nyheder/b2")
        idleUntil { "Tekst b2" in texts() }
        // single() inside articleView() also shows that the in-app link replaced the article
        // instead of stacking a second view.
        assertEquals("b2", articleView().articleId)
        assertTrue(texts().toString(), "Tekst b2" in texts())
    }

    @Test
    fun shareSendsChooserWithTitleAndDesktopUrl() {
        openFromRow("Artikel et", "Punkt to")
        activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_share, 0)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Artikel et", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("https://itwatch.dk/nyheder/b1", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun newerServerCopyShowsUpdateSnackbarWhoseButtonReloads() {
        openFromRow("Artikel et", "Punkt to")
        val updated = activity.getString(R.string.article_view_article_updated_message)
        assertFalse(updated in texts())
        // Goes back to the list first, so the next open fetches b1 again.
        activity.onBackPressed()
        idleUntil { "Artikel et" in texts() && activity.supportFragmentManager.fragments.none { it is ArticleViewFragment } }
        // The file is rewritten only while the article is closed, with a higher lastModified, so
        // the server now holds a newer copy than the one shown before.
        article("b1", "Artikel et, rettet", "<p>Ny tekst</p>", ""","lastModified":2000""")

        // The reopened view still shows the earlier body (Punkt to is checked next) together with
        // the update message. Only the snackbar's button loads the new copy.
        openFromRow("Artikel et", updated)
        assertTrue("Punkt to" in texts())
        assertEquals(activity.getColor(R.color.whiteNoAlpha), textView(updated).currentTextColor)
        textView(activity.getString(R.string.article_view_article_updated_button)).performClick()
        idleUntil { "Ny tekst" in texts() }
        assertTrue(texts().toString(), "Artikel et, rettet" in texts())
    }

    @Test
    fun unknownIdShowsErrorAndRetryLoadsAgain() {
        // No file exists for b9, so loading it fails and the error with a retry button is shown.
        activity.openArticle("b9")
        idleUntil { activity.getString(R.string.retry_button) in texts() }
        assertTrue(texts().toString(), activity.getString(R.string.loading_general_error) in texts())
        // The article is written only after the error is shown, so the retry is what finds it.
        article("b9", "Artikel ni")

        textView(activity.getString(R.string.retry_button)).performClick()
        idleUntil { "Tekst b9" in texts() }
        assertTrue(texts().toString(), "Artikel ni" in texts())
        assertFalse(activity.getString(R.string.retry_button) in texts())
    }

    @Test
    fun lockedArticleShowsPaywallOverItsBodyWhichLoginDoesNotLift() {
        openFromRow("Låst artikel", activity.getString(R.string.paywall_not_loggedin))
        val list = articleView().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The paywall stops the article list from scrolling. The login tap below changes neither
        // the paywall text nor this.
        assertFalse(list.layoutManager!!.canScrollVertically())
        textView(activity.getString(R.string.paywall_login_button_title)).performClick()
        settle()
        assertTrue(activity.getString(R.string.paywall_not_loggedin) in texts())
        assertFalse(list.layoutManager!!.canScrollVertically())
        val paywall = articleView().childFragmentManager.findFragmentByTag("PAYWALL_FRAGMENT")!!.requireView()
        // The paywall's rectangle on screen contains the locked text's rectangle, so the body lies
        // under the paywall rather than beside it.
        assertTrue(screenRect(paywall).contains(screenRect(textView("Hemmelig tekst"))))
    }

    @Test
    fun imageShowsInArticleAndOpensViewerWithCaptionAndBackClosesIt() {
        // The image source points at the local server, so the image is really fetched and decoded.
        openWithMedia("b4", """<figure><img src="${server.url}foto.png"><figcaption>Fotoets tekst</figcaption></figure>""", "Fotoets tekst")
        val inline = (textView("Fotoets tekst").parent as View).findViewById<ImageView>(R.id.img)
        // The image loads asynchronously, so the test waits until a bitmap has been set.
        idleUntil { inline.drawable is BitmapDrawable }
        assertEquals(Color.RED, (inline.drawable as BitmapDrawable).bitmap.getPixel(0, 0))
        tapRow("Fotoets tekst")
        // A local function, so each call looks the dialog fragment up anew. It returns null once
        // the viewer is dismissed.
        fun viewer() = activity.supportFragmentManager.findFragmentByTag("FULLSCREEN_DIALOG_FRAGMENT_TAG") as? ImageViewFragment
        val image = { viewer()?.view?.findViewById<BigImageView>(R.id.big_image_view)?.currentImageFile }
        idleUntil { image() != null && "Fotoets tekst" in texts(viewer()!!.dialog!!.window!!.decorView) }
        // A byte-for-byte match shows the viewer's file is exactly the served PNG.
        assertArrayEquals(File(folder.root, "foto.png").readBytes(), image()!!.readBytes())
        assertTrue("Fotoets tekst" in texts(viewer()!!.dialog!!.window!!.decorView))
        // The viewer decodes the file when it is first drawn, and then draws the picture.
        val big = viewer()!!.view!!.findViewById<BigImageView>(R.id.big_image_view)
        // An offscreen bitmap the size of the view receives the drawing, since nothing draws to a
        // screen here.
        val screen = Bitmap.createBitmap(big.width, big.height, Bitmap.Config.ARGB_8888)
        // Each draw gives the viewer a chance to start or finish decoding. The loop stops once the
        // subsampling view reports the image loaded.
        idleUntil { big.draw(Canvas(screen)); big.ssiv?.isImageLoaded == true }
        big.draw(Canvas(screen))
        // The red picture is centred in the viewer, so the centre pixel of the drawing must be
        // red.
        assertEquals(Color.RED, screen.getPixel(big.width / 2, big.height / 2))

        viewer()!!.dialog!!.onBackPressed()
        settle()
        assertNull(viewer())
        assertTrue("Fotoets tekst" in texts())
    }

    @Test
    fun tappedVideoPlaysInPlayerAndLeavingReleasesIt() {
        // Registers the decoder the player needs to play the served WAV file.
        addRawAudioDecoder()
        openWithMedia("b5", """<figure><video src="${server.url}silence/60.wav" poster="${server.url}foto.png"></video>
            <figcaption>Videoens tekst</figcaption></figure>""", "Videoens tekst")
        (activity.findViewById<View>(R.id.img_thumb).parent as View).performClick()
        fun video() = activity.supportFragmentManager.findFragmentByTag("VIDEO") as? VideoFragment
        val player = { video()?.view?.findViewById<PlayerView>(R.id.video_player)?.player as? ExoPlayer }
        idleUntil { player()?.isPlaying == true }
        val playing = player()!!
        assertTrue(playing.isPlaying)
        // The player plays the video element's src, not its poster.
        assertEquals("${server.url}silence/60.wav", playing.currentMediaItem!!.localConfiguration!!.uri.toString())

        video()!!.dialog!!.onBackPressed()
        // Releasing the player ends its playback thread. The wait is on that thread, so a player
        // left running would make this test fail.
        idleUntil { !playing.playbackLooper.thread.isAlive }
        assertNull(video())
        assertFalse(playing.playbackLooper.thread.isAlive)
    }
}
