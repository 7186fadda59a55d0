/*
 * Syncs articles, the menu, page templates and service pages from Firestore collections into
 * in-memory caches, and answers lookups from those caches. fetchArticleList drives a sync. It
 * picks a Firestore Source from the FeedSource and runs PreSyncLoader, then syncs the menu,
 * templates, job ads and common articles under the method's timeout, returning the common
 * articles' SyncResult. The private query helpers wrap Firestore task callbacks in
 * suspendCancellableCoroutine and hand back per-document Deferred conversions. fetchTemplate only
 * reads templateCache, so it finds nothing until a sync has filled it, while fetchServicePage can
 * fill servicePageCache from the local Firestore cache on its own.
 */
package app.repository

import com.google.firebase.FirebaseNetworkException
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.ktx.Firebase
import app.helpers.Connectivity as NetworkState
import app.bff.BffService
import dk.jp.common.JPLog
import features.FeatureToggles
import app.model.Frontpage
import app.remoteconfig.StatusMessageRepository
import app.remoteconfig.UpdateInfoRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import app.model.Menu
import app.model.Article
import app.model.ServicePage
import app.model.PageTemplate
import java.util.concurrent.CancellationException
import java.util.stream.Collectors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The two injected repositories are used only to start a status message fetch and an update check
 * during each sync.
 */
