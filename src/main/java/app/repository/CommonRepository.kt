/*
 * Keeps repository state shared across syncs: an in-memory article cache keyed by normalized id, a
 * job-ad set, and a menu that is pushed to a weakly held listener. Lifecycle callbacks record
 * resume and background times in memory and in shared preferences. isCacheFresh compares those
 * times with the last sync timestamp to decide whether an article list activity should be asked to
 * refresh. Article, reading-list and job-ad loads return Deferred values from async blocks, and
 * the sync ones are confined to a single-thread dispatcher. Subclasses supply the remaining
 * Repository methods.
 */
package app.repository

import android.app.Activity
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.bff.BffService
import app.consent.ConsentManager
import app.helpers.normalizeArticleId
import app.helpers.nullIfEmpty
import app.model.Article
import app.model.ContentItem
import app.model.Menu
import app.helpers.Connectivity
import app.remoteconfig.RemoteConfig
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import dk.jp.android.app.JpApplication
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import drawermenu.MenuChangedListener
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates

abstract class CommonRepository : Repository {

    val tag = javaClass.simpleName

    /**
     * A value of true counts as a sync in progress; isCacheFresh then reports fresh and
     * fetchJobAds skips loading.
     */
    val syncingState = MutableLiveData<Boolean>()

    var jobAds: Set<ContentItem> = LinkedHashSet()

    /**
     * Five minutes in milliseconds (300,000), the longest background gap still counted as fresh on
     * resume.
     */
    private val cacheTimeout: Long = 1000 * 60 * 5

    /**
     * Held weakly so the repository does not keep the listener alive; once it is collected, menu
     * updates go nowhere.
     */
    private var menuChangedListener =
        WeakReference<MenuChangedListener>(null)

    private var lastResumeTime: Long? = null
    private var lastBackgroundTime: Long? = null
    private var wasInBackground = false

    /**
     * Every assignment, even one with an unchanged value, forwards the new menu to the listener if
     * it is still referenced.
     */
    open var parsedMenuCache: Menu? by Delegates.observable(null) { _, _, new ->
        menuChangedListener.get()?.onMenuReceived(new)
    }

    val crashlytics = Firebase.crashlytics

    /**
     * Returns true while syncing, or until both a resume time and a background time are known.
     * Otherwise it takes the later of the last active time and the persisted SYNC_TIMESTAMP and
     * measures its distance from the background time. With background 1,000,000 and active
     * 1,420,000 the gap is 420,000, which is not under 300,000, so the cache is stale. A stale
     * result moves the background time to now and writes it synchronously with commit.
     */
    fun isCacheFresh(timeout: Long): Boolean {
        if (syncingState.value != true && lastResumeTime != null) {
            val backgroundTime = lastBackgroundTime
            if (backgroundTime != null) {

                var lastActiveTime = lastResumeTime!!

                // A pending background flag is consumed once, and the current time then stands in
                // as the last active time.
                if (wasInBackground) {
                    wasInBackground = false
                    lastActiveTime = System.currentTimeMillis()
                }

                val lastUpdatedTime =
                    getPreferences().getLong("SYNC_TIMESTAMP", 0)
                val lastTime = maxOf(lastActiveTime, lastUpdatedTime)
                val condition = lastTime - backgroundTime < timeout
                if (!condition) {
                    lastBackgroundTime = System.currentTimeMillis()
                    getPreferences().edit()
                        .putLong("ENTERED_BACKGROUD", lastBackgroundTime!!)
                        .commit()
                }
                return condition
            }
        }
        return true
    }

    fun getPreferences(): SharedPreferences {
        return JpApplication.instance.preferences
    }

    /**
     * isCacheFresh reads this value, so a recent sync can keep data fresh even after a long
     * background period.
     */
    fun updateSyncTimestamp() {
        getPreferences().edit()
            .putLong(
                "SYNC_TIMESTAMP",
                System.currentTimeMillis()
            ).apply()
    }

    /**
     * Tasks sent here run one at a time on one thread, so sync work and job-ad loads sharing it do
     * not overlap.
     */
    val syncDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()


    /**
     * Added to the sync async blocks; when invoked it logs the throwable under this class's tag.
     */
    val exceptionHandler = CoroutineExceptionHandler { _, e ->
        JPLog.d(crashlytics, tag, e, "sync failed: ")
    }

    override fun setMenuChangedListener(menuChangedListenerReference: WeakReference<MenuChangedListener>) {
        menuChangedListener = menuChangedListenerReference
    }

    /**
     * Clears the background flag before the check. If the data is stale, it asks an
     * ArticleListActivity to refresh through its atomic flag; other activities and a collected
     * reference are left untouched.
     */
    override fun onActivityResumed(activityReference: WeakReference<Activity>) {
        lastResumeTime = System.currentTimeMillis()
        wasInBackground = false
        //Was background long enough to say that data is stale
        if (!isCacheFresh(cacheTimeout)) {
            val activity = activityReference.get()
            val refreshRequested: AtomicBoolean? =
                (activity as? ArticleListActivity)?.getRefreshRequested()
            refreshRequested?.set(true)
        }
    }

    override fun fetchJobAds(coroutineScope: CoroutineScope): Deferred<Set<ContentItem>> =
        coroutineScope.async(syncDispatcher + exceptionHandler) {
            // Loads from the offline source only while the set is empty and no sync is running;
            // otherwise the current set is returned as is.
            if (jobAds.isEmpty() && syncingState.value != true) {
                jobAds = loadJobAds(coroutineScope, FeedSource.OFFLINE).await().toMutableSet()
            }
            jobAds
        }

