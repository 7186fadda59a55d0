/*
 * Hosts the app's main screen container and switches between loading, list, article, search,
 * settings, podcast and other screens through fragment transactions, while keeping the toolbar,
 * drawer, podcast player and in-app updates in step with what is shown. On a fresh start, onCreate
 * takes one of two paths. On first run it shows the loading screen and runs syncInitialData, whose
 * result handleInitialDataResult maps to a message or to showArticleList. Otherwise getInitialData
 * loads offline data, shows the list, then refreshes online through refreshData. The podcast
 * service is bound from onStart to onStop, and observePodcast forwards its LiveData to whichever
 * screen is current. checkForAppUpdate starts at most one flexible update flow per instance,
 * guarded by updateInProgress and finished through InstallStateListener.
 */
package dk.jp.android.features.articleList

import androidx.appcompat.app.AppCompatActivity
import androidx.activity.viewModels
import android.content.ComponentName
import android.content.Context
import android.content.IntentSender
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.helpers.SectionColors
import app.helpers.hiltViewModelFactory
import app.helpers.setPortrait
import app.helpers.toggleNotifications
import androidx.lifecycle.ViewModelProvider
import bookmarks.BookmarkStore
import auth.ActivityFunctions
import callbacks.RetryListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import dagger.hilt.android.AndroidEntryPoint
import databinding.ToolbarBinding
import dk.jp.android.features.articleView.ArticleViewFragment
import dk.jp.android.features.debug.DebugFragment
import dk.jp.android.features.drawerMenu.DrawerMenuFragment
import dk.jp.android.features.initialLoading.InitialLoadingFragment
import dk.jp.android.features.mediaPlayer.podcast.PodcastService
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.jp.android.features.mediaPlayer.podcast.podcastList.PodcastListFragment
import dk.jp.android.features.mediaPlayer.video.VideoFragment
import dk.jp.android.features.readingList.ReadingListFragment
import dk.jp.android.features.search.SearchFragment
import dk.jp.android.features.search.SearchViewModel
import dk.jp.android.features.servicepageView.ServicePageFragment
import dk.jp.android.features.settings.SettingsFragment
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import androidx.lifecycle.lifecycleScope
import app.api.ApiClient
import app.helpers.ConsentRegion
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import consent.ConsentConfigBuilder
import consent.showConsentMessage
import app.helpers.makeSnackbar
import app.helpers.styleSnackbar
import app.remoteconfig.OneTimeDialogService
import app.remoteconfig.StatusMessageRepository
import app.remoteconfig.UpdateInfoRepository
import com.google.firebase.remoteconfig.ktx.remoteConfig
import config.SourcePointConfig
import dk.jp.android.app.JpApplication
import dk.jp.android.features.mediaPlayer.podcast.entities.SpreakerShowEpisodes
import dk.jp.android.features.drawerMenu.DrawerMenuViewModel
import dk.jp.android.network.entities.menus.SectionsItem
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import app.helpers.applicationScope
import app.helpers.logTag
import app.repository.FeedSource
import app.repository.SyncResult
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly

