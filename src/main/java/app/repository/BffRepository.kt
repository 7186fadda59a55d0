/*
 * Keeps a map of frontpages and syncs the menu, frontpages, articles and reading list from
 * BffService into the caches shared through CommonRepository. fetchArticleList drives a full sync.
 * It refreshes the auth token, then loads the menu, because frontpages are requested with
 * parsedMenuCache and skipped while it is null. Next it loads frontpages, whose article IDs choose
 * which articles to fetch. Errors and timeouts become a SyncResult rather than escaping.
 * fetchFrontpage serves from the map and loads offline frontpages only when the map is empty and
 * no sync is running.
 */
package app.repository

import app.bff.BffService
import app.helpers.Connectivity
import app.helpers.extractId
import app.model.FrapiArticle
import app.model.Frontpage
import app.model.PageTemplate
import app.model.ServicePage
import app.model.Zone
import app.remoteconfig.StatusMessageRepository
import app.remoteconfig.UpdateInfoRepository
import com.google.firebase.FirebaseNetworkException
import dk.jp.common.JPLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class BffRepository(
    private val inAppUpdateManager: UpdateInfoRepository,
    private val statusMessageHandler: StatusMessageRepository,
) : CommonRepository() {

    /**
     * Keyed by frontpage ID and filled with putAll, so entries from an earlier sync stay unless a
     * later sync returns the same key.
     */
    private var frontpages = mutableMapOf<String, Frontpage>()

    private object ZoneArticlesSelector : (Zone) -> List<FrapiArticle> {
        override fun invoke(zone: Zone) = zone.fRAPIArticles
    }

    private object OpenExternallyPredicate : (FrapiArticle) -> Boolean {
        override fun invoke(frapiArticle: FrapiArticle) = frapiArticle.openExternally()
    }

    private object ArticleIdMapper : (FrapiArticle) -> String {
        override fun invoke(frapiArticle: FrapiArticle) = frapiArticle.id.toString()
    }

    /**
     * Collects article IDs from every zone and drops articles that open externally; the set
     * collapses duplicates, so zones A(1,2) and B(2, external 3) give {"1","2"}.
     */
    fun articleIdsOf(frontpage: Frontpage): Set<String> = frontpage.zones
        .asSequence()
        .map(ZoneArticlesSelector)
        .flatten()
        .filterNot(OpenExternallyPredicate)
        .map(ArticleIdMapper)
        .toSet()

    /**
     * When frontpageId is not in the map, an empty ID set is requested.
     */
    private suspend fun CoroutineScope.syncArticlesFromFrontpage(feedSource: FeedSource, frontpageId: String): SyncResult {
        val articles = BffService.instance.getArticlesAsync(
            this,
            frontpages[frontpageId]?.let { articleIdsOf(it) } ?: emptySet(),
            feedSource
        )?.await()
        articles?.let { articleCache.putAll(it) }
        // Judges the whole articleCache, not just this fetch. For ONLINE, a null fetch with 5
        // cached articles still gives OK, while OFFLINE with cached articles gives CACHE.
        return when {
            articleCache.isEmpty() && (feedSource == FeedSource.ONLINE || feedSource == FeedSource.ONLINE_WITH_FALLBACK) -> SyncResult.GENERAL_ERROR
            articleCache.isEmpty() && feedSource == FeedSource.OFFLINE -> SyncResult.NO_NET
            articleCache.isNotEmpty() && feedSource == FeedSource.OFFLINE -> SyncResult.CACHE
            else -> SyncResult.OK
        }
    }

    private fun CoroutineScope.syncFrontpagesAsync(feedSource: FeedSource): Deferred<Map<String, Frontpage>?> = async {
        try {
            BffService.instance.getFrontpagesAsync(
                this@async,
                parsedMenuCache?: return@async null,
                feedSource
            ).await()
        } catch (e: Exception) {
            JPLog.e(crashlytics, tag, e)
            null
        }
    }

    private fun CoroutineScope.updateMenuAsync(feedSource: FeedSource): Deferred<Unit> = async {
        try {
            // Replaces the menu only on a non-null result; on failure the previous menu stays.
            BffService.instance.getMenuAsync(this, feedSource).await()?.let { parsedMenuCache = it }
        } catch (e: Exception) {
            JPLog.e(crashlytics, tag, e)
        }
    }

    override fun fetchServicePage(coroutineScope: CoroutineScope, id: String): Deferred<ServicePage?> =
        coroutineScope.async {
            // When extractId gives null, the deferred completes with null and no request is made.
            id.extractId()?.let { BffService.instance.getServicePageAsync(coroutineScope, it)?.await() }
        }

    override fun fetchArticleList(
        coroutineScope: CoroutineScope,
        method: FeedSource,
        frontpageId: String?
    ): Deferred<SyncResult> {
        val actualFrontpageId = frontpageId ?: "frontpage"
        val trace = createTrace(method)
        trace.start()
        return coroutineScope.async(syncDispatcher + exceptionHandler) {
            // This early return bypasses the finally block below, so the flag and trace are
            // handled here.
            if (method.allowsOffline() && Connectivity.isOffline()) {
                syncingState.postValue(false)
                trace.putAttribute("SYNC_RESULT", SyncResult.NO_NET.name)
                trace.stop()
                return@async SyncResult.NO_NET
            }
            var syncResult: SyncResult
            try {
                // The flag is true only for non-OFFLINE syncs; fetchFrontpage reads it to avoid
                // loading frontpages during a sync.
                syncingState.postValue(method != FeedSource.OFFLINE)
                AuthRepository.instance.refreshToken(this).await()
                this.launch(Dispatchers.IO) {
                    if (method != FeedSource.OFFLINE && Connectivity.isOnline()) {
                        BffService.instance.prefetchTables(this)
                    }
                }
                // A timeout throws TimeoutCancellationException, a CancellationException, so it is
                // reported as TIMEOUT below.
                syncResult = withContext(exceptionHandler) {
                    withTimeout(method.timeout) {
                        // Children launched inside withTimeout must finish before the block
                        // returns, so this job and the job-ads job count toward the timeout.
                        launch(Dispatchers.IO) {
                            statusMessageHandler.fetchStatusMessage()
                            inAppUpdateManager.fetchUpdateInfo()
                        }
                        // Awaited before the frontpage sync because that sync reads
                        // parsedMenuCache.
                        coroutineScope.updateMenuAsync(method).await()
                        coroutineScope.syncFrontpagesAsync(method).await()?.let {
                            frontpages.putAll(it)
                        }
                        launch(Dispatchers.IO) {
                            jobAds = (
                                loadJobAds(coroutineScope, method).await().toSet()
                            )
                        }
                        // Runs after the frontpages are stored, since the article IDs are taken
                        // from that map.
                        val articlesResult = coroutineScope.syncArticlesFromFrontpage(method, actualFrontpageId)
                        syncReadingList(coroutineScope, method).await()
                        trace.putAttribute("SYNC_RESULT", articlesResult.name)
                        getPreferences().edit().putBoolean("firstTimeAppIsRun", false).apply()
                        if (method != FeedSource.OFFLINE) {
                            updateSyncTimestamp()
                        }
                        articlesResult
                    }
                }
            } catch (e: CancellationException) {
                syncResult = SyncResult.TIMEOUT
                trace.putAttribute("SYNC_RESULT", syncResult.name)
                JPLog.e(crashlytics, tag, e)
            } catch (e: FirebaseNetworkException) {
                syncResult = SyncResult.NO_NET
                trace.putAttribute("SYNC_RESULT", syncResult.name)
                JPLog.e(crashlytics, tag, e)
            } catch (e: Exception) {
                syncResult = SyncResult.GENERAL_ERROR
                trace.putAttribute("SYNC_RESULT", syncResult.name)
                JPLog.e(crashlytics, tag, e)
            } finally {
                trace.stop()
                syncingState.postValue(false)
            }
            syncResult
        }
    }

    override fun fetchTemplate(coroutineScope: CoroutineScope, id: String?): Deferred<PageTemplate?> =
        coroutineScope.async {
            null
        }

    override fun fetchFrontpage(coroutineScope: CoroutineScope, frontpageId: String): Deferred<Frontpage?> =
        coroutineScope.async {
            // Does a lazy offline load only when nothing is cached and no sync is posting
            // frontpages.
            if (frontpages.isEmpty() && syncingState.value != true) {
                try {
                    coroutineScope.syncFrontpagesAsync(FeedSource.OFFLINE).await()?.let {
                        frontpages.putAll(it)
                    }
                } catch (e: Exception) {
                    // The exception is only recorded, so the lookup below may return null.
                    crashlytics.recordException(e)
                }
            }
            frontpages[frontpageId]
        }
}
