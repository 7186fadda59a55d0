/*
 * End-to-end tests of start-up and the front page. Each test writes its own menu, frontpage,
 * latestNews and article JSON into a temporary folder, starts BffServer on it, launches the list
 * activity and waits for the expected row texts. The tests cover zone order and filtering, latest
 * news grouped by day, and pull to refresh. They also cover restarts served from Room with the
 * server stopped or offline, and the loading screen's no-internet and general-error states with
 * retry. setUp empties Room; tearDown stops the server and clears the base url.
 */
package dk.jp.android.features.articleList

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.api.ApiClient
import app.model.Article
import app.remoteconfig.StatusMessageRepository
import app.remoteconfig.UpdateInfoRepository
import app.repository.BffRepository
import app.repository.FeedSource
import app.repository.SyncResult
import bffserver.BffServer
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import dk.jp.android.app.JpApplication
import dk.jp.android.features.initialLoading.InitialLoadingFragment
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.android.network.entities.menus.SectionsItem
import dk.jp.android.shownViews
import dk.watchmedier.itwatch.R
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.LooperMode

/** The start and the front page as the user meets them, against the server stand-in with its own data. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h3000dp")
class FrontPageTest {
    @get:Rule val folder = TemporaryFolder()
    private var server: BffServer? = null
    private lateinit var controller: ActivityController<ArticleListActivity>
    private val activity get() = controller.get()
    private val day = 86_400_000L
    private val base = 1765792800000L // 15 Dec 2025, 10:00 UTC
    /**
     * Expected visible rows: the top zone's header and three titles, then the most-read header and
     * its ranked titles. The hidden zone and Titel 6 must not appear.
     */
    private val frontRows = listOf("Tophistorier", "Titel 1", "Titel 2", "Titel 3", "Mest læste", "1. Titel 4", "2. Titel 5")

    private fun write(name: String, json: String) = File(folder.root, name).apply { parentFile!!.mkdirs() }.writeText(json)

    /**
     * By default teaser n gets the epoch base − n ms, so Titel 1 is the newest; latestNews passes
     * explicit epochs.
     */
    private fun teaser(n: Int, epoch: Long = base - n) = """{"id":"$n","title":"Titel $n","teaser":"Tekst $n","epoch":$epoch}"""

    /**
     * first replaces only the title of the top zone's first teaser; the refresh test uses it to
     * change the served page.
     */
    private fun frontpage(first: String = "Titel 1") = write("frontpages/frontpage.json", """{"id":"frontpage","zones":[
        {"identifier":"top","title":"Tophistorier","frapiArticles":[${teaser(1).replace("Titel 1", first)},${teaser(2)},${teaser(3)}]},
        {"identifier":"latest_news_zone","title":"Skjult zone","frapiArticles":[${teaser(6)}]},
        {"identifier":"most","title":"Mest læste","metadata":{"isMostRead":true},"frapiArticles":[${teaser(4)},${teaser(5)}]}]}""")

    @Before
    fun setUp() {
        write("menu.json", """{"frontpageIds":["frontpage","latestNews"],"sections":[{"title":"Forside","url":"frontpage"}]}""")
        frontpage()
        // Titel 1 sits in both zones at base − day; the expected list shows it once, under the
        // earlier day.
        write("frontpages/latestNews.json", """{"id":"latestNews","zones":[{"frapiArticles":[${teaser(1, base - day)},${teaser(2, base)}]},
            {"frapiArticles":[${teaser(3, base - 3_600_000)},${teaser(1, base - day)}]}]}""")
        (1..6).forEach { write("articles/$it.json", """{"id":"$it","titles":{"default":"Titel $it"}}""") }
        // Room's database outlives the app between tests: each test starts with it empty.
        thread { JPRoomDatabase.getInstance(JpApplication.instance)!!.clearAllTables() }.join()
    }

    @After
    fun tearDown() {
        server?.stop()
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
    }

    /**
     * Port 0 takes any free port. A fixed port lets the last test start the server at the address
     * the app already points to.
     */
    private fun startServer(port: Int = 0) = BffServer(folder.root, port).start().also {
        server = it
        System.setProperty(ApiClient.BASE_URL_PROPERTY, it.url)
    }

    private fun launch() {
        controller = Robolectric.buildActivity(ArticleListActivity::class.java).setup()
    }

    /**
     * Up to 15 s, with the default 100 ms clock steps.
     */
    private fun idleUntil(done: () -> Boolean) = dk.jp.android.idleUntil(15, done = done)

    private fun texts(view: View = activity.window.decorView) = shownViews(view).filterIsInstance<TextView>().map { it.text.toString().trim() }

    /**
     * Keeps only the wanted texts in screen order, so both order and duplicates are compared.
     */
    private fun rows(wanted: List<String>) = texts().filter { it in wanted }

    /**
     * True when the first non-blank text after the Tophistorier header equals first, the top
     * zone's first title.
     */
    private fun showsFrontPage(first: String = "Titel 1") = texts().filter { it.isNotBlank() }.dropWhile { it != "Tophistorier" }.getOrNull(1) == first

    /** Pulls the list down with a finger, as far as a refresh needs. */
    private fun pullToRefresh() {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        val down = SystemClock.uptimeMillis()
        // All four events share one down time, as a single gesture needs; isRefreshing right after
        // the drag proves it went far enough.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f)
            .forEach { (action, y) -> swipe.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 100f, y, 0)) }
        assertTrue(swipe.isRefreshing)
        // Robolectric animates the spinner without the draw pass that ends it: end it as that pass does.
        val spinner = (0 until swipe.childCount).map(swipe::getChildAt).first { it.javaClass.simpleName == "CircleImageView" }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    @Test
    fun startListsZonesInOrderAndLatestNewsNewestFirstUnderDates() {
        startServer()
        launch()
        idleUntil { showsFrontPage() }
        // The zone the front page excludes is left out; the most-read zone's rows carry their rank.
        assertEquals(frontRows, rows(frontRows + "Skjult zone" + "Titel 6"))

        activity.onItemClicked(SectionsItem("Seneste nyt", "latest", "latestnews"))
        // Expected: the label for base, Titel 2 at base and Titel 3 an hour earlier, then the
        // label for base − day and Titel 1.
        val latest = listOf(Article.relativeDay(base), "Titel 2", "Titel 3", Article.relativeDay(base - day), "Titel 1")
        idleUntil { rows(latest) == latest }
        assertEquals(latest, rows(latest + "Tophistorier"))
    }

    @Test
    fun pullToRefreshShowsTheChangedTitle() {
        startServer()
        launch()
        idleUntil { showsFrontPage() }
        // Rewrites the file the server reads, so the refresh must fetch the new title.
        frontpage(first = "Ny titel")
        pullToRefresh()
        idleUntil { showsFrontPage("Ny titel") }
        assertEquals(frontRows.map { if (it == "Titel 1") "Ny titel" else it }, rows(frontRows + "Ny titel"))
        // The spinner must have stopped once the refreshed page shows.
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing)
    }

    @Test
    fun restartWithTheServerStoppedShowsTheStoredArticles() {
        startServer()
        launch()
        idleUntil { showsFrontPage() }
        // Stopped before the restart, so the second launch can only show what the first one
        // stored.
        server!!.stop()
        controller.pause().stop().destroy()
        launch()
        idleUntil { showsFrontPage() }
        assertEquals(frontRows, rows(frontRows))

        // Offline, the restart shows them with the cache message.
        controller.pause().stop().destroy()
        val connectivity = JpApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the app see itself offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch()
        val cache = activity.getString(R.string.loading_cache)
        idleUntil { showsFrontPage() && cache in texts() }
        assertTrue(cache in texts())

        // A new process has only Room: its offline read finds the frontpage and its zones' articles.
        val repository = BffRepository(UpdateInfoRepository(Firebase.remoteConfig), StatusMessageRepository(Firebase.remoteConfig))
        val offline = GlobalScope.async { repository.fetchArticleList(this, FeedSource.OFFLINE, null).await() }
        idleUntil { offline.isCompleted }
        assertEquals(SyncResult.CACHE, offline.getCompleted())
        // All six articles are stored, Titel 6 from the hidden zone included.
        assertEquals((1..6).map { "$it" }.toSet(), repository.getArticleCache().keys)
        val page = GlobalScope.async { repository.fetchFrontpage(this, "frontpage").await() }
        idleUntil { page.isCompleted }
        // The stored frontpage keeps the hidden zone; only the list leaves it out.
        assertEquals(listOf("Tophistorier", "Skjult zone", "Mest læste"), page.getCompleted()?.zones?.map { it.title })
    }

    @Test
    fun emptyRoomShowsNoInternetOfflineAndTheGeneralErrorWithoutServerAndRetryWorksOnceTheServerIsUp() {
        // Finds a free port and closes the socket, so nothing listens on it until
        // startServer(port) takes it.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:$port/")
        val connectivity = JpApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept to bring the connection back later.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch()
        val noInternet = activity.getString(R.string.loading_no_internet)
        idleUntil { noInternet in texts() }
        assertTrue(activity.findViewById<View>(R.id.btn_retry).isShown)

        // Online, a server that doesn't answer is a general error.
        controller.pause().stop().destroy()
        shadowOf(connectivity).setActiveNetworkInfo(network)
        launch()
        val message = activity.getString(R.string.loading_general_error)
        idleUntil { message in texts() }
        assertFalse(noInternet in texts())
        assertTrue(activity.findViewById<View>(R.id.btn_retry).isShown)
        assertFalse(activity.findViewById<View>(R.id.progress_bar).isShown)

        // single() fails unless exactly one loading fragment exists; it is kept to call after it
        // is gone.
        val loading = activity.supportFragmentManager.fragments.filterIsInstance<InitialLoadingFragment>().single()
        startServer(port)
        activity.findViewById<View>(R.id.btn_retry).performClick()
        // The loading screen's spinner is back while the sync runs.
        assertTrue(activity.findViewById<View>(R.id.progress_bar).isShown)
        assertFalse(message in texts())
        idleUntil { showsFrontPage() }
        assertEquals(frontRows, rows(frontRows))
        assertFalse(message in texts())
        // A late message for the loading screen that is gone does nothing.
        loading.showMessage(R.string.loading_general_error)
        assertTrue(showsFrontPage())
    }
}
