package dk.jp.android.features.articleList

import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import api.ApiClient
import app.helpers.ConsentRegion
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import consent.ConsentConfigBuilder
import dk.jp.android.app.JpApplication
import dk.jp.android.features.mediaPlayer.podcast.entities.SpreakerShowEpisodes
import dk.jp.android.network.entities.menus.SectionsItem
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import extensions.applicationScope
import extensions.logTag
import app.repository.FeedSource
import app.repository.SyncResult
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly

class ArticleListActivity : ComponentActivity() {

    private val articleListViewModel: ArticleListViewModel by viewModels()
    private val menuListViewModel: MenuListViewModel by viewModels()

    // Consent configuration for the GDPR campaign
    private val consentConfig: ConsentConfigBuilder.() -> Unit = {
        accountId = 0 // consent service account id
        propertyName = "itwatch.android"
        addCampaign(ConsentRegion.GDPR)
    }

    fun refreshData(source: FeedSource) {
        articleListViewModel.refetchContent(source = source).getAsync { isUpdated ->
            if (isUpdated) {
                lifecycleScope.launch {
                    // feedId is null when the main fragment is not an ArticleListFragment.
                    val feedId = (mainFragment as? ArticleListFragment)?.getFeedId()
                    articleListViewModel.loadFeed(feedId, true)
                    showSyncErrorMessage(source, R.string.latest_update_time)
                }
            } else {
                lifecycleScope.launch {
                    val feedId = (mainFragment as? ArticleListFragment)?.getFeedId()
                    articleListViewModel.loadFeed(feedId, true)
                    showSyncErrorMessage(source, R.string.loading_cache)
                }
            }
        }
    }

    private fun downloadShowEpisodesAsync(url: HttpUrl?): Deferred<SpreakerShowEpisodes?> =
        JpApplication.instance.applicationScope.async(Dispatchers.IO) {
            val gson = GsonBuilder().g().create()
            val crashlytics = Firebase.crashlytics
            var response: Response? = null
            try {
                // url!! throws when url is null; the outer catch logs that and returns null, as it
                // does for any network failure.
                val request = Request.Builder().url(url!!).build()
                response = ApiClient.httpClient.newCall(request).execute()
                val json = response.body?.string() ?: return@async null
                try {
                    gson.fromJson<SpreakerShowEpisodes>(json, object : TypeToken<SpreakerShowEpisodes>() {}.type)
                } catch (e: Exception) {
                    url?.let { crashlytics.setCustomKey("url", it.toString()) }
                    JPLog.logException(crashlytics, "downloadClassAsync()", e, "")
                    null
                }
            } catch (e: Exception) {
                crashlytics.setCustomKey("url", url.toString())
                JPLog.logException(crashlytics, "downloadClassAsync", e, "")
                null
            } finally {
                // Runs on every path, including the early return when the response has no body.
                response?.closeQuietly()
            }
        }

    private fun handlePodcastShowSelected(item: SectionsItem, url: HttpUrl?) {
        lifecycleScope.launch {
            try {
                // The download runs on Dispatchers.IO, so awaiting here suspends without blocking
                // the main thread.
                val episodes = downloadShowEpisodesAsync(url).await()
                // A null result means the download or parsing failed, and the user sees the
                // no-internet error.
                if (episodes != null) openPodcastList(item.title, episodes)
                else showLoadingScreenError(R.string.loading_no_internet)
            } catch (e: Exception) {
                JPLog.error(this@ArticleListActivity.logTag, e.toString())
                Firebase.crashlytics.recordException(e)
            }
        }
    }

    inner class InstallStateListener : InstallStateUpdatedListener {
        override fun onStateUpdate(state: InstallState) {
            when (state.installStatus()) {
                // When status updates are no longer needed, unregister the listener.
                InstallStatus.INSTALLED -> {
                    updateInProgress.set(false)
                    // Unregistered only after INSTALLED; DOWNLOADED keeps the listener attached.
                    appUpdateManager.unregisterListener(this)
                }
                InstallStatus.DOWNLOADED -> onUpdateDownloaded()
            }
        }
    }

    private fun getInitialData(showLoading: Boolean, showCache: Boolean) {
        lifecycleScope.launch {
            // Use offline data first
            articleListViewModel.fetchContentAsync(FeedSource.OFFLINE).await()
            if (showLoading) showArticleList()
            if (!showCache) refreshData(FeedSource.ONLINE_WITH_FALLBACK)
        }
    }

    private fun handleInitialDataResult(result: SyncResult) {
        lifecycleScope.launch {
            when (result) {
                SyncResult.OK -> {
                    // The flag is set only after a successful sync.
                    JpApplication.instance.preferences.edit().putBoolean("appHasBeenInitiated", true).apply()
                    launch { showArticleList() }
                }
                SyncResult.CACHE -> setLoadingScreenErrorTextFor(R.string.loading_cache)
                SyncResult.NO_NET -> setLoadingScreenErrorTextFor(R.string.loading_no_internet)
                // GENERAL_ERROR and TIMEOUT are handled the same way.
                SyncResult.GENERAL_ERROR,
                SyncResult.TIMEOUT -> {
                    onLoadingError()
                    setLoadingScreenErrorTextFor(R.string.loading_general_error)
                }
                else -> Unit
            }
        }
    }

}
