/*
 * Declares the data-access contract: coroutine-based fetches returning Deferred values for article
 * lists, service pages, templates, frontpages, single articles and job ads. It also covers a
 * reading list backed by an article map, a syncing LiveData, a menu listener, and activity and
 * background lifecycle hooks.
 */
package app.repository

import android.app.Activity
import androidx.lifecycle.LiveData
import app.model.Article
import app.model.ContentItem
import app.model.Frontpage
import app.model.PageTemplate
import app.model.ServicePage
import drawermenu.MenuChangedListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import java.lang.ref.WeakReference

interface Repository {
    fun isConnected(): Boolean

    fun getSyncing(): LiveData<Boolean>

    fun fetchArticleList(
        coroutineScope: CoroutineScope,
        method: FeedSource,
        frontpageId: String?
    ): Deferred<SyncResult>

    fun fetchServicePage(
        coroutineScope: CoroutineScope,
        id: String
    ): Deferred<ServicePage?>

    fun fetchTemplate(coroutineScope: CoroutineScope, id: String?): Deferred<PageTemplate?>

    fun fetchFrontpage(coroutineScope: CoroutineScope, id: String): Deferred<Frontpage?>

    fun addToReadingList(coroutineScope: CoroutineScope, articleId: String): Deferred<Boolean>

    /**
     * Typed as a read-only Map, so callers get no mutating methods through this interface.
     */
    fun getArticleCache(): Map<String, Article>
    fun syncReadingList(coroutineScope: CoroutineScope, method: FeedSource): Deferred<Boolean>

    fun getArticleWithId(
        scope: CoroutineScope,
        id: String,
        method: FeedSource
    ): Deferred<Article?>

    /**
     * Takes a WeakReference, so an implementation need not hold the listener strongly.
     */
    fun setMenuChangedListener(menuChangedListenerReference: WeakReference<MenuChangedListener>)

    fun onActivityResumed(activityReference: WeakReference<Activity>)

    fun onActivityStopped(activityReference: WeakReference<Activity>)

    fun onEnteredBackground()

    fun fetchJobAds(coroutineScope: CoroutineScope): Deferred<Set<ContentItem>>

    /** Whether this source may be used. */
    fun isAvailable(): Boolean = true
}