class FirestoreRepository(
    private val inAppUpdateManager: UpdateInfoRepository,
    private val statusMessageHandler: StatusMessageRepository,
) : CommonRepository() {

    /**
     * Replaced wholesale after each sync's template query and read by fetchTemplate.
     */
    private var templateCache: Set<PageTemplate> = LinkedHashSet()
    /**
     * Filled either by a sync or by fetchServicePage's cache-only fallback.
     */
    private var servicePageCache: Set<ServicePage> = LinkedHashSet()

    /**
     * Lazy, so the Firestore instance and its default-built settings are set up on the first query
     * rather than at construction.
     */
    private val firestore by lazy {
        Firebase.firestore.apply {
            firestoreSettings = FirebaseFirestoreSettings.Builder().build()
        }
    }

    override fun fetchServicePage(coroutineScope: CoroutineScope, id: String): Deferred<ServicePage?> {
        return coroutineScope.async(syncDispatcher) {
            if (servicePageCache.isEmpty()) {
                val servicePages = try {
                    // Reads only the local Firestore cache and discards the template half; an
                    // empty cache makes syncTemplates throw, which ends up as null here.
                    syncTemplates(coroutineScope, Source.CACHE).first.awaitAll().toSet()
                } catch (e: Exception) {
                    JPLog.d(crashlytics, tag, e, "")
                    null
                }
                // Only a non-empty result replaces the cache, so on failure it stays empty and the
                // lookup below returns null.
                if (!servicePages.isNullOrEmpty()) {
                    servicePageCache = servicePages
                }
            }
            servicePageCache.find { it.id == id }
        }
    }

    override fun fetchArticleList(
        coroutineScope: CoroutineScope, method: FeedSource, frontpageId: String?
    ): Deferred<SyncResult> {
        val trace = createTrace(method)
        trace.start()
        // OFFLINE maps to CACHE and network-requiring methods to SERVER; any other method uses
        // DEFAULT, which lets Firestore fall back to its cache.
        val source: Source =
                if (method == FeedSource.OFFLINE) Source.CACHE else if (method.requiresNetwork()) Source.SERVER else Source.DEFAULT

        return coroutineScope.async(Dispatchers.IO + exceptionHandler) {
            // This early return sits outside the try, so it clears syncingState itself instead of
            // relying on the finally block.
            if (method.requiresNetwork() && NetworkState.isOffline()) {
                syncingState.postValue(false)
                trace.putAttribute("SYNC_RESULT", SyncResult.NO_NET.name)
                return@async SyncResult.NO_NET
            }
            try {
                // The syncing indicator is raised only for syncs that may hit the network.
                syncingState.postValue(source != Source.CACHE)
                PreSyncLoader.loadAsync(this).await()
                // Runs outside the timeout; the tables are prefetched only when the method is not
                // OFFLINE and the device is online, but the reading list is synced either way.
                launch(Dispatchers.IO) {
                    if (method != FeedSource.OFFLINE && NetworkState.isOnline()) {
                        BffService.prefetchTables(this)
                    }
                    syncReadingList(coroutineScope, method).await()
                }
                // Jobs launched inside withTimeout belong to its scope, so the timeout also covers
                // the status check, templates and job ads, and a failure in any of them cancels
                // the scope and lands in the catches below.
                withContext(syncDispatcher + exceptionHandler) {
                    withTimeout(method.timeoutMillis()) {
                        launch(Dispatchers.IO) {
                            statusMessageHandler.fetchStatusMessage()
                            inAppUpdateManager.checkForUpdates()
                        }
                        // Runs inline, so a menu failure stops the sync before common articles are
                        // fetched.
                        syncMenu(source)
                        launch(Dispatchers.IO) {
                            val (servicePages, templates) = syncTemplates(coroutineScope, source)
                            servicePageCache = servicePages.awaitAll().toSet()
                            templateCache = templates.awaitAll().toSet()
                        }
                        launch(Dispatchers.IO) {
                            jobAds = loadJobAds(coroutineScope, method).await().toSet()
                        }
                        // Awaited at once, so it runs on IO but in sequence; its SyncResult
                        // becomes the sync's result.
                        val commonArticles = async(Dispatchers.IO) {
                            syncCommonArticles(coroutineScope, source)
                        }.await()
                        trace.putAttribute("SYNC_RESULT", commonArticles.name)
                        getPreferences().edit().putBoolean("firstTimeAppIsRun", false).apply()
                        // Cache-only syncs leave the sync timestamp unchanged.
                        if (source != Source.CACHE) {
                            updateSyncTimestamp()
                        }
                        commonArticles
                    }
                }
            } catch (exception: CancellationException) {
                // A timed out sync ends here
                trace.putAttribute("SYNC_RESULT", SyncResult.TIMEOUT.name)
                JPLog.e(crashlytics, tag, exception)
                SyncResult.TIMEOUT
            } catch (exception: FirebaseNetworkException) {
                trace.putAttribute("SYNC_RESULT", SyncResult.NO_NET.name)
                JPLog.e(crashlytics, tag, exception)
                SyncResult.NO_NET
            } catch (exception: Exception) {
                trace.putAttribute("SYNC_RESULT", SyncResult.GENERAL_ERROR.name)
                JPLog.e(crashlytics, tag, exception)
                SyncResult.GENERAL_ERROR
            } finally {
                // Runs after success and after each caught error, so the trace is always stopped
                // once the try is entered.
                trace.stop()
                syncingState.postValue(false)
            }
        }
    }

    override fun fetchTemplate(
        coroutineScope: CoroutineScope, templateId: String?
    ): Deferred<PageTemplate?> {
        // A null templateId falls back to "frontpage_free", because the elvis binds tighter than
        // the equality.
        return coroutineScope.async(syncDispatcher) { templateCache.find { it.id == templateId ?: "frontpage_free" } }
    }

    override fun fetchFrontpage(coroutineScope: CoroutineScope, frontpageId: String): Deferred<Frontpage?> {
        // Always resolves to null; this repository serves no frontpages.
        return coroutineScope.async { null }
    }

    override fun isAvailable(): Boolean {
        // Availability depends only on the Firestore feature toggle.
        return FeatureToggles.isFirestoreEnabled()
    }

    private suspend fun syncCommonArticles(
        coroutineScope: CoroutineScope, commonSrc: Source
    ): SyncResult {
        val commonArticles = getAllArticlesFromCollection(
            coroutineScope, "itwatch_articles_common", commonSrc
        )
        // Articles are added to articleCache by id, and a later one with the same id replaces the
        // earlier; existing entries are never removed here.
        commonArticles.first.awaitAll().toSet().map { articleCache[it.id] = it }

        // CACHE when the snapshot came from the local cache, OK when it came from the server.
        return commonArticles.second
    }

    private suspend fun getAllArticlesFromCollection(
        coroutineScope: CoroutineScope, publication: String, commonSrc: Source
    ): Pair<List<Deferred<Article>>, SyncResult> {
        return suspendCancellableCoroutine { cont ->
            firestore
                .collection(publication)
                .get(commonSrc)
                .addOnSuccessListener { querySnapshot ->
                    val resSize = querySnapshot.size()
                    // An empty collection is treated as a failure, which fetchArticleList reports
                    // as GENERAL_ERROR.
                    if (resSize <= 0) {
                        cont.resumeWithException(
                            Exception("getAllArticlesFromCollection(), resultsize: $resSize")
                        )
                    } else {
                        // The parallel stream only creates one IO Deferred per document;
                        // collecting to a list keeps the snapshot's order, and each Article takes
                        // its id from the document id.
                        val articles = querySnapshot.toList().parallelStream().map { queryDocumentSnapshot ->
                            coroutineScope.async(Dispatchers.IO) {
                                queryDocumentSnapshot.toObject<Article>().apply { id = queryDocumentSnapshot.id }
                            }
                        }
                        val syncResult = when (querySnapshot.metadata.isFromCache) {
                            true -> SyncResult.CACHE
                            false -> SyncResult.OK
                        }
                        cont.resume(Pair(articles.collect(Collectors.toList()), syncResult))
                    }
                }
                .addOnFailureListener { cont.resumeWithException(it) }
        }
    }

    private suspend fun syncTemplates(
        coroutineScope: CoroutineScope, source: Source
    ): Pair<List<Deferred<ServicePage>>, List<Deferred<PageTemplate>>> {
        return suspendCancellableCoroutine { cont ->
            firestore
                .collection("itwatch_templates")
                .get(source)
                .addOnSuccessListener { querySnapshot ->
                    val resSize = querySnapshot.size()
                    // An empty templates collection throws, for example when a cache-only read
                    // finds nothing stored.
                    if (resSize <= 0) {
                        cont.resumeWithException(
                            Exception("syncTemplates(), resultsize: $resSize")
                        )
                    } else {
                        // Documents whose id starts with "service_" are service pages, all others are templates
                        val (servicePages, standardTemplates) = querySnapshot
                                .partition { it.id.startsWith("service_") }

                        // Each service page is converted in its own IO Deferred, and the caller
                        // awaits all of them before caching.
                        val services = servicePages.parallelStream().map { doc ->
                            coroutineScope.async(Dispatchers.IO) { doc.toObject<ServicePage>().apply { id = doc.id } }
                        }.collect(Collectors.toList())

                        val templates = standardTemplates.parallelStream().map { doc ->
                            coroutineScope.async(Dispatchers.IO) { doc.toObject<PageTemplate>().apply { id = doc.id } }
                        }.collect(Collectors.toList())

                        cont.resume(Pair(services, templates))
                    }
                }
                .addOnFailureListener { cont.resumeWithException(it) }
        }
    }

    private suspend fun syncMenu(source: Source): Boolean {
        return suspendCancellableCoroutine { cont ->
            firestore.collection("itwatch_menus")
                .get(source)
                .addOnSuccessListener { querySnapshot ->
                    val resSize = querySnapshot.size()
                    // Exactly one menu document is accepted; zero or several documents throw.
                    if (resSize != 1) {
                        cont.resumeWithException(Exception("syncMenu(), resultsize: $resSize"))
                    } else {
                        val doc = querySnapshot.firstOrNull()
                        // With one document present, doc is non-null, but toObject may still yield
                        // null, which is passed on to parsedMenuCache.
                        parsedMenuCache = doc?.toObject<Menu>()
                        cont.resume(true)
                    }
                }
                .addOnFailureListener {
                    // Logged only when the query itself fails; a wrong document count is reported
                    // by the exception above without this log.
                    JPLog.f(tag, "Error fetching menus, or wrong number of menus returned (for now only 1 is supported)")
                    cont.resumeWithException(it)
                }
        }
    }
}
