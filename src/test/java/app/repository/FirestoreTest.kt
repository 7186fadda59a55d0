/*
 * Robolectric tests of the app running on Firestore. The feature property is set for the whole
 * class. Documents are written as JSON files under collection folders in a temporary folder, and
 * FirebaseFirestore.setSource points the client at that folder, or at nothing when the source
 * should be down. The tests cover the rendered front page and its cache after a restart, the job
 * ads block and its show-all header, the SyncResult each FeedSource gives, and the background
 * timestamp written on pause. sourcesDown resets Firestore, Remote Config and the base url after
 * each test.
 */
package app.repository

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.api.ApiClient
import bffserver.BffServer
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dk.jp.android.app.JpApplication
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.shownViews
import dk.watchmedier.itwatch.R
import features.FeatureToggles
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The app with Firestore as its source (the setting's run default on), documents from a temp folder. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h1600dp")
class FirestoreTest {
    /**
     * Set before any test in the class and cleared after all of them, so every test here runs with
     * Firestore on.
     */
    companion object {
        @BeforeClass @JvmStatic fun firestoreOn() { System.setProperty(FeatureToggles.FIRESTORE_ENABLED_PROPERTY, "true") }
        @AfterClass @JvmStatic fun firestoreOff() { System.clearProperty(FeatureToggles.FIRESTORE_ENABLED_PROPERTY) }
    }

    @get:Rule val folder = TemporaryFolder()
    /**
     * Background scope for repository calls; their Deferred results are collected through result.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * A getter, so each use reads the repository of the current application instance.
     */
    private val repository get() = JpApplication.instance.firestoreRepository

    @After fun sourcesDown() {
        FirebaseFirestore.setSource(null)
        FirebaseRemoteConfig.setSource(emptyMap())
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
    }

    /**
     * Writes json to firestore/collection/id.json under the temporary folder, creating the folders
     * first.
     */
    private fun doc(collection: String, id: String, json: String) =
        File(folder.root, "firestore/$collection/$id.json").apply { parentFile!!.mkdirs() }.writeText(json)

    /** A menu, a front page template of two article-list blocks (and a banner), a service page, six articles. */
    private fun publish() {
        doc("itwatch_menus", "main", """{"sections":[{"title":"Forside"}]}""")
        // The first three urls go to the first block and the last three to the second; article
        // documents a1 to a6 carry the titles Artikel 1 to 6.
        val urls = (1..6).map { """{"url":"https://itwatch.dk/art/a$it"}""" }
        doc("itwatch_templates", "frontpage_free", """{"metadata":{"id":"frontpage"},"blocks":[
            {"type":"articleList","headerText":"Nyheder","layout":"top","elements":[${urls.take(3).joinToString()}]},
            {"type":"banner"},
            {"type":"articleList","headerText":"Debat","elements":[${urls.drop(3).joinToString()}]}]}""")
        doc("itwatch_templates", "service_terms", """{"title":"Vilkår","bodyText":"<p>Regler</p>"}""")
        (1..6).forEach { doc("itwatch_articles_common", "a$it", """{"titles":{"default":"Artikel $it"}}""") }
        // Points Firestore at the folder only after every document is written.
        FirebaseFirestore.setSource(File(folder.root, "firestore"))
    }

    private fun idleUntil(done: () -> Boolean) = dk.jp.android.idleUntil(20, 20, done)

    /**
     * Idles the main looper until the Deferred completes (20 s limit, 20 ms steps), so
     * runBlocking's await does not wait on work queued there.
     */
    private fun <T> Deferred<T>.result(): T {
        idleUntil { isCompleted }
        return runBlocking { await() }
    }

    private fun sync(source: FeedSource) = repository.fetchArticleList(scope, source, null).result()

    private fun texts(view: View) = shownViews(view).filterIsInstance<TextView>().map { it.text.trim().toString() }

    /**
     * Waits until every wanted text is shown, then checks once more, so a timeout gives false
     * instead of throwing.
     */
    private fun ArticleListActivity.showsAll(wanted: List<String>): Boolean {
        idleUntil { texts(window.decorView).containsAll(wanted) }
        return texts(window.decorView).containsAll(wanted)
    }

    @Test
    fun listShowsTemplateBlocksThenCacheAfterRestartWithSourceDown() {
        publish()
        val wanted = listOf("Nyheder", "Debat") + (1..6).map { "Artikel $it" }
        val first = Robolectric.buildActivity(ArticleListActivity::class.java).setup()
        assertTrue(texts(first.get().window.decorView).toString(), first.get().showsAll(wanted))
        // The first activity is fully torn down before the second launch, which must then build
        // the list from the cache.
        first.pause().stop().destroy()

        FirebaseFirestore.setSource(null)
        val second = Robolectric.buildActivity(ArticleListActivity::class.java).setup().get()
        // With the source down, the restart must show the same texts plus the loading_cache
        // message.
        assertTrue(texts(second.window.decorView).toString(), second.showsAll(wanted + second.getString(R.string.loading_cache)))
    }

    @Test
    fun jobAdsBlockShowsSomeAndShowAllAddsTheRest() {
        publish()
        File(folder.root, "bff/jobAds.json").apply { parentFile!!.mkdirs() }
            .writeText((1..5).joinToString(",", "[", "]") { """{"title":"Job $it","url":"https://job.dk/$it"}""" })
        val server = BffServer(File(folder.root, "bff")).start()
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.url)
        FirebaseRemoteConfig.setSource(mapOf("sync_job_ads" to "true"))
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        try {
            val activity = Robolectric.buildActivity(ArticleListActivity::class.java).setup().get()
            val showAll = activity.getString(R.string.job_ads_show_all)
            assertTrue(activity.showsAll(listOf("Debat", "Artikel 6", activity.getString(R.string.job_ads_header), showAll)))
            // Five jobs are served, but the block shows only three until show-all is pressed.
            assertEquals(3, texts(activity.window.decorView).count { it.startsWith("Job ") })

            var header: View = activity.window.decorView.findViewWithText(showAll)
            // The text view itself may not be clickable, so this walks up to the first clickable
            // ancestor.
            while (!header.isClickable) header = header.parent as View
            header.performClick()
            assertTrue(activity.showsAll((1..5).map { "Job $it" }))
            assertTrue(showAll !in texts(activity.window.decorView))
        } finally {
            server.stop()
        }
    }

    private fun View.findViewWithText(text: String): View = when {
        this is TextView && this.text.toString() == text -> this
        // Searches the children depth first. A child's NoSuchElementException becomes null, so
        // firstNotNullOf moves on, and the search throws if no child matches.
        this is ViewGroup -> (0 until childCount).firstNotNullOf { runCatching { getChildAt(it).findViewWithText(text) }.getOrNull() }
        else -> throw NoSuchElementException(text)
    }

    @Test
    fun syncResultsFollowSourceAndCollections() {
        // No server read possible: NO_NET, not a general error.
        assertEquals(SyncResult.NO_NET, sync(FeedSource.ONLINE))

        publish()
        assertEquals(SyncResult.OK, sync(FeedSource.ONLINE))
        // Documents named service_* are service pages, the rest templates; articles keyed by document id.
        assertEquals("Vilkår", repository.fetchServicePage(scope, "service_terms").result()?.title)
        assertNull(repository.fetchTemplate(scope, "service_terms").result())
        // Two of the three template blocks have header text; the banner has none.
        assertEquals(2, repository.fetchTemplate(scope, null).result()?.blocks?.count { it?.headerText != null })
        assertEquals("Artikel 4", repository.getArticleCache()["a4"]?.titles?.default)

        // With the source down, the cache answers: CACHE offline and when the server is allowed to fail over.
        FirebaseFirestore.setSource(null)
        assertEquals(SyncResult.CACHE, sync(FeedSource.OFFLINE))
        assertEquals(SyncResult.CACHE, sync(FeedSource.ONLINE_WITH_FALLBACK))

        // Only exactly one menu is accepted, and an empty article collection fails the sync.
        publish()
        // A second menu document makes two menus, which turns the sync into GENERAL_ERROR.
        doc("itwatch_menus", "second", """{"sections":[]}""")
        assertEquals(SyncResult.GENERAL_ERROR, sync(FeedSource.ONLINE))
        File(folder.root, "firestore/itwatch_menus/second.json").delete()
        File(folder.root, "firestore/itwatch_articles_common").listFiles()!!.forEach { it.delete() }
        assertEquals(SyncResult.GENERAL_ERROR, sync(FeedSource.ONLINE))
    }

    @Test
    fun lifecycleCallbacksTellTheRepositoryWhenTheAppLeavesTheForeground() {
        val controller = Robolectric.buildActivity(ArticleListActivity::class.java).setup()
        // The -1 default shows that the key is not written before the first pause.
        assertEquals(-1L, JpApplication.instance.preferences.getLong("ENTERED_BACKGROUD", -1L))
        controller.pause()
        assertTrue(JpApplication.instance.preferences.getLong("ENTERED_BACKGROUD", -1L) > 0)
    }
}
