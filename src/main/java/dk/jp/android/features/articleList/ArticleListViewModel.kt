/*
 * Builds the article list for one page and publishes it as a Resource through contentLiveData.
 * loadContent chooses, by FeatureFlags.USE_FRAPI, between page templates resolved against the
 * repository's article cache and frontpage zones of FRAPI articles. The fill methods then append
 * items to a list and a map of row types keyed by list position. initialLoadPending lets only one
 * load run at a time; a forced load or a change of page cancels the running job and starts over.
 * The companion maps raw page keys onto a date key, LATEST_NEWS or FRONT_PAGE, and fetches, loads
 * and toolbar checks all rely on that mapping.
 */
package dk.jp.android.features.articleList

import android.app.Activity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.async
import app.helpers.Connectivity
import auth.ActivityFunctions
import auth.AuthManager
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.firestore.PropertyName
import com.google.firebase.ktx.Firebase
import dk.jp.android.app.JpApplication
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import config.FeatureFlags
import validation.ArticleValidation
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.tags.TaggedItem
import app.tags.TagFilters.filterByTag
import articlelist.ArticleList
import articlelist.HeaderItem
import base.BaseViewModel
import app.bff.Resource
import app.model.ContentItem
import app.model.Frontpage
import app.model.Zone
import app.model.FrapiArticle
import pagetemplate.ArticleBlock
import pagetemplate.ArticleBlockType
import pagetemplate.ListMetadata
import app.model.PageTemplate
import app.repository.FeedSource
import app.repository.Repository
import app.repository.SyncResult
import app.helpers.SectionColors
import app.helpers.extractArticleId
import app.helpers.extractArticleKey
import app.helpers.getSimpleClassName
import app.helpers.nullIfEmpty
import app.helpers.parseColorOrNull
import app.helpers.toDateFormatKey

/**
 * Hilt ViewModel; sign-in, sign-out and session refresh go through authManager, and fetching and
 * caching go through dataRepository.
 */