/**
 * Hilt generates Hilt_ArticleListActivity from the annotation's base class, and extending it is
 * what lets this activity receive injection and Hilt view models.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class ArticleListActivity : Hilt_ArticleListActivity(), DrawerMenuFragment.DrawerMenuCallbacks,
    DrawerMenuFragment.DrawerMenuListener, RetryListener, ActivityFunctions {

    /**
     * Both view models are created on first access through the factory returned by
     * getDefaultViewModelProviderFactory below; the first access happens in onCreate.
     */
    private val articleListViewModel: ArticleListViewModel by viewModels()
    private val drawerMenuViewModel: DrawerMenuViewModel by viewModels()

    // Consent configuration for the GDPR campaign
    private val consentConfig: ConsentConfigBuilder.() -> Unit = {
        accountId = 0 // consent service account id
        propertyName = "itwatch.android"
        addCampaign(ConsentRegion.GDPR)
    }

    /**
     * Refetches content from source and, whatever the outcome, reloads the shown list's feed with
     * its second argument true. It then reports the time of the attempt: for example, an online
     * fetch that returns false shows the loading_cache text with the current short time, while an
     * OFFLINE refresh shows nothing because showSyncErrorMessage returns early.
     */
    fun refreshData(source: FeedSource = FeedSource.ONLINE_WITH_FALLBACK) {
        articleListViewModel.refetchContent(source = source).getAsync { isUpdated ->
            if (isUpdated) {
                lifecycleScope.launch {
                    // Null when the main container holds anything other than an
                    // ArticleListFragment, and loadFeed then receives null as the feed id.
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

    /**
     * Runs on the application's scope rather than the activity's, so the download keeps going if
     * the activity is destroyed; only the awaiting coroutine stops. The result is null for a
     * missing body, unparseable JSON or any request failure. A null url throws at url!! inside the
     * outer try and also ends as null.
     */
    private fun downloadShowEpisodesAsync(url: HttpUrl?): Deferred<SpreakerShowEpisodes?> =
        JpApplication.instance.applicationScope.async(Dispatchers.IO) {
            // Lenient parsing lets Gson accept JSON that strict mode would reject.
            val gson = GsonBuilder().setLenient().create()
            val crashlytics = Firebase.crashlytics
            var response: Response? = null
            try {
                val request = Request.Builder().url(url!!).build()
                response = ApiClient.httpClient.newCall(request).execute()
                // A null body returns null from the async block at once; the finally block below
                // still closes the response.
                val json = response.body?.string() ?: return@async null
                // The inner try keeps parse failures apart from network failures, but both are
                // logged with the url as a custom crash key and both yield null.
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
                // Runs on every path, including the early return and both catches, so the response
                // is never left open.
                response?.closeQuietly()
            }
        }

    /**
     * Opens the show's episode list, or reports no internet when the download gave null: on the
     * loading screen if it is present, otherwise as a snackbar. Any exception from the await or
     * from opening the screen is logged and recorded rather than rethrown.
     */
    private fun handlePodcastShowSelected(item: SectionsItem, url: HttpUrl?) {
        lifecycleScope.launch {
            try {
                val episodes = downloadShowEpisodesAsync(url).await()
                if (episodes != null) openPodcastList(item.title, episodes)
                else showLoadingScreenError(R.string.loading_no_internet)
            } catch (e: Exception) {
                JPLog.error(this@ArticleListActivity.logTag, e.toString())
                Firebase.crashlytics.recordException(e)
            }
        }
    }

    /**
     * An inner class so it can reach updateInProgress and appUpdateManager; install statuses other
     * than these two are ignored.
     */
    inner class InstallStateListener : InstallStateUpdatedListener {
        override fun onStateUpdate(state: InstallState) {
            when (state.installStatus()) {
                // When status updates are no longer needed, unregister the listener.
                InstallStatus.INSTALLED -> {
                    updateInProgress.set(false)
                    appUpdateManager.unregisterListener(this)
                }
                InstallStatus.DOWNLOADED -> onUpdateDownloaded()
            }
        }
    }

    /**
     * Waits for the offline fetch before anything else, so the list shown next has cached content.
     * Only then does it optionally show the list and, unless showCache is set, start the online
     * refresh. onCreate calls it with (true, false) on every start after the first successful one.
     */
    private fun getInitialData(showLoading: Boolean, showCache: Boolean) {
        lifecycleScope.launch {
            // Use offline data first
            articleListViewModel.fetchContentAsync(FeedSource.OFFLINE).await()
            if (showLoading) showArticleList()
            if (!showCache) refreshData(FeedSource.ONLINE_WITH_FALLBACK)
        }
    }

    /**
     * OK records the initiated flag, so the next cold start skips the loading screen, and then
     * shows the list. CACHE and NO_NET only put a message on the loading screen. GENERAL_ERROR and
     * TIMEOUT also log the failure. In every case except OK the loading screen stays, and onRetry
     * can run the sync again.
     */
    private fun handleInitialDataResult(result: SyncResult) {
        lifecycleScope.launch {
            when (result) {
                SyncResult.OK -> {
                    JpApplication.instance.preferences.edit().putBoolean("appHasBeenInitiated", true).apply()
                    launch { showArticleList() }
                }
                SyncResult.CACHE -> setLoadingScreenErrorTextFor(R.string.loading_cache)
                SyncResult.NO_NET -> setLoadingScreenErrorTextFor(R.string.loading_no_internet)
                SyncResult.GENERAL_ERROR,
                SyncResult.TIMEOUT -> {
                    onLoadingError()
                    setLoadingScreenErrorTextFor(R.string.loading_general_error)
                }
                else -> Unit
            }
        }
    }

    private val searchViewModel: SearchViewModel by viewModels()
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var appBar: AppBarLayout
    private lateinit var toolbarDivider: View
    /**
     * Read and set through getRefreshRequested; atomic, so a flag raised off the main thread is
     * seen when it is read later.
     */
    private val refreshRequested = AtomicBoolean(false)
    /** The article the toolbar's reading-list toggle saves. */
    private var readingListArticleId: String? = null
    private var podcastService: PodcastService? = null

    /** The activity's toolbar views; null before onCreate has set the layout. */
    var toolbarBinding: ToolbarBinding? = null
        private set
    /**
     * Filled in onCreate and empty before it; a weak reference does not keep the view model
     * reachable on its own.
     */
    var searchViewModelRef: WeakReference<SearchViewModel> = WeakReference(null)
        private set
    /** The soft input mode the window had before a screen changed it, restored when it closes. */
    var softInputMode: Int? = null
        private set
    /** True while the activity is resumed. */
    val resumedFlag = AtomicBoolean(false)
    /**
     * Set with compareAndSet in checkForAppUpdate so only one flexible flow starts; cleared when
     * the update reaches INSTALLED or when starting the flow throws.
     */
    val updateInProgress = AtomicBoolean(false)
    /**
     * Lazy, so the manager is first created in checkForAppUpdate at the end of onCreate.
     */
    val appUpdateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(this) }
    private val installStateListener = InstallStateListener()
    /**
     * The layout's own lift-on-scroll value, captured in onCreate before any screen changes
     * appBarLiftOnScroll, so it can be restored later.
     */
    var initialLiftOnScroll = false
        private set
    /**
     * Reads and writes the app bar directly, so using it before onCreate throws because appBar is
     * lateinit.
     */
    var appBarLiftOnScroll: Boolean
        get() = appBar.isLiftOnScroll
        set(value) { appBar.isLiftOnScroll = value }

    /** The screen shown in the main container. */
    val mainFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.main_container)

    /**
     * When the binder is not a PodcastService.LocalBinder, podcastService stays null and nothing
     * is observed.
     */
    private val podcastConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            podcastService = (binder as? PodcastService.LocalBinder)?.getService()?.also { observePodcast(it) }
        }

        // Android calls this only when the connection is lost, for example when the service's
        // process dies, and not on unbindService; onStop therefore does the same cleanup itself.
        override fun onServiceDisconnected(name: ComponentName?) {
            podcastService?.removeObservers(this@ArticleListActivity)
            podcastService = null
        }
    }

    private val viewModelFactory by lazy { hiltViewModelFactory() }

    /**
     * viewModels() asks this method for its factory, so every view model declared by viewModels()
     * in this class goes through the Hilt factory.
     */
    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory = viewModelFactory

    /**
     * The content view must be set before the findViewById calls. Lift-on-scroll and soft input
     * mode are captured here, before any screen can change them, so they hold the window's
     * original values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPortrait()
        setContentView(R.layout.activity_article_list)
        drawerLayout = findViewById(R.id.drawer_layout)
        appBar = findViewById(R.id.app_bar)
        toolbarDivider = findViewById(R.id.toolbar_divider)
        initialLiftOnScroll = appBar.isLiftOnScroll
        softInputMode = window.attributes.softInputMode
        // The navigation icon opens the drawer. The menu listener returns true only for the two
        // items it handles, so any other item is left unconsumed.
        toolbarBinding = ToolbarBinding.bind(findViewById(R.id.toolbar)).apply {
            root.setNavigationOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
            root.inflateMenu(R.menu.article_list_toolbar)
            root.setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.action_reading_list) toggleBookmark(readingListArticleId)
                if (item.itemId == R.id.action_share) (mainFragment as? ArticleViewFragment)?.shareArticle()
                item.itemId == R.id.action_reading_list || item.itemId == R.id.action_share
            }
        }
        searchViewModelRef = WeakReference(searchViewModel)
        articleListViewModel.attachActivity(WeakReference(this))
        // Both toolbar actions start hidden until an article screen calls updateReadingListMenu
        // with an id.
        updateReadingListMenu(false)
        // Hides the actions whenever back-stack changes leave something other than an article on
        // screen.
        supportFragmentManager.addOnBackStackChangedListener { if (mainFragment !is ArticleViewFragment) updateReadingListMenu(false) }
        // Both observers are tied to this activity's lifecycle, so they stop when it is destroyed.
        StatusMessageRepository.statusMessage.observe(this, ::showStatusMessage)
        UpdateInfoRepository.updateInfo.observe(this) {
            if (it.isNotBlank()) AlertDialog.Builder(this).setMessage(it).setPositiveButton(R.string.okay_button, null).show()
        }

        // Null only on a fresh start. After recreation the fragment manager restores the shown
        // screens, so no data load is started again.
        if (savedInstanceState == null) {
            // Brings the news-alert subscription in line with the stored setting.
            toggleNotifications()
            // The flag is written only by handleInitialDataResult on SyncResult.OK, so until a
            // first sync succeeds, every fresh start goes through the loading screen.
            if (JpApplication.instance.preferences.getBoolean("appHasBeenInitiated", false)) {
                getInitialData(showLoading = true, showCache = false)
            } else {
                startInitialLoading()
            }
        }
        checkForAppUpdate()
    }

    override fun onStart() {
        super.onStart()
        // Connects to the podcast player only while it runs; playEpisode starts it.
        bindService(PodcastService.newIntent(this), podcastConnection, 0)
    }

    override fun onResume() {
        super.onResume()
        // Set before the one-time dialogs run, so code holding this activity can see it is in the
        // foreground.
        resumedFlag.set(true)
        OneTimeDialogService(Firebase.remoteConfig).showOneTimeDialogs(WeakReference(this))
        // The consent platform asks for consent until the user has answered.
        if (SourcePointConfig.sourcePointEnabled && !JpApplication.hasConsent) showConsentDialog()
    }

    override fun onPause() {
        // Cleared before super.onPause so the flag is already false while the pause is handled.
        resumedFlag.set(false)
        super.onPause()
    }

    override fun onStop() {
        unbindService(podcastConnection)
        // Needed because unbinding does not call onServiceDisconnected, which would otherwise
        // remove these observers.
        podcastService?.removeObservers(this)
        podcastService = null
        super.onStop()
    }

    override fun onDestroy() {
        // Matches the registration in checkForAppUpdate, so a destroyed activity does not keep
        // receiving install states.
        appUpdateManager.unregisterListener(installStateListener)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes an open drawer first and only navigates when the drawer is closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) closeDrawer() else super.onBackPressed()
    }

    fun getArticleListViewModelRef(): WeakReference<ArticleListViewModel> = WeakReference(articleListViewModel)

    /** Set when the app comes back with fresh data pending; the list refreshes on its next resume. */
    fun getRefreshRequested(): AtomicBoolean = refreshRequested

    // Screens

    private fun showFragment(fragment: Fragment, tag: String, addToBackStack: Boolean = true) {
        // The tag names both the fragment and its back-stack entry. Screens added without the back
        // stack, such as the loading screen and the list, are not restored by back.
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_container, fragment, tag)
            .apply { if (addToBackStack) addToBackStack(tag) }
            .commit()
    }

    /**
     * Kept off the back stack, so back cannot return to the loading screen once the list replaces
     * it.
     */
    private fun startInitialLoading() {
        showFragment(InitialLoadingFragment(), LOADING_TAG, false)
        syncInitialData()
    }

    /** The first sync, in getInitialData's order: what Room holds (OFFLINE), then the server with fallback. */
    private fun syncInitialData() {
        lifecycleScope.launch {
            articleListViewModel.fetchContentAsync(FeedSource.OFFLINE).await()
            handleInitialDataResult(articleListViewModel.fetchContentAsync(FeedSource.ONLINE_WITH_FALLBACK).await())
        }
    }

    /**
     * Null once the loading screen has been replaced, so the setters that use it then do nothing.
     */
    private fun loadingFragment() = supportFragmentManager.findFragmentByTag(LOADING_TAG) as? InitialLoadingFragment

    /** Replaces the loading screen (or whatever is shown) with the article list. */
    fun showArticleList() {
        // Only acts when no list is shown. It clears the whole back stack so back from the list
        // leaves the activity instead of returning to earlier screens.
        if (supportFragmentManager.findFragmentByTag(LIST_TAG) == null) {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            showFragment(ArticleListFragment(), LIST_TAG, false)
        }
    }

    /**
     * Unlike showLoadingScreenError, this does nothing when the loading screen is gone.
     */
    fun setLoadingScreenErrorTextFor(@StringRes messageId: Int) {
        loadingFragment()?.showMessage(messageId)
    }

    /** Shows the error on the loading screen, or as a message when that screen is gone. */
    fun showLoadingScreenError(@StringRes messageId: Int) {
        // For example, with the list already shown, R.string.loading_no_internet appears as a
        // snackbar instead.
        loadingFragment()?.showMessage(messageId) ?: showMessage(getString(messageId))
    }

    fun onLoadingError() {
        JPLog.error(logTag, "Initial loading failed")
        Firebase.crashlytics.log("Initial loading failed")
    }

    /**
     * Clears the loading screen's message before repeating the same offline-then-online sync.
     */
    override fun onRetry() {
        loadingFragment()?.showMessage(null)
        syncInitialData()
    }

    fun showSyncErrorMessage(source: FeedSource, @StringRes messageId: Int) {
        // Offline refreshes are silent.
        if (source == FeedSource.OFFLINE) return
        // A short, locale-formatted time of now, for example 14:05, passed as the format argument
        // of messageId.
        val time = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(java.util.Date())
        showMessage(getString(messageId, time))
    }

    fun showMessage(message: String) {
        Snackbar.make(findViewById(R.id.main_container), message, Snackbar.LENGTH_LONG).show()
    }

    fun openArticle(articleId: String?) {
        // A null or blank id opens nothing.
        if (articleId.isNullOrBlank()) return
        showFragment(ArticleViewFragment.newInstance(articleId, null), ARTICLE_TAG)
    }

    /** Marks [sectionName] as the section the shown screen belongs to: its name goes in the toolbar. */
    fun openSection(sectionName: String?) {
        if (sectionName.isNullOrBlank()) return
        // Only the toolbar title changes here; the logo is hidden.
        updateSectionTitle(sectionName, false)
    }

    fun openPodcastList(title: String?, episodes: SpreakerShowEpisodes) {
        showFragment(PodcastListFragment.newInstance(title, episodes), PODCAST_TAG)
    }

    fun openVideoFragment(videoUrl: String) {
        // Shown as a dialog on top of the container, so the current screen stays underneath.
        VideoFragment.newInstance(videoUrl).show(supportFragmentManager, VIDEO_TAG)
    }

    fun loadPodcast(title: String?, showLogo: Boolean) {
        updateTitleAndLogo(title, showLogo)
    }

    fun closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    // Drawer menu callbacks

    override fun onItemClicked(item: SectionsItem) {
        // At once, so the list's view is back (with its saved section) before the new section is selected.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // Reuses the list already shown, or creates one. The new fragment's transaction is
        // committed, not run at once, so onItemClicked reaches it before the transaction has
        // executed.
        val listFragment = supportFragmentManager.findFragmentByTag(LIST_TAG) as? ArticleListFragment
            ?: ArticleListFragment().also { showFragment(it, LIST_TAG, false) }
        listFragment.onItemClicked(item)
    }

    override fun onTopAction() {
        showFragment(SearchFragment(), SEARCH_TAG)
    }

    override fun onBottomAction() {
        showFragment(SettingsFragment(), SETTINGS_TAG)
    }

    override fun onPageOpened(page: String?) {
        showFragment(ReadingListFragment.newInstance(page), READING_LIST_TAG)
    }

    override fun onDebugItemClicked(title: String?) {
        // The debug screen is always created with null, while the clicked title goes only to the
        // toolbar.
        showFragment(DebugFragment.newInstance(null), DEBUG_TAG)
        updateTitleAndLogo(title)
    }

    /** Lets the user pick one of the podcast shows under [menuItem]. */
    override fun onPodcastMenuItemClicked(menuItem: SectionsItem) {
        // Only children of type podcast_show are offered, and the dialog indexes map back into
        // this same filtered list. With no such children, the dialog shows just the title.
        val shows = menuItem.children.orEmpty().filter { it.type == "podcast_show" }
        AlertDialog.Builder(this)
            .setTitle(menuItem.title)
            .setItems(shows.map { it.title.orEmpty() }.toTypedArray()) { _, which -> onPodcastShowClicked(shows[which]) }
            .show()
    }

    override fun onPodcastShowClicked(showItem: SectionsItem) {
        // An unparseable url becomes null, so the download returns null and the no-internet error
        // is shown.
        handlePodcastShowSelected(showItem, showItem.url?.toHttpUrlOrNull())
    }

    override fun onServicePageClicked(item: SectionsItem) {
        showFragment(ServicePageFragment.newInstance(item.title, item.url), SERVICE_PAGE_TAG)
        updateTitleAndLogo(item.title)
    }

    /** The login menu item: signs a signed-in user out, otherwise starts signing in from here. */
    fun checkAuthentication() {
        // A missing access value counts as logged out, so signing in starts.
        if (articleListViewModel.getUserAccessData().value?.isLoggedIn == true) articleListViewModel.signOut()
        else articleListViewModel.signIn(WeakReference(this))
    }

    /** Shows the consent platform's message; the user's answer is kept as the app's consent. */
    fun showConsentDialog() = showConsentMessage(ConsentConfigBuilder().apply(consentConfig))

    /** Shows the status message from remote config until the user dismisses it; blank shows nothing. */
    private fun showStatusMessage(message: String) {
        if (message.isBlank()) return
        // An indefinite snackbar whose OK action does nothing except dismiss it, which is the only
        // way it goes away.
        findViewById<View>(R.id.main_container).makeSnackbar(message, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.okay_button) {}.styleSnackbar().show()
    }

    // Toolbar

    fun updateTitleAndLogo(title: String?, showLogo: Boolean = false, menuItemType: String? = null) {
        // Before onCreate has bound the toolbar, nothing changes.
        val binding = toolbarBinding ?: return
        // An explicit title wins. A null title becomes the latest-news name only for the
        // blank_latest_news type; otherwise the text is cleared. The search view is hidden on
        // every call.
        val shownTitle = title ?: if (menuItemType == "blank_latest_news") getString(R.string.latest_news_display_name) else null
        binding.searchView.visibility = View.GONE
        binding.logo.visibility = if (showLogo) View.VISIBLE else View.GONE
        binding.title.visibility = if (showLogo) View.GONE else View.VISIBLE
        binding.title.text = shownTitle
        // The size is reset to the normal dimension on every call, which undoes a large title set
        // earlier.
        binding.title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.toolbar_title))
    }

    fun updateSectionTitle(sectionName: String?, showLogo: Boolean) = updateTitleAndLogo(sectionName, showLogo)

    /** A null title shows the logo; [isLarge] picks the larger title size. */
    fun setToolbarTitle(toolbarTitle: String?, isLarge: Boolean) {
        // The order matters: updateTitleAndLogo first resets the size, and only then is the large
        // size applied.
        updateTitleAndLogo(toolbarTitle, toolbarTitle == null)
        if (isLarge) toolbarBinding?.title?.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.toolbar_title_large))
    }

    fun resetToolbar(title: String?) {
        // Hides the article actions and the divider before setting the plain title.
        updateReadingListMenu(false)
        setDividerVisibility()
        updateTitleAndLogo(title)
    }

    fun setToolbarColor(color: Int) {
        toolbarBinding?.root?.setBackgroundColor(color)
    }

    fun setStatusBarColor(color: Int) {
        window.statusBarColor = color
    }

    /** Colours the toolbar and status bar with [color], and the divider too when [colorDivider]. */
    fun applyBrandTheme(color: Int, colorDivider: Boolean) {
        setToolbarColor(color)
        setStatusBarColor(color)
        // The divider keeps its colour unless colorDivider is true.
        if (colorDivider) SectionColors.applyDividerColor(resources, toolbarDivider, color)
    }

    fun setDividerVisibility(visible: Boolean = false) {
        toolbarDivider.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Shows the reading-list toggle for [articleId], marked when the article is saved. */
    fun updateReadingListMenu(visible: Boolean = true, articleId: String? = null) {
        // Share follows the same rule as the reading-list toggle: shown only when visible is true
        // and an article id is given.
        toolbarBinding?.root?.menu?.findItem(R.id.action_share)?.isVisible = visible && articleId != null
        // Returns before storing the id when the menu is not available, so readingListArticleId
        // keeps its previous value.
        val item = toolbarBinding?.root?.menu?.findItem(R.id.action_reading_list) ?: return
        item.isVisible = visible && articleId != null
        // Stored so a later tap on the toolbar toggle acts on this article.
        readingListArticleId = articleId
        item.isChecked = BookmarkStore.isBookmarked(articleId)
        item.setIcon(if (item.isChecked) R.drawable.ic_bookmark_filled else R.drawable.ic_bookmark_outline)
    }

    private fun toggleBookmark(articleId: String?) {
        articleId ?: return
        // toggle returns the new state, and true means the article is now saved. Only then is it
        // loaded through the view model, before the icon and message are refreshed.
        val saved = BookmarkStore.toggle(articleId)
        if (saved) articleListViewModel.loadArticle(articleId)
        updateReadingListMenu(true, articleId)
        showMessage(getString(if (saved) R.string.reading_list_added else R.string.reading_list_removed))
    }

    fun hideKeyboard(view: View) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    // Podcast player

    fun getPodcastMetadata(): MediaMetadataCompat? = podcastService?.metadataLiveData?.value

    /**
     * Null while the podcast service is not bound.
     */
    fun getPlaybackState(): PlaybackStateCompat? = podcastService?.playbackStateLiveData?.value

    fun playEpisode(episode: PodcastEpisode) {
        // The service is started first, then bound. The binding flags are 0, so binding alone
        // would not create it, and starting it keeps it running after this activity unbinds.
        startService(PodcastService.newIntent(this, episode))
        bindService(PodcastService.newIntent(this), podcastConnection, 0)
    }

    /**
     * The only position ticker; each playback-state change cancels it before a new one may start.
     */
    private var podcastTicker: Job? = null

    /**
     * Keeps the open article's podcast rows in step with the player: state, length, and position while it plays;
     * an open show list selects the playing episode.
     */
    private fun observePodcast(service: PodcastService) {
        // A lambda rather than a value, so every update goes to whatever screen is shown at that
        // moment.
        val articleView = { mainFragment as? ArticleViewFragment }
        service.metadataLiveData.observe(this) { articleView()?.setAdapterDuration(it.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)) }
        service.playbackStateLiveData.observe(this) { state ->
            articleView()?.refreshAdapterPodcasts()
            // The media id must parse as a Long to select an episode; any other id is skipped.
            getPodcastMetadata()?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)?.toLongOrNull()
                ?.let { (mainFragment as? PodcastListFragment)?.selectEpisode(it) }
            podcastTicker?.cancel()
            // Only while playing, it pushes the player position every 1000 ms until the next state
            // change cancels it or the activity's lifecycle scope ends.
            if (state.state == PlaybackStateCompat.STATE_PLAYING) podcastTicker = lifecycleScope.launch {
                while (true) { articleView()?.setAdapterPosition(service.playerPosition.toInt()); delay(1000) }
            }
        }
        // Only a true value clears the selection in the open article.
        service.stoppedLiveData.observe(this) { if (it) articleView()?.clearAdapterSelection() }
    }

    /** Pauses the playing episode, or resumes the paused one. */
    fun resumePodcastAction() {
        val service = podcastService ?: return
        // Any state other than playing, including null before a state exists, resumes playback.
        if (getPlaybackState()?.state == PlaybackStateCompat.STATE_PLAYING) service.pause() else service.play()
    }

    // App update

    private fun checkForAppUpdate() {
        // The update check is asynchronous; failures are not handled here, so only a successful
        // result leads to either branch.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                // An update downloaded earlier is offered for restart at once, without starting a
                // new flow.
                onUpdateDownloaded()
            } else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) && updateInProgress.compareAndSet(false, true)
            ) {
                // Registered before the flow starts so no install state is missed. onDestroy and
                // the INSTALLED state both unregister it.
                appUpdateManager.registerListener(installStateListener)
                try {
                    appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, this, UPDATE_REQUEST_CODE)
                } catch (e: IntentSender.SendIntentException) {
                    updateInProgress.set(false)
                    JPLog.logException(Firebase.crashlytics, logTag, e)
                }
            }
        }
    }

    /** Offers to restart into the downloaded update. */
    fun onUpdateDownloaded() {
        // Indefinite, so the restart offer stays until the user acts; completeUpdate asks Play to
        // install the update and restart the app.
        Snackbar.make(findViewById(R.id.main_container), R.string.update_downloaded, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.update_restart) { appUpdateManager.completeUpdate() }
            .show()
    }

    companion object {
        /**
         * Passed to startUpdateFlowForResult to identify the update flow's result.
         */
        private const val UPDATE_REQUEST_CODE = 4711
        /**
         * These tags name both the fragments and their back-stack entries. findFragmentByTag uses
         * LOADING_TAG and LIST_TAG to find the loading screen and the list.
         */
        private const val LOADING_TAG = "INITIAL_LOADING"
        private const val LIST_TAG = "ARTICLE_LIST"
        private const val ARTICLE_TAG = "ARTICLE_VIEW"
        private const val PODCAST_TAG = "PODCAST_LIST"
        private const val VIDEO_TAG = "VIDEO"
        private const val SEARCH_TAG = "SEARCH"
        private const val SETTINGS_TAG = "SETTINGS"
        private const val READING_LIST_TAG = "READING_LIST"
        private const val DEBUG_TAG = "DEBUG"
        private const val SERVICE_PAGE_TAG = "SERVICE_PAGE"
    }
}
