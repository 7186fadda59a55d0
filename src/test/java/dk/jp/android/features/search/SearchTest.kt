/*
 * Runs the search screen under Robolectric against a local BffServer whose temporary data folder
 * the setup fills with a menu, one frontpage and the article files. Setup points ApiClient at the
 * server through a system property, builds ArticleListActivity, waits for its list, opens search
 * with the top button and waits for SearchFragment and its search view; teardown stops the server
 * and clears the property. The looper is paused, so each action is followed by idleUntil before
 * anything is asserted. screen() collects the texts of shown TextViews in the whole window, so
 * checks see what is on screen.
 */
package dk.jp.android.features.search

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiClient
import bffserver.BffServer
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.articleList.ArticleListFragment
import dk.jp.android.features.articleView.ArticleViewFragment
import dk.jp.android.features.shared.StatefullRecyclerView
import dk.jp.android.shownViews
import dk.watchmedier.itwatch.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
import org.robolectric.annotation.LooperMode

/** Search from the drawer's search action against the server stand-in: 40 articles, 35 of them about "sky". */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SearchTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: BffServer
    private lateinit var controller: ActivityController<ArticleListActivity>
    private lateinit var activity: ArticleListActivity

    /**
     * Creates missing parent folders first, so nested paths such as articles/7.json can be written
     * into the empty temporary folder.
     */
    private fun write(name: String, json: String) = File(folder.root, name).apply { parentFile!!.mkdirs() }.writeText(json)

    @Before fun start() {
        write("menu.json", """{"frontpageIds":["frontpage"],"sections":[{"title":"Forside","type":"frontpage","url":"frontpage"}]}""")
        write("frontpages/frontpage.json", """{"id":"frontpage","zones":[{"identifier":"top","frapiArticles":[{"id":"1","title":"Forsiden"}]}]}""")
        (1..40).forEach { i ->
            val title = if (i <= 35) "Sky nyhed $i" else "Andet emne $i"
            // Each article is published 60000 ms after the one before, so newest-first ordering
            // puts article 35 at the top and article 1 last among the hits.
            write("articles/$i.json", """{"id":"$i","titles":{"default":"$title"},"teasers":{"default":"Teaser $i"},
                "bodyText":"<p>Brødtekst $i</p>","displaySectionName":"Cloud","published":${1765800000000 + i * 60000L}}""")
        }
        server = BffServer(folder.root).start()
        // Set before the activity is built, so the URL is in place for the app's first requests;
        // the server listens on a free port.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.url)
        controller = Robolectric.buildActivity(ArticleListActivity::class.java).setup()
        activity = controller.get()
        idleUntil { activity.mainFragment is ArticleListFragment }
        activity.findViewById<View>(R.id.top_button).performClick()
        idleUntil { activity.mainFragment is SearchFragment && activity.toolbarBinding!!.searchView.isShown }
    }

    @After fun stop() {
        server.stop()
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
    }

    private fun idleUntil(done: () -> Boolean) = dk.jp.android.idleUntil(stepMillis = 20, done = done)

    private fun texts(view: View) = shownViews(view).filterIsInstance<TextView>().map { it.text.toString() }

    private fun screen() = texts(activity.window.decorView)
    private fun list() = activity.mainFragment!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
    /**
     * Passing true submits the query, as pressing search on the keyboard does.
     */
    private fun submit(query: String) = activity.toolbarBinding!!.searchView.setQuery(query, true)
    /**
     * 100000 px is far more than the list's height, so one call reaches the last row.
     */
    private fun scrollToEnd() = list().scrollBy(0, 100_000)

    @Test
    fun queryShowsThirtyHitsThenScrollingLoadsTheLastFiveAndTheEndRowAndAHitOpensItsArticle() {
        submit("sky")
        val loading = activity.mainFragment!!.requireView().findViewById<View>(R.id.loading_view)
        // Checked before any idling, so the loading view must appear at once on submit.
        assertTrue(loading.isShown)
        // Reading the state to save it leaves the list loading.
        (list() as StatefullRecyclerView).getSaveInstanceState()
        assertTrue(loading.isShown)
        // Hits come newest first, 30 to a page, so the first page holds articles 35 down to 6.
        idleUntil { list().adapter!!.itemCount == 30 && "Sky nyhed 35" in screen() }
        assertTrue(screen().toString(), listOf("Cloud", "Sky nyhed 35", "Teaser 35").all { it in screen() })
        assertEquals(30, list().adapter!!.itemCount)

        // Back from the background, scrolling still asks for the next page.
        controller.pause().stop().restart().start().resume()
        idleUntil { activity.toolbarBinding!!.searchView.isShown }

        scrollToEnd()
        // The second page adds articles 5 down to 1 plus one row after them: 30 + 5 + 1 = 36.
        idleUntil { list().adapter!!.itemCount == 36 }
        scrollToEnd()
        idleUntil { activity.getString(R.string.no_more_search_result) in screen() }
        assertTrue(screen().toString(), "Sky nyhed 1" in screen() && activity.getString(R.string.no_more_search_result) in screen())
        assertEquals(36, list().adapter!!.itemCount)

        // Position 34 is the last hit, article 1, since positions 30 to 34 hold articles 5 down to
        // 1.
        list().findViewHolderForAdapterPosition(34)!!.itemView.performClick()
        idleUntil { activity.mainFragment is ArticleViewFragment && "Sky nyhed 1" in screen() }
        assertTrue(screen().toString(), activity.mainFragment is ArticleViewFragment && "Sky nyhed 1" in screen())

        // Back in the hits, the title of the one just read has a colour of its own.
        activity.onBackPressed()
        idleUntil { activity.mainFragment is SearchFragment && "Sky nyhed 2" in screen() && "Sky nyhed 1" in screen() }
        val color = { title: String -> shownViews(activity.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == title }.currentTextColor }
        assertNotEquals(color("Sky nyhed 2"), color("Sky nyhed 1"))
    }

    @Test
    fun queryWithoutHitsShowsNoResultsForItAndAFailedRequestShowsTheError() {
        // No article's title, teaser or body contains this word, so the search has no hits.
        submit("ingenting")
        idleUntil { activity.getString(R.string.search_no_results_for, "ingenting") in screen() }
        assertTrue(screen().toString(), activity.getString(R.string.search_no_results_for, "ingenting") in screen())

        // The device still reports a network, so only the request fails here, not the connection.
        server.stop()
        submit("sky")
        idleUntil { activity.getString(R.string.search_general_error) in screen() }
        assertTrue(screen().toString(), activity.getString(R.string.search_general_error) in screen())
    }

    @Test
    fun scrollingOfflineShowsTheNoConnectionRowAndLoadsThePageOnceOnlineAgain() {
        submit("sky")
        idleUntil { list().adapter!!.itemCount == 30 }
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivity = shadowOf(manager)
        val network = manager.activeNetworkInfo
        // With no active network, the device looks offline to the app.
        connectivity.setActiveNetworkInfo(null)
        scrollToEnd()
        // One row is added after the 30 hits instead of the next page: 31.
        idleUntil { list().adapter!!.itemCount == 31 }
        scrollToEnd()
        idleUntil { list().adapter!!.itemCount == 31 && activity.getString(R.string.loading_no_internet) in screen() }
        assertTrue(screen().toString(), activity.getString(R.string.loading_no_internet) in screen())
        assertEquals(31, list().adapter!!.itemCount)

        connectivity.setActiveNetworkInfo(network)
        // Scrolling up and back down reaches the end again, which asks for the page now that the
        // network is back.
        list().scrollBy(0, -500)
        scrollToEnd()
        // 36 is the 35 hits plus the end row.
        idleUntil { list().adapter!!.itemCount == 36 }
        assertEquals(36, list().adapter!!.itemCount)
        assertTrue(activity.getString(R.string.loading_no_internet) !in screen())
    }
}