@HiltViewModel
class ArticleListViewModel @Inject constructor(
        private val dataRepository: Repository,
        private val authManager: AuthManager,
        localBroadcastManager: LocalBroadcastManager,
        private val savedStateHandle: SavedStateHandle
) : BaseViewModel(authManager, localBroadcastManager) {

    /**
     * The coroutine running the current load; a forced reload or a change of page cancels it.
     */
    private var contentJob: Job? = null
    /**
     * Wrapper coroutine that cancels the old load and starts a new one; starting another replaces
     * it.
     */
    private var refreshJob: Job? = null
    var pageTitle: String? = null
        private set

    private val contentLiveData = MutableLiveData<Resource<ArticleList>>()
    val connectionState = dataRepository.getSyncing()
    /**
     * True while no load is running; loadContent takes the flag with getAndSet(false), and each
     * load path sets it back once its list is built.
     */
    private val initialLoadPending = AtomicBoolean(true)
    /**
     * Raw page key of the latest load. It is compared unnormalized to spot a page change, and
     * normalized when fetchWithMethod fetches.
     */
    private val currentPageKey = AtomicReference<String?>(null)

    /**
     * Starts as the app primary colour and is overwritten with the section colour on every load.
     */
    @get:PropertyName("color")
    var color = resolvePrimaryColor()

    /** The colour of the list's section. */
    val articleListColor: Int
        get() = color

    /**
     * Layouts whose first article is drawn as a top article; the resource is read again on every
     * access.
     */
    private val topArticleArray: Array<String>
        get() {
            return JpApplication.getInstance().applicationContext.resources.getStringArray(R.array.topArticleArray)
        }

    /**
     * Passes the activity reference to the repository's onActivityStopped.
     */
    fun attachActivity(activityReference: WeakReference<Activity>) {
        dataRepository.onActivityStopped(activityReference)
    }

    /**
     * Stores in the saved state whether content was published before this call: true if
     * contentLiveData holds a value, false if not.
     */
    fun updateMissingDataFlag() {
        if (contentLiveData.value == null) {
            savedStateHandle[POSSIBLE_MISSING_DATA] = false
        } else {
            savedStateHandle[POSSIBLE_MISSING_DATA] = true
        }
    }

    /**
     * Invalid ids are ignored and nothing is added to the reading list.
     */
    fun loadArticle(articleId: String) {
        if (!ArticleValidation.isInvalidArticleId(articleId)) {
            dataRepository.addToReadingList(viewModelScope, articleId)
        }
    }

    fun getContentLiveData(): LiveData<Resource<ArticleList>> {
        return contentLiveData
    }

    fun <T> getSavedState(key: String): T? {
        return savedStateHandle[key]
    }

    /**
     * Refreshes the session first, but only when the source is not OFFLINE and the device is
     * online. The fetch always uses the normalized current key, so a null key fetches "frontpage".
     */
    fun fetchWithMethod(method: FeedSource): Deferred<SyncResult> {
        if (FeedSource.OFFLINE != method) {
            if (Connectivity.isOnline()) {
                authManager.refreshSession()
            }
        }
        return dataRepository.fetchArticleList(viewModelScope, method, normalizePageKey(currentPageKey.get()))
    }

    /** Syncs from [method]; the result tells whether the sync brought fresh data. */
    fun refetchContent(source: FeedSource): Deferred<Boolean> =
        viewModelScope.async { fetchWithMethod(source).await() == SyncResult.OK }

    fun signOut() = authManager.signOut()

    /** Starts signing in from [activity]. */
    fun signIn(activity: WeakReference<ActivityFunctions>) = authManager.registerActivityFunctions(activity)

    /**
     * Same Deferred as fetchWithMethod; no extra work.
     */
    fun fetchContentAsync(method: FeedSource): Deferred<SyncResult> = fetchWithMethod(method)

    /** Loads the list of [feedId] (a section url; null is the front page). */
    fun loadFeed(feedId: String?, isForceLoad: Boolean) = loadContent(feedId, isForceLoad)

    /**
     * Loads requestedPage when no load is running. Otherwise it reloads only if forced or if the
     * page changed; in every other case the call is ignored.
     */
    fun loadContent(requestedPage: String? = null, isForceLoad: Boolean = false) {
        // Atomically claims the load, so a second call cannot start a parallel one.
        if (initialLoadPending.getAndSet(false)) {
            // Empty map for this load; fill methods write row types into it by position.
            val articleTypes = LinkedHashMap<Int, ArticleListType>()
            currentPageKey.set(requestedPage)
            contentJob = viewModelScope.launch(Dispatchers.Main) {
                // Job ads are awaited on both paths, but only the template path uses them.
                val jobAdsList = dataRepository.fetchJobAds(viewModelScope).await()
                val itemList = ArrayList<TaggedItem>()
                // The raw key goes to fetchTemplate, while the normalized key decides the
                // latest-news branch and the FRAPI fetch.
                val pageKey = normalizePageKey(requestedPage)
                if (!shouldUseFRAPI()) {
                    val template = dataRepository.fetchTemplate(viewModelScope, requestedPage).await()
                    // A missing template or colour goes to getSectionColor as null.
                    this@ArticleListViewModel.color = SectionColors.getSectionColor(template?.metadata?.color)
                    pageTitle = null
                    // A null template publishes nothing, so observers keep the previous value.
                    if (pageKey == LATEST_NEWS) {
                        template?.let {
                            fillLatestNews(it, articleTypes, itemList)
                        }
                    } else {
                        template?.let {
                            fillTemplate(it, articleTypes, jobAdsList, itemList)
                        }
                    }
                    // Frees the flag so the next loadContent call can start a load.
                    initialLoadPending.set(true)
                } else {
                    // FRAPI pages are fetched by normalized key, so every section that is neither
                    // a date nor latest news requests "frontpage".
                    val frontpage = dataRepository.fetchFrontpage(viewModelScope, pageKey).await()
                    this@ArticleListViewModel.color = SectionColors.getSectionColor(frontpage?.metadata?.color)
                    pageTitle = frontpage?.title
                    if (frontpage != null) {
                        // A null frontpage publishes nothing; the title and colour are still
                        // updated.
                        if (pageKey == LATEST_NEWS) fillLatestNewsFromZones(frontpage, articleTypes, itemList) else fillFrontpage(frontpage, articleTypes, itemList, requestedPage)
                    }
                    initialLoadPending.set(true)
                }
            }
        } else if (isForceLoad || currentPageKey.get() != requestedPage) {
            // Drops any earlier reload wrapper, so only the newest request goes on.
            refreshJob?.cancel()
            refreshJob = viewModelScope.launch(Dispatchers.Main) {
                // The flag is reset by hand because the cancelled job may never reach its own
                // reset. The recursive call then takes the first branch and starts a fresh load.
                contentJob?.cancel()
                initialLoadPending.set(true)
                loadContent(requestedPage, false)
            }
        }
    }

    /**
     * Builds one header plus rows for each remaining zone, in zone order, then publishes the list.
     */
    private fun fillFrontpage(frontpage: Frontpage, artTypes: MutableMap<Int, ArticleListType>, itemList: MutableList<TaggedItem>,requestedPage: String?) {
        artTypes.clear()
        val mutableZones = frontpage.zones.toMutableList()

        // Drops the zones that isZoneListed excludes, which happens on the front page only.
        mutableZones.removeIf { isZoneListed(it, requestedPage) }

        mutableZones.forEach { zone ->
            // only the first article of a zone is shown as its top article
            val topArticle = AtomicBoolean(false)
            // Zones with null or empty article lists are skipped whole, header included.
            zone.frapiArticles?.nullIfEmpty()?.also { articles ->
                markLastExtraPadding(itemList)
                // The zone's metadata goes with the header into the list.
                addItem(artTypes, itemList, HeaderItem(zone.title, null, null, zone.metadata), ArticleListType.BLOCK_HEADER)
                articles.forEachIndexed { index, article ->
                    val articleRank = index + 1
                    // Ranking is 1-based: the third article of a most-read zone gets 3.
                    if (zone.metadata?.isMostRead == true) article.mostReadRanking = articleRank
                    // The zone background colour is applied only if it parses; otherwise the
                    // article keeps its own.
                    zone.metadata?.contentBackgroundColor?.let { it.parseColorOrNull()?.let { color -> article.overrideBackgroundColor = color } }

                    val articleType =
                        when {
                            // Most-read is checked first, so in a most-read zone the top flag is
                            // never set and no article becomes the top article.
                            zone.metadata?.isMostRead == true -> ArticleListType.MOST_READ_FRAPI_ARTICLE
                            // compareAndSet succeeds only on the first call for this zone, so only
                            // one article per zone becomes TOP_FRAPI_ARTICLE.
                            topArticle.compareAndSet(false, true) -> ArticleListType.TOP_FRAPI_ARTICLE
                            else -> ArticleListType.STANDARD_FRAPI_ARTICLE
                        }
                    addItem(artTypes, itemList, article, articleType)
                }
            }
        }
        val articleListMetadata = ListMetadata(null, null, null, 1072)
        contentLiveData.value = Resource.success(ArticleList(itemList, artTypes, articleListMetadata))
    }

    /**
     * check if the zone has an identifier that should be removed from the page
     */
    private fun isZoneListed(zone: Zone, requestedPage: String?): Boolean {
        // The exclusion list applies only when the key normalizes to the front page; a null key
        // counts, while a key containing "latestnews" gives an empty list.
        val excludedShortcodes = when {
            isFrontPage(requestedPage) -> listOf("latest_news_zone", "content_marketing_zone")
            else -> emptyList()
        }
        return zone.identifier in excludedShortcodes
    }

    /**
     * Builds the latest news list from the latest news entries of the search results.
     */
    private fun fillLatestNews(template: PageTemplate, artTypes: MutableMap<Int, ArticleListType>, itemList: MutableList<TaggedItem>) {
        // No template latest news returns before publishing anything.
        artTypes.clear()

        val latestNews = template.latestnews ?: return
        // Date of the previous article; a header is added whenever it changes.
        var section: String? = null
        latestNews.forEach { contentItem ->
            val url = contentItem.url ?: return@forEach
            val articleIdWithDate = url.extractArticleId()
                    ?: return@forEach // Skip items that doesn't have an ID
            // Articles not in the repository cache are left out of the list.
            val article = dataRepository.getArticleCache().get(articleIdWithDate)
                    ?: return@forEach // Skip article is not found in cache

            val articleDate = article.getRelativeDate()
            // Dates A, A, B give: header A, article, article, header B, article.
            if (articleDate != section) {
                val header = HeaderItem(articleDate.toString())
                addItem(artTypes, itemList, header, ArticleListType.BLOCK_HEADER)
            }

            addItem(artTypes, itemList, article, ArticleListType.SIMPLE_ARTICLE)

            section = articleDate
        }

        // Overwrites the template's metadata, so the published list carries the latest-news title
        // and not the template's own.
        val articleListMetadata = ListMetadata(null, null, JpApplication.getInstance().applicationContext.resources.getString(R.string.latest_news_display_name), null, null, "blank_latest_news")
        template.metadata = articleListMetadata

        contentLiveData.value = Resource.success(ArticleList(itemList, artTypes, template.metadata))

    }

    /**
     * Merges the articles of all zones, keeps the first of each id, orders them newest first by
     * epoch, and groups them under date headers. Zones with null article lists add nothing.
     */
    private fun fillLatestNewsFromZones(frontpage: Frontpage, artTypes: MutableMap<Int, ArticleListType>, itemList: MutableList<TaggedItem>) {
        val newsData = frontpage.zones.mapNotNull { zone ->
            zone.frapiArticles
        }.flatten().distinctBy { it.id }
                .sortedByDescending { it.epoch }
        var lastDate: String? = null
        newsData.forEach { article ->
            val articleDate = article.relativeDate
            // Headers follow the same rule as fillLatestNews: a header is added each time the
            // relative date differs from the previous article's.
            if (articleDate != lastDate) {
                val header = HeaderItem(articleDate.toString())
                addItem(
                        artTypes,
                        itemList,
                        header,
                        ArticleListType.BLOCK_HEADER
                )
            }
            addItem(
                artTypes,
                itemList,
                article,
                ArticleListType.SIMPLE_FRAPI_ARTICLE
            )
            lastDate = articleDate
        }
        val latestNewsMetadata = ListMetadata(
            null,
            null,
            JpApplication.getInstance().applicationContext.resources.getString(R.string.latest_news_display_name),
            null,
            null,
            "blank_latest_news"
        )
        // artTypes is not cleared here, but loadContent creates a fresh map for every load.
        contentLiveData.value = Resource.success(ArticleList(itemList, artTypes, latestNewsMetadata))
    }

    /**
     * Adds header and article rows for each ARTICLE_LIST block. Other block types are only logged.
     * Job ads, if any, come last, and the list is published.
     */
    private fun fillTemplate(template: PageTemplate, artTypes: MutableMap<Int, ArticleListType>, jobAds: Set<ContentItem>, itemList: MutableList<TaggedItem>) {
        artTypes.clear()

        // Null blocks and a null block list are skipped.
        template.blocks?.filterNotNull()?.forEach {
            when (it.type) {
                ArticleBlockType.ARTICLE_LIST -> {
                    // A block with a blank header still adds its articles, with no header row.
                    if (!it.headerText.isNullOrBlank()) {
                        addBlockHeaderSection(artTypes, it, itemList)
                    }
                    addArticleListBlock(artTypes, it, itemList)
                }
                ArticleBlockType.BANNER ->
                    JPLog.f(getSimpleClassName(), "Banner blockType encountered, this blockType is not yet supported and will be ignored")
                ArticleBlockType.TRACKING_INFO ->
                    JPLog.f(getSimpleClassName(), "TrackingInfo blockType encountered, this blockType is not yet supported and will be ignored")
                ArticleBlockType.RECOMMENDATION_LIST -> {
                    JPLog.f(getSimpleClassName(), "found RECOMMENDATION_LIST but feature is currently disabled")
                }
                else -> {
                    // Unknown types are also logged to Crashlytics, so they show up in crash
                    // reports.
                    val msg = "Unsupported blockType encountered,\ntype name: ${it._type} - mapping to ${it.type.name}\nheaderText: ${it.headerText}\nlayout: ${it.layout}"
                    JPLog.f(getSimpleClassName(), msg)
                    Firebase.crashlytics.log(msg)
                }
            }
        }
        if (jobAds.isNotEmpty()) {
            val applicationContext = JpApplication.getInstance().applicationContext

            val numberOfJobs = applicationContext.resources.getInteger(R.integer.number_of_job_ads)
            // Job ads come out in a new random order on each load.
            val shuffledJobs = jobAds.shuffled()

            addItem(artTypes, itemList, HeaderItem(applicationContext.getString(R.string.job_ads_header)), ArticleListType.BLOCK_HEADER)
            // With 7 ads and number_of_job_ads of 3, three are shown now and the rest wait for the
            // show-all row.
            val shownItems = shuffledJobs.take(numberOfJobs)
            shownItems.forEach {
                addItem(artTypes, itemList, it, ArticleListType.JOB_AD)
            }
            if (shownItems.size < shuffledJobs.size) {
                val key = "SHOW_ALL_HEADER"
                // Written by hand but in the same way as addItem: the type goes under the index
                // the header is about to take.
                artTypes[itemList.size] = ArticleListType.BLOCK_HEADER
                itemList.add(HeaderItem(applicationContext.getString(R.string.job_ads_show_all), key, {
                    // The callback runs filterByTag with this header's key, appends the ads past
                    // numberOfJobs (indices 3 to 6 in the example above) and publishes the list
                    // again. It shares itemList and artTypes with this load.
                    filterByTag(itemList, key)
                    shuffledJobs.subList(numberOfJobs, shuffledJobs.size).forEach { jobAd ->
                        addItem(artTypes, itemList, jobAd, ArticleListType.JOB_AD)
                    }
                    contentLiveData.value = Resource.success(ArticleList(itemList, artTypes, template.metadata))
                }))
            }
        }

        contentLiveData.value = Resource.success(ArticleList(itemList, artTypes, template.metadata))
    }

    private fun addArticleListBlock(artTypes: MutableMap<Int, ArticleListType>, block: ArticleBlock, itemList: MutableList<TaggedItem>) {
        block.elements?.forEachIndexed { index, blockElement ->
            blockElement.url?.let {
                // Elements whose url yields no key, or whose key is not cached, are skipped.
                val articleIdWithDate = it.extractArticleKey(true)
                articleIdWithDate?.let { id ->
                    dataRepository.getArticleCache().get(id)?.let { article ->
                        artTypes[itemList.size] = layoutForListItem(block.layout, index)
                        itemList.add(article)
                    }
                }
            }
        }
    }

    private fun layoutForListItem(layout: String?, index: Int): ArticleListType {
        // Only the first element of a block whose layout is in topArticleArray becomes
        // TOP_ARTICLE.
        return if (index == 0 && layout in topArticleArray) {
            ArticleListType.TOP_ARTICLE
        } else {
            ArticleListType.STANDARD_ARTICLE
        }
    }

    private fun addBlockHeaderSection(artTypes: MutableMap<Int, ArticleListType>, block: ArticleBlock, itemList: MutableList<TaggedItem>) {
        artTypes[itemList.size] = ArticleListType.BLOCK_HEADER_SECTION
        itemList.add(HeaderItem(block.headerText))
    }

    /**
     * if the last item in the list is a frapi-article, it is marked to get extra padding
     * before the following zone header
     */
    private fun markLastExtraPadding(list: MutableList<TaggedItem>) {
        // On an empty list this does nothing, so the first zone header gets no padding change.
        list.takeIf { it.isNotEmpty() }?.let { taggedItems ->
            (taggedItems[taggedItems.size - 1] as? FrapiArticle)?.run {
                enableExtraPaddingBeforeZoneHeader = true
                // Writes the same object back into its own slot; the flag has already been set on
                // it.
                taggedItems[taggedItems.size - 1] = this
            }
        }
    }

    /**
     * The type is stored under the position the item is about to take. This keeps each key in
     * artTypes equal to the item's index in itemList, and every insertion must follow the same
     * order.
     */
    private fun addItem(artTypes: MutableMap<Int, ArticleListType>, itemList: MutableList<TaggedItem>, item: TaggedItem, itemType: ArticleListType) {
        artTypes[itemList.size] = itemType
        itemList.add(item)
    }

    private fun resolvePrimaryColor() = ContextCompat.getColor(JpApplication.getInstance().applicationContext, R.color.colorPrimary)

    private fun shouldUseFRAPI() = FeatureFlags.USE_FRAPI

    companion object {
        /**
         * Saved-state key that updateMissingDataFlag writes.
         */
        private const val POSSIBLE_MISSING_DATA = "POSSIBLE_MISSING_DATA"
        const val FRONT_PAGE = "frontpage"
        const val LATEST_NEWS = "latestNews"

        /**
         * Normalizes page keys.
         * A key with a date format is returned as such, all pages starting with or containing latestnews
         * are mapped to the generic latestNews key, and all other pages to the frontpage key.
         *
         * @param pageKey - the page key to normalize
         * @return the normalized page key
         */
        fun normalizePageKey(pageKey: String?): String {
            // Check for relative date or date format
            val dateFormatKey = pageKey?.toDateFormatKey()
            // Check for latestnews key
            val isLatestNews = pageKey?.run { startsWith("latestnews", true) || contains("latestnews", true) } == true

            // A non-null date key wins. Otherwise matching is case-insensitive: "Sport/LatestNews"
            // gives LATEST_NEWS, while "sport" and null give FRONT_PAGE.
            return dateFormatKey ?: if (isLatestNews) LATEST_NEWS else FRONT_PAGE
        }

        /**
         * @param pageKey - the uri to check
         * @return boolean check if the normalized page key matches the frontpage
         */
        fun isFrontPage(pageKey: String?) = normalizePageKey(pageKey) == FRONT_PAGE

        /**
         * @param pageKey - the uri to check
         * @return boolean check if the normalized page key matches the LATEST_NEWS
         */
        fun isLatestNews(pageKey: String?) = normalizePageKey(pageKey) == LATEST_NEWS

        /** The front page shows the logo in the toolbar in place of a title. */
        fun isHeaderSection(pageKey: String?) = isFrontPage(pageKey) && pageKey.isNullOrBlank()

        /** Section pages carry their section's colour on the toolbar divider. */
        fun isBrandingSection(pageKey: String?) = !pageKey.isNullOrBlank() && !isLatestNews(pageKey)
    }

}

/** Runs [callback] on the main thread with the result, once it is there. */
fun <T> Deferred<T>.getAsync(callback: (T) -> Unit) {
    // Runs in a new MainScope that no lifecycle owns, so cancelling a screen or ViewModel does not
    // stop it.
    kotlinx.coroutines.MainScope().launch {
        // Any exception from await is logged and the callback is skipped. Cancellation also throws
        // an Exception, so a cancelled Deferred is treated the same way.
        val result = try {
            await()
        } catch (e: Exception) {
            JPLog.error("getAsync", "No result: $e")
            return@launch
        }
        callback(result)
    }
}
