/*
 * Tests the reading list against a BffServer serving files written to a temporary folder. These
 * are a menu with a frontpage and a reading-list section, a frontpage listing articles 2 and 3,
 * and articles 1 to 3. Helpers open an article, toggle its reading-list action, go back, open the
 * reading list from the drawer and swipe rows. Every wait uses idleUntil with 20 ms steps. Article
 * 1 is on no frontpage, so it is opened by id, and after a restart it can appear only through the
 * stored list.
 */
package dk.jp.android.features.readingList

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiClient
import bffserver.BffServer
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.android.material.navigation.NavigationView
import dk.jp.android.app.JpApplication
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.articleList.ArticleListFragment
import dk.jp.android.features.articleView.ArticleViewFragment
import dk.jp.android.shownViews
import dk.watchmedier.itwatch.R
import java.io.File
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.LooperMode

/** The reading list: saved from the article view's action, listed from the drawer, swiped away, kept over a restart. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ReadingListTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: BffServer

    /**
     * Creates parent folders, so paths such as articles/1.json can be written.
     */
    private fun write(name: String, json: String) = File(folder.root, name).apply { parentFile!!.mkdirs() }.writeText(json)

    @Before fun start() {
        write("menu.json", """{"frontpageIds":["frontpage"],"sections":[{"title":"Forside","type":"frontpage","url":"frontpage"},
            {"title":"Læseliste","type":"blank_reading_list"}]}""")
        write("frontpages/frontpage.json", """{"id":"frontpage","zones":[{"identifier":"top","frapiArticles":[
            {"id":"2","title":"Artikel 2"},{"id":"3","title":"Artikel 3"}]}]}""")
        (1..3).forEach { write("articles/$it.json", """{"id":"$it","titles":{"default":"Artikel $it"},"bodyText":"<p>Tekst $it</p>"}""") }
        // All files are written before the server starts.
        server = BffServer(folder.root).start()
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.url)
    }

    @After fun stop() {
        server.stop()
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
    }

    private fun idleUntil(done: () -> Boolean) = dk.jp.android.idleUntil(stepMillis = 20, done = done)


    /**
     * Seeing article 2 shows the frontpage has loaded into the list fragment.
     */
    private fun launch(): ActivityController<ArticleListActivity> = Robolectric.buildActivity(ArticleListActivity::class.java).setup().also { c ->
        idleUntil { c.get().mainFragment is ArticleListFragment && text(c.get(), "Artikel 2") != null }
    }

    /**
     * Null when no shown TextView has exactly this text.
     */
    private fun text(activity: ArticleListActivity, text: String) = shownViews(activity.window.decorView).firstOrNull { it is TextView && it.text.toString() == text }

    /**
     * Opens article [id] (tapping it in the list, else as a link would), taps the article view's reading-list
     * action [taps] times, and goes back.
     */
    private fun toggleSaved(activity: ArticleListActivity, id: Int, taps: Int = 1) {
        var row = text(activity, "Artikel $id")
        // Climbs to the RecyclerView's direct child, the clickable row. If the title is not on
        // screen, as for article 1, the article is opened by id instead.
        while (row != null && row.parent !is RecyclerView) row = row.parent as View
        row?.performClick() ?: activity.openArticle("$id")
        val action = activity.toolbarBinding!!.root.menu.findItem(R.id.action_reading_list)
        idleUntil { activity.mainFragment is ArticleViewFragment && action.isVisible }
        repeat(taps) { activity.toolbarBinding!!.root.menu.performIdentifierAction(R.id.action_reading_list, 0) }
        // An odd number of taps leaves the article saved, so the action is checked.
        assertEquals(taps % 2 == 1, action.isChecked)
        activity.onBackPressed()
        // The list fragment is back once the back press has been handled.
        idleUntil { activity.mainFragment is ArticleListFragment }
    }

    private fun openReadingList(activity: ArticleListActivity) {
        val menu = activity.findViewById<NavigationView>(R.id.navigation).menu
        idleUntil { (0 until menu.size()).any { menu.getItem(it).title == "Læseliste" } }
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == "Læseliste" }.itemId, 0)
        idleUntil { activity.mainFragment is ReadingListFragment }
    }

    private fun rows(activity: ArticleListActivity) = activity.mainFragment!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * A hidden list counts as empty. Titles come only from laid-out children.
     */
    private fun titles(activity: ArticleListActivity) = rows(activity).let { list ->
        if (!list.isShown) emptyList() else (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_title) }
    }

    /** Drags [row] to the right across the list, as a finger would. */
    private fun swipe(list: RecyclerView, row: View) {
        // Every event shares this down time, as a single gesture needs.
        val down = SystemClock.uptimeMillis()
        val y = row.top + row.height / 2f
        (0..10).forEach { step ->
            val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Eleven events 16 ms apart move from x=10 across the list's width at the row's
            // middle. With width 1000, step 5 is a move at x=510, 80 ms after down.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16L, action, 10f + step * list.width / 10f, y, 0))
        }
    }

    @Test
    fun twoSavedArticlesAreListedNewestFirstAndTheSwipedOneIsGoneAfterARestart() {
        val first = launch()
        toggleSaved(first.get(), 1)
        toggleSaved(first.get(), 2)
        // Counts screen events named after the reading-list fragment.
        val screenViews = { FirebaseAnalytics.getInstance().events.count { it.name == "ReadingListFragment" } }
        val before = screenViews()
        openReadingList(first.get())
        idleUntil { titles(first.get()).size == 2 }
        // Article 2 was saved last, so it is listed first.
        assertEquals(listOf("Artikel 2", "Artikel 1"), titles(first.get()).map { it.text.trim().toString() })
        assertTrue(titles(first.get()).all { it.isActivated })

        // Swipes away the first row, article 2.
        swipe(rows(first.get()), rows(first.get()).getChildAt(0))
        idleUntil { titles(first.get()).size == 1 }
        assertEquals(listOf("Artikel 1"), titles(first.get()).map { it.text.trim().toString() })
        // One visit is one screen event, however often the list loads.
        assertEquals(before + 1, screenViews())
        first.pause().stop().destroy()

        // A restart loses what the app held in memory; article 1 is on no frontpage, only in the reading list.
        (JpApplication.instance.firestoreRepository.getArticleCache() as MutableMap).clear()
        // The new activity has to fetch article 1 again, since the cache was cleared.
        val second = launch()
        openReadingList(second.get())
        idleUntil { titles(second.get()).isNotEmpty() }
        assertEquals(listOf("Artikel 1"), titles(second.get()).map { it.text.trim().toString() })
    }

    @Test
    fun anArticleSavedAndUnsavedAgainLeavesTheEmptyView() {
        val activity = launch().get()
        toggleSaved(activity, 3, taps = 2)
        openReadingList(activity)
        val empty = activity.getString(R.string.reading_list_empty)
        idleUntil { text(activity, empty) != null }
        assertTrue(text(activity, empty) != null)
        // The list itself is hidden while the empty view shows.
        assertFalse(rows(activity).isShown)
    }
}
