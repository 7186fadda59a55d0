/*
 * Exercises the drawer of ArticleListActivity and the screens it opens: section lists, a service
 * page, login, settings and the debug screen. setUp writes two front pages, three articles and a
 * service page into a temporary folder served by a local BffServer, empties the Room database and
 * points ApiClient at the server. Each test then calls launch with its own menu JSON, so the
 * menu's sections are chosen per test. The class has its own idleUntil that also moves the
 * drawer's slide on. tearDown resets the server URL, the debug flag property and
 * DebugSettings.state, which would otherwise carry over to later tests.
 */
package dk.jp.android.features.drawerMenu

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Spannable
import android.text.style.ImageSpan
import android.text.style.URLSpan
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.api.ApiClient
import app.debug.DebugSettings
import bffserver.BffServer
import com.google.android.material.navigation.NavigationView
import config.FeatureFlags
import dk.jp.android.app.JpApplication
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.articleList.ArticleListFragment
import dk.jp.android.features.debug.AccessState
import dk.jp.android.features.debug.DebugFragment
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.android.features.servicepageView.ServicePageFragment
import dk.jp.android.features.settings.SettingsFragment
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import dk.jp.android.shownViews
import dk.watchmedier.itwatch.R
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The drawer and the screens it leads to, against the server stand-in with its own data. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class DrawerMenuTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: BffServer
    private lateinit var activity: ArticleListActivity
    /**
     * The default menu sections: a front page, latest news and a service page. Tests append to
     * this text or pass their own.
     */
    private val sections = """{"title":"Forside","type":"frontpage","url":"frontpage"},
        {"title":"Seneste nyt","type":"blank_latest_news","url":"latestnews"},
        {"title":"Om IT-nyheder","type":"service_page","url":"om-itwatch"}"""

    private fun write(name: String, json: String) = File(folder.root, name).apply { parentFile!!.mkdirs() }.writeText(json)

    /**
     * One front-page entry whose epoch decides its place in latest news, where newer comes first.
     */
    private fun teaser(n: Int, epoch: Long) = """{"id":"$n","title":"Titel $n","epoch":$epoch}"""

    @Before
    fun setUp() {
        write("frontpages/frontpage.json", """{"id":"frontpage","zones":[{"identifier":"top","title":"Tophistorier","frapiArticles":[${teaser(1, 1765792800000)}]}]}""")
        // Item 3 has the larger epoch, so a newest-first list shows it above item 2.
        write("frontpages/latestNews.json", """{"id":"latestNews","zones":[{"frapiArticles":[${teaser(2, 1765792800000)},${teaser(3, 1765796400000)}]}]}""")
        (1..3).forEach { write("articles/$it.json", """{"id":"$it","titles":{"default":"Titel $it"},"bodyText":"<p>Brødtekst $it</p>","locked":false}""") }
        // clearAllTables may not run on the main thread, so it runs on a new thread. join() waits
        // for it, so no stored state from earlier tests reaches the activity.
        thread { JPRoomDatabase.getInstance(JpApplication.instance)!!.clearAllTables() }.join()
        server = BffServer(folder.root).start()
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.url)
        // Written after the server starts, because its body embeds server.url for the image.
        write("services/om-itwatch.json", """{"id":"om-itwatch","title":"Om IT-nyheder","bodyText":"<p>Om os<img src=\"${server.url}logo.png\">
            <a href=\"https://itwatch.dk/om\">Læs mere</a> eller <a href=\"mailto:redaktion@example.dk\">skriv</a></p>"}""")
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
        // The debug flag is read as a system property; clearing it keeps the DEBUG item out of
        // later tests.
        System.clearProperty(FeatureFlags.DEBUG_MENU_PROPERTY)
        // DebugSettings.state is shared static state, so the debug test's chosen override must not
        // carry over.
        DebugSettings.state = AccessState.REAL_STATE
    }

    /**
     * The menu is written before the activity is built, since the activity fetches it on start.
     */
    private fun launch(menuSections: String = sections) {
        write("menu.json", """{"frontpageIds":["frontpage","latestNews"],"sections":[$menuSections]}""")
        activity = Robolectric.buildActivity(ArticleListActivity::class.java).setup().get()
        // menu().size() > 1 waits until the sections have arrived, beyond the login item that is
        // there from the start.
        idleUntil { activity.mainFragment is ArticleListFragment && "Titel 1" in texts() && menu().size() > 1 }
    }

    private fun idleUntil(done: () -> Boolean) {
        // The wait is capped at 15 seconds of wall-clock time. If the condition never holds, the
        // loop still ends, and the test's next assertion reports the failure.
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The drawer slides as it is drawn; nothing draws here, so it is moved on as a draw would.
            if (::activity.isInitialized) drawer().computeScroll()
            // The short real sleep lets the server and background threads make progress between
            // looper steps.
            Thread.sleep(20)
        }
        // A final second of looper time runs whatever the met condition set off, such as the rest
        // of an animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun texts(view: View = activity.window.decorView) = shownViews(view).filterIsInstance<TextView>().map { it.text.toString().trim() }

    private fun drawer() = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
    private fun menu() = activity.findViewById<NavigationView>(R.id.navigation).menu
    private fun items(): List<MenuItem> = (0 until menu().size()).map { menu().getItem(it) }
    private fun title() = activity.toolbarBinding!!.title.text.toString()

    /** Opens the drawer from the toolbar, as the user does. */
    private fun openDrawer() {
        val toolbar = activity.toolbarBinding!!.root
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        idleUntil { drawer().isDrawerOpen(GravityCompat.START) }
        assertTrue(drawer().isDrawerOpen(GravityCompat.START))
    }

    /** Taps the shown view with [text]: the row or button that holds it. */
    private fun tap(text: String, root: View = activity.findViewById(R.id.main_container)) {
        // Fails with the shown texts when the text is absent, which makes a failing tap easy to
        // read.
        var view: View? = find(root, text) ?: error("$text not shown in ${texts(root)}")
        // Climbs to the nearest clickable ancestor, such as the row that holds the text. If none
        // is found, view ends as null and the !! throws.
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        // Every tap waits for the drawer to close. Where the drawer is already closed, the wait
        // ends at once.
        idleUntil { !drawer().isDrawerOpen(GravityCompat.START) }
    }

    /** Taps the drawer's item or button with [text]. */
    private fun tapDrawer(text: String) = tap(text, activity.findViewById(R.id.navigation))

    /**
     * A depth-first search over shown views only, in child order, returning the first TextView
     * whose trimmed text matches exactly.
     */
    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString().trim() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** A finger tap on [span] of [textView]. */
    private fun tapSpan(textView: TextView, span: Any) {
        val text = textView.text as Spannable
        val layout = textView.layout
        val start = text.getSpanStart(span)
        val line = layout.getLineForOffset(start)
        // x is halfway between the horizontal positions of the span's start and end, on the line
        // of its start. y is the middle of that line. Padding turns layout coordinates into view
        // coordinates.
        val x = (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(text.getSpanEnd(span))) / 2 + textView.totalPaddingLeft
        val y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + textView.totalPaddingTop
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // DOWN then UP at the same point with one down time and 10 ms apart, which the link
            // handling reads as a tap on the span.
            textView.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, it, x, y, 0))
        }
    }

    @Test
    fun drawerListsLoginThenAllowedSectionsAndOpensTheChosenSection() {
        // Adds a section of type tag. Its title is absent from the expected items, so that type is
        // left out of the drawer.
        launch(sections + """,{"title":"Ukendt","type":"tag","url":"tag"}""")
        openDrawer()
        // Login comes first, then the sections in menu order.
        assertEquals(listOf("Log ind", "Forside", "Seneste nyt", "Om IT-nyheder"), items().map { it.title.toString() })
        // Nobody is logged in and there is no IP access: the header shows neither.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.user_container).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ip_access).visibility)

        tapDrawer("Seneste nyt")
        idleUntil { "Titel 3" in texts() && !drawer().isDrawerOpen(GravityCompat.START) }
        assertFalse(drawer().isDrawerOpen(GravityCompat.START))
        assertEquals("latestnews", (activity.mainFragment as ArticleListFragment).currentSectionUrl)
        assertEquals("Seneste nyt", title())
        // Latest news, newest first, in place of the front page's zone.
        val shown = texts()
        // indexOf in 0 until the index of Titel 2 means Titel 3 is shown and comes before Titel 2.
        // The front page's zone title must be gone.
        assertTrue(shown.toString(), shown.indexOf("Titel 3") in 0 until shown.indexOf("Titel 2") && "Tophistorier" !in shown)
    }

    @Test
    fun sectionsWithChildrenAndPodcastsAreGroupedAsTheMenuGroupsThem() {
        launch("""{"title":"Forside","type":"frontpage","url":"frontpage"},
            {"title":"Emner","type":"section","url":"emner","children":[{"title":"Cloud","type":"section","url":"cloud"}]},
            {"title":"Seneste nyt","type":"blank_latest_news","url":"latestnews"},
            {"title":"Podcast","type":"podcast_menuitem","children":[{"title":"Ugens podcast","type":"podcast_show","url":"show"}]},
            {"title":"Tom podcast","type":"podcast_menuitem","children":[]}""")
        val menu = items()
        // The submenu header holds its children; a podcast entry without shows is left out.
        assertEquals(listOf("Log ind", "Forside", "Emner", "Seneste nyt", "Podcast"), menu.map { it.title.toString() })
        assertEquals(listOf("Cloud"), menu[2].subMenu!!.let { s -> (0 until s.size()).map { s.getItem(it).title.toString() } })
        // Login has its own group; a plain item after an item with children starts a new one.
        assertEquals(listOf(0, 1, 1, 3, 3), menu.map { it.groupId })

        openDrawer()
        tapDrawer("Cloud")
        idleUntil { (activity.mainFragment as ArticleListFragment).currentSectionUrl == "cloud" && title() == "Cloud" }
        assertEquals("cloud", (activity.mainFragment as ArticleListFragment).currentSectionUrl)
        assertEquals("Cloud", title())

        // openLatestNews opens the latest-news item, as a tap on it does.
        val drawerFragment = activity.supportFragmentManager.findFragmentById(R.id.drawer_menu) as DrawerMenuFragment
        // Called directly on the drawer fragment, without opening the drawer.
        drawerFragment.openLatestNews()
        idleUntil { "Titel 3" in texts() }
        assertEquals("latestnews", (activity.mainFragment as ArticleListFragment).currentSectionUrl)
    }

    @Test
    fun servicePageShowsItsBodyAndItsLinksOpenTheBrowserAndEmail() {
        launch()
        openDrawer()
        tapDrawer("Om IT-nyheder")
        idleUntil { activity.mainFragment is ServicePageFragment && texts().any { it.startsWith("Om os") } }
        assertFalse(drawer().isDrawerOpen(GravityCompat.START))
        assertEquals("Om IT-nyheder", title())
        val body = activity.findViewById<TextView>(R.id.body)
        val text = body.text as Spannable
        // The body's image tag becomes exactly one ImageSpan.
        assertEquals(1, text.getSpans(0, text.length, ImageSpan::class.java).size)
        val links = text.getSpans(0, text.length, URLSpan::class.java)
        // Both links keep their href, in body order.
        assertEquals(listOf("https://itwatch.dk/om", "mailto:redaktion@example.dk"), links.map { it.url })
        val started = shadowOf(activity)

        tapSpan(body, links[0])
        val browser = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://itwatch.dk/om", browser.dataString)

        tapSpan(body, links[1])
        val email = started.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        // A mailto link starts ACTION_SENDTO with the address as the only recipient.
        assertEquals(listOf("redaktion@example.dk"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        // A section chosen from here replaces the page with the list of that section.
        openDrawer()
        // The drawer also works from a service page: choosing a section swaps the page for the
        // section's list.
        tapDrawer("Seneste nyt")
        idleUntil { activity.mainFragment is ArticleListFragment && "Titel 3" in texts() }
        assertEquals("latestnews", (activity.mainFragment as ArticleListFragment).currentSectionUrl)
        assertEquals("Seneste nyt", title())
    }

    @Test
    fun loginItemGoesToSignInWhereNobodyIsLoggedIn() {
        launch()
        openDrawer()
        tapDrawer("Log ind")
        assertFalse(drawer().isDrawerOpen(GravityCompat.START))
        // The sign-in request is checked through the AuthManager log tag, as the activity stays on
        // the list.
        assertTrue(ShadowLog.getLogsForTag("AuthManager").any { it.msg.startsWith("sign-in requested") })
        // The stand-in logs nobody in: the item still reads login and the header shows no user.
        assertEquals("Log ind", items()[0].title.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.user_container).visibility)
        assertTrue(activity.mainFragment is ArticleListFragment)
    }

    @Test
    fun settingsShowRowsVersionAndFeedbackChooserAndBackClosesDrawerFirst() {
        launch()
        // The device has an app for the feedback email's chooser.
        val chooserApp = ComponentName("android", "Chooser")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(chooserApp)
            addIntentFilterForActivity(chooserApp, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        openDrawer()
        // Back with the drawer open closes the drawer and keeps the list, instead of leaving the
        // activity.
        activity.onBackPressed()
        idleUntil { !drawer().isDrawerOpen(GravityCompat.START) }
        assertTrue(activity.mainFragment is ArticleListFragment && !drawer().isDrawerOpen(GravityCompat.START))

        openDrawer()
        tapDrawer("Indstillinger")
        idleUntil { activity.mainFragment is SettingsFragment && "Version" in texts() }
        val shown = texts()
        listOf("Notifikationer", "Samtykke", "Send feedback", "Markér tekst i artikler", activity.getString(R.string.oss_license_title), "Version", "1.0")
            .forEach { assertTrue("$it in $shown", it in shown) }
        // The consent platform is off, so its row is disabled.
        assertFalse(find(activity.window.decorView, "Samtykke")!!.isEnabled)

        tap("Send feedback")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(activity.getString(R.string.feedback_email_address)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // The mail body carries the same version that the settings screen shows.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Version: 1.0"))

        // The licences row opens the licences screen, which the app declares.
        tap(activity.getString(R.string.oss_license_title))
        val licences = shadowOf(activity).nextStartedActivity
        assertEquals(OssLicensesMenuActivity::class.java.name, licences.component!!.className)
        // resolveActivity finds the licences activity, which shows the app's manifest declares it.
        assertNotNull(activity.packageManager.resolveActivity(licences, 0))

        // With text selection turned off here, a free article's text can't be selected.
        tap("Markér tekst i artikler")
        activity.onBackPressed()
        idleUntil { activity.mainFragment is ArticleListFragment && "Titel 1" in texts() }
        activity.openArticle("1")
        idleUntil { "Brødtekst 1" in texts() }
        // The article's text view is built as not selectable once the setting is off.
        assertFalse((find(activity.window.decorView, "Brødtekst 1") as TextView).isTextSelectable)
    }

    @Test
    fun debugItemOnlyWithTheFlagAndTheChosenAccessStateStaysShownWithoutGrantingAccess() {
        // Set before launch, because the menu is built with the flag when the activity starts.
        System.setProperty(FeatureFlags.DEBUG_MENU_PROPERTY, "true")
        launch()
        // The DEBUG item goes right after login and before the sections.
        assertEquals(listOf("Log ind", "DEBUG", "Forside"), items().take(3).map { it.title.toString() })
        openDrawer()
        tapDrawer("DEBUG")
        idleUntil { activity.mainFragment is DebugFragment }
        val spinner = activity.findViewById<Spinner>(R.id.access_spinner)
        assertEquals(AccessState.REAL_STATE, spinner.selectedItem)
        // The spinner position is the enum's ordinal, so its entries follow AccessState's
        // declaration order.
        spinner.setSelection(AccessState.SUBSCRIBER_ACCESS.ordinal)
        idleUntil { DebugSettings.state == AccessState.SUBSCRIBER_ACCESS }
        assertEquals(AccessState.SUBSCRIBER_ACCESS, DebugSettings.state)
        assertEquals("Mocked login state is now: SUBSCRIBER_ACCESS", ShadowToast.getTextOfLatestToast())
        // The override is shown, but grants nothing: the user is still logged out.
        assertFalse(activity.findViewById<SwitchCompat>(R.id.logged_in_toggle).isChecked)

        activity.onBackPressed()
        idleUntil { activity.mainFragment is ArticleListFragment }
        openDrawer()
        tapDrawer("DEBUG")
        idleUntil { activity.mainFragment is DebugFragment }
        // Reopening the debug screen shows the override that was chosen before, read back from
        // DebugSettings.state.
        assertEquals(AccessState.SUBSCRIBER_ACCESS, activity.findViewById<Spinner>(R.id.access_spinner).selectedItem)

        // The number field shows the number it is given, normalised; the settings button opens the app's settings.
        activity.findViewById<EditText>(R.id.integer_input).setText("007")
        activity.findViewById<View>(R.id.submit_button).performClick()
        // The input is parsed as a number, so leading zeros drop: 007 becomes 7.
        assertEquals("7", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.open_app_settings_button).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        // Comparing a pair checks the action and the package URI in one assertion.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:dk.watchmedier.itwatch", settings.action to settings.dataString)
    }
}