    /**
     * Shared with subclasses, and getArticleCache hands out this same map rather than a copy;
     * writes arrive from several dispatchers.
     */
    @JvmField protected val articleCache =
        ConcurrentHashMap<String, Article>()

    /**
     * Stores the fetched article under the id as passed, and reports true whether or not an
     * article was found.
     */
    override fun addToReadingList(coroutineScope: CoroutineScope, articleId: String): Deferred<Boolean> =
        coroutineScope.async(Dispatchers.IO) {

            val articleWithId =
                getArticleWithId(coroutineScope, articleId, FeedSource.ONLINE_WITH_FALLBACK).await()
            if (articleWithId != null) {
                articleCache[articleId] = articleWithId
            }
            true
        }

    override fun getSyncing(): LiveData<Boolean> {
        return this.syncingState
    }

    /**
     * OFFLINE reads only the cache, and OFFLINE_WITH_FALLBACK uses the cache when it has a hit.
     * Every other case asks BffService and caches any result. On a miss, ONLINE gives null while
     * the other methods fall back to the cache. For example, ONLINE_WITH_FALLBACK with an empty
     * network answer returns a previously cached article.
     */
    override fun getArticleWithId(
        coroutineScope: CoroutineScope,
        id: String,
        method: FeedSource
    ): Deferred<Article?> = coroutineScope.async {
        // In case id is not normalized, a valid id will always be normalized
        val articleId =
            normalizeArticleId(id, true) ?: return@async null
        val cachedArticle = articleCache[articleId]
        //Prioritise cache before online
        if (method == FeedSource.OFFLINE || (method == FeedSource.OFFLINE_WITH_FALLBACK && cachedArticle != null)) {
            return@async cachedArticle
        }
        val articles = BffService.getArticlesAsync(
            coroutineScope,
            setOf(articleId),
            method
        )?.await()
        val bffArticle =
            articles?.get(articleId)
        if (bffArticle != null) {
            articleCache[articleId] = bffArticle
            return@async bffArticle
        } else if (method != FeedSource.ONLINE) {
            return@async articleCache[articleId]
        } else {
            return@async null
        }
    }

    /**
     * Reads the persisted background time, defaulting to now, then runs the resume check at once.
     */
    override fun onActivityStopped(activityReference: WeakReference<Activity>) {
        //If activity was killed in the meantime then we lose this timestamp
        //But that will mean data stale outcome anyway
        lastBackgroundTime =
            getPreferences().getLong("ENTERED_BACKGROUD", System.currentTimeMillis())
        wasInBackground = true

        onActivityResumed(activityReference)
    }

    /**
     * Records now both in memory and, asynchronously through apply, in preferences, so
     * onActivityStopped can read it back.
     */
    override fun onEnteredBackground() {
        lastBackgroundTime = System.currentTimeMillis()
        getPreferences().edit().putLong("ENTERED_BACKGROUD", lastBackgroundTime!!)
            .apply()
        wasInBackground = true
    }

    /**
     * Reports the consent grant from ConsentManager; no network check is made here.
     */
    override fun isConnected(): Boolean {
        return ConsentManager.isGranted()
    }

    override fun syncReadingList(coroutineScope: CoroutineScope, method: FeedSource) = coroutineScope.async(syncDispatcher + exceptionHandler) {
        // Reading-list ids are the saved articles' keys. Only ids not already cached are fetched, and an
        // empty list skips the network.
        val missingIds = ConsentManager.savedArticles().keys.filterNot { articleCache.containsKey(it) }
        val nonEmptyIds = missingIds.nullIfEmpty() ?: return@async true

        // Fetches within this async block's own scope and merges the results; a null response
        // still returns true.
        val articles = BffService.getArticlesAsync(this, nonEmptyIds.toSet(), method)?.await()
        if (articles != null) {
            articleCache.putAll(articles)
        }
        true
    }

    override fun getArticleCache(): ConcurrentHashMap<String, Article> {
        return articleCache
    }

    /**
     * Returns an empty set without a network call when RemoteConfig.syncJobAds is off, and also
     * when the service returns null.
     */
    fun loadJobAds(
        coroutineScope: CoroutineScope,
        method: FeedSource
    ): Deferred<Set<ContentItem>> {
        return coroutineScope.async {
            (if (!RemoteConfig.syncJobAds) null else BffService
                .getJobAdsAsync(coroutineScope, method).await()
                ?.toSet()) ?: setOf()

        }
    }

    /**
     * ONLINE_WITH_FALLBACK while online gives SYNC_TRACE_CACHED, and INITIAL gives
     * SYNC_TRACE_FIRST. Everything else, including ONLINE_WITH_FALLBACK while offline, gives
     * SYNC_TRACE_STANDARD. The trace is only created here, not started.
     */
    fun createTrace(method: FeedSource): Trace {
        val firebasePerformance = FirebasePerformance.getInstance()
        return if (method == FeedSource.ONLINE_WITH_FALLBACK && Connectivity.isOnline()) {
            // Create a new trace
            firebasePerformance.newTrace("SYNC_TRACE_CACHED")
        } else if (method == FeedSource.INITIAL) {
            firebasePerformance.newTrace("SYNC_TRACE_FIRST")
        } else {
            firebasePerformance.newTrace("SYNC_TRACE_STANDARD")
        }
    }
}
