/*
 * Shows one section's articles in a RecyclerView with sticky headers and pull-to-refresh, using
 * the view model reached through articleListActivity(). onCreateView builds the list, restores the
 * scroll position and section fields saved by onDestroyView, then observes the view model. Content
 * results fill the shared adapter and fade the list in, and connection state drives the refresh
 * spinner. Drawer clicks on another section clear the list, store the new section and request its
 * content. Other drawer callbacks go straight to the activity.
 */
package dk.jp.android.features.articleList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.features.drawerMenu.DrawerMenuFragment
import dk.jp.android.features.shared.BaseFragment
import dk.jp.android.network.entities.menus.SectionsItem
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import databinding.ArticleListBinding
import app.tags.ArticleAdapter
import app.tags.ArticleListAdapter
import articlelist.ArticleList
import app.bff.Resource
import stickyheader.StickyHeaderItemDecoration
import app.repository.FeedSource
import app.helpers.EpisodeTracker
import app.helpers.fadeIn
import app.helpers.fadeOut
import app.helpers.logTag
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint(BaseFragment::class)
class ArticleListFragment : Hilt_ArticleListFragment(),
  DrawerMenuFragment.DrawerMenuCallbacks {
  @Inject
  lateinit var jpTracking: EpisodeTracker

  private var sectionTitle: String? = null
  private lateinit var stickyHeaderItemDecoration: StickyHeaderItemDecoration
  private val adapter: ArticleAdapter = ArticleListAdapter()

  var currentSectionUrl: String? = null
    private set

  /** The section url the list shows; null is the front page. */
  fun getFeedId() = currentSectionUrl
  private var currentSectionMenuItemType: String? = null
  /**
   * Set in onCreate, and by onItemClicked when no activity is available; onResume consumes it with
   * compareAndSet, so each setting causes exactly one refreshed load.
   */
  private val needsRefresh = AtomicBoolean(false)
  /**
   * Bundle.EMPTY means no view has been destroyed yet, so onCreateView skips restoring until
   * onDestroyView stores a real Bundle here.
   */
  private var savedState: Bundle = Bundle.EMPTY
  private var binding: ArticleListBinding? = null
  /**
   * A completed attach keeps later attachObservers calls, such as the one in onResume, from
   * observing the same LiveData twice; onCreateView clears it for each new view lifecycle.
   */
  private val observersAttached = AtomicBoolean(false)
  private val observersAttaching = AtomicBoolean(false)
  /**
   * Reset on each attach, so the first result after attaching only sets it and is not tracked; for
   * example, results two and three return true from getAndSet and call trackSectionView.
   */
  private val sectionSeen = AtomicBoolean(false)

  private fun attachObservers() {
    if (observersAttached.get()) return   // already fully attached
    if (observersAttaching.get()) return  // another attach in progress

    observersAttaching.set(true)
    sectionSeen.set(false)

    articleListActivity()?.getArticleListViewModelRef()?.get()?.let { viewModel ->
      viewModel.getContentLiveData()
        .observe(viewLifecycleOwner, ::onArticleListResult)
      viewModel.connectionState
        .observe(viewLifecycleOwner, ::onSyncingChanged)
      observersAttached.set(true)
      observersAttaching.set(false)
    } ?: observersAttaching.set(false) // no view model yet: a later call tries again
  }

  private fun setupSyncObserver() {
    if (this::stickyHeaderItemDecoration.isInitialized) {
      stickyHeaderItemDecoration.refreshHeader()
    }
    val isAttachedLiveData = adapter.syncLiveData()
    isAttachedLiveData
      .observe(viewLifecycleOwner, ::onAttachedChanged)
    // postValue delivers false later on the main thread, so the divider starts hidden until the
    // adapter reports otherwise.
    isAttachedLiveData.postValue(false)
  }

  // Asks the view model to load the current section's content.
  fun getSectionContentFromViewModel(refresh: Boolean = false) {
    // loadContent runs on a background dispatcher, so the caller's thread is not blocked.
    lifecycleScope.launch(Dispatchers.Default) {
      articleListActivity()?.getArticleListViewModelRef()?.get()?.loadContent(
        currentSectionUrl,
        refresh
      )
    }
  }

  /**
   * The view model's pageTitle wins; the menu title stored by selectSection is used only when the
   * view model or its title is null.
   */
  private fun resolvedTitle(): String? =
    articleListActivity()?.getArticleListViewModelRef()?.get()?.pageTitle ?: sectionTitle

  private fun showsHeader(): Boolean = ArticleListViewModel.isHeaderSection(currentSectionUrl)

  private fun showsBranding(): Boolean = ArticleListViewModel.isBrandingSection(currentSectionUrl)

  private fun selectSection(item: SectionsItem) {
    // The list is cleared and scrolled to the top only when the url changes, but the type and
    // title below are always overwritten.
    if (currentSectionUrl != item.url) {
      binding?.recyclerView?.apply {
        stopScroll()
        (this.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
        (adapter as? ArticleAdapter)?.setItems(emptyList())
        stickyHeaderItemDecoration.refreshHeader()
        // Setting value directly requires the main thread, which holds because onItemClicked calls
        // this inside lifecycleScope.launch.
        this@ArticleListFragment.adapter.syncLiveData().value = false
      }
    }
    currentSectionUrl = item.url
    currentSectionMenuItemType = item.type
    sectionTitle = item.title
  }

  private fun trackSectionView() {
    if (this::jpTracking.isInitialized) {
      articleListActivity()?.getArticleListViewModelRef()?.get()?.let { vm ->
        val sectionId = vm.getContentLiveData()
          .value
          ?.data
          ?.section?.sectionId
        jpTracking.trackSectionView(logTag() ?: "ArticleListFragment", sectionId)
      }
    }
  }

  private fun onArticleListResult(
    result: Resource<ArticleList>?
  ) {
    val articleListPackage = result?.data
    // On an error or a null payload the current items stay on screen, and the sticky flag and
    // tracking are left untouched.
    if (result?.error != null || articleListPackage == null) {
      JPLog.error(this.logTag(), "Error fetching articleListPackage or missing data. ${result?.error}")
      return
    }
    if (this.sectionSeen.getAndSet(true)) {
      this.trackSectionView()
    }

    articleListActivity()?.let { listActivity ->
      listActivity.updateTitleAndLogo(this.resolvedTitle(), showsHeader(),
        currentSectionMenuItemType)

      listActivity.getArticleListViewModelRef().get()?.let { vm ->
        listActivity.applyBrandTheme(vm.articleListColor, currentSectionUrl != "latestnews")
      }
    }

    this.adapter.setItems(articleListPackage.articles)
    this.adapter.setPageKeys(articleListPackage.pageKeys)
    // A full rebind is needed because setItems and setPageKeys replace the adapter's whole
    // content.
    this.adapter.notifyDataSetChanged()
    (this.binding?.recyclerView?.adapter as? ArticleListAdapter)?.sectionLoaded()?.set(true)

    // onCreateView starts swipeRefresh at alpha 0, so the list stays invisible until the first
    // successful result fades it in.
    this.lifecycleScope.launch {
      this@ArticleListFragment.binding?.swipeRefresh?.fadeIn()
    }
  }

  private fun onSyncingChanged(isSyncing: Boolean) {
    this.lifecycleScope.launch {
      binding?.let { viewBinding ->
        if (isSyncing) {
          viewBinding.swipeRefresh.isRefreshing = true
        } else {
          viewBinding.swipeRefresh.isRefreshing = false
          // Pull-to-refresh is turned back on only when syncing ends, never while the spinner is
          // showing.
          viewBinding.swipeRefresh.isEnabled = true
        }
      }
    }
  }

  private fun onAttachedChanged(isAttached: Boolean) {
    articleListActivity()?.setDividerVisibility(
      isAttached && showsBranding()
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // onCreate runs once per fragment instance, so recreating only the view does not force another
    // refreshed load.
    needsRefresh.set(true)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    binding = ArticleListBinding.inflate(inflater, container, false).apply {
      swipeRefresh.alpha = 0f
      swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
      recyclerView.layoutManager =
        LinearLayoutManager(context)
      recyclerView.adapter = adapter
      stickyHeaderItemDecoration =
        StickyHeaderItemDecoration(
          WeakReference(recyclerView), adapter
        )
      recyclerView.addItemDecoration(stickyHeaderItemDecoration)
      swipeRefresh.setOnRefreshListener { articleListActivity()?.refreshData() }

      // Restores the scroll state and the section fields before the title update and before
      // attachObservers, so the first result renders the restored section.
      if (savedState != Bundle.EMPTY) {
        recyclerView.layoutManager?.onRestoreInstanceState(savedState.getParcelable("LAYOUTMANAGER_STATE_KEY"))
        currentSectionUrl = savedState.getString("CURRENT_SECTION_URL_KEY")
        currentSectionMenuItemType = savedState.getString("CURRENT_SECTION_MENU_ITEM_TYPE_KEY")
        sectionTitle = savedState.getString("SECTION_TITLE_KEY")
      }
      lifecycleScope.launch {
        articleListActivity()
          ?.updateTitleAndLogo(sectionTitle, showsHeader(), currentSectionMenuItemType)
      }
      setupSyncObserver()
      // A new view has a new viewLifecycleOwner, and onDestroyView removed the old observers, so
      // the flag is cleared to let attachObservers observe again.
      observersAttached.set(false)
      attachObservers()
    }
    // binding was assigned just above, so the assertion cannot fail here.
    return binding!!.root
  }

  override fun onDestroyView() {
    // Remove observer tied to viewLifecycleOwner
    articleListActivity()?.getArticleListViewModelRef()?.get()?.let { viewModel ->
      viewModel.getContentLiveData().removeObservers(viewLifecycleOwner)
      viewModel.connectionState.removeObservers(viewLifecycleOwner)
    }
    adapter.syncLiveData().removeObservers(viewLifecycleOwner)

    // Captured before the binding is dropped below, because the layout manager state is read from
    // the live RecyclerView.
    savedState = Bundle().apply {
      putParcelable(
        "LAYOUTMANAGER_STATE_KEY",
        binding?.recyclerView?.layoutManager?.onSaveInstanceState()
      )
      putString("CURRENT_SECTION_URL_KEY", currentSectionUrl)
      putString("CURRENT_SECTION_MENU_ITEM_TYPE_KEY", currentSectionMenuItemType)
      putString("SECTION_TITLE_KEY", sectionTitle)
    }

    // The adapter field outlives the view, so it is detached from the old RecyclerView before the
    // binding is released.
    binding?.recyclerView?.apply { adapter = null; layoutManager = null }
    binding = null
    articleListActivity()?.setDividerVisibility()
    super.onDestroyView()
  }

  override fun onPause() {
    super.onPause()
    articleListActivity()?.getArticleListViewModelRef()?.get()?.updateMissingDataFlag()
  }

  override fun onResume() {
    super.onResume()
    attachObservers()

    // The flag is consumed here, so a later resume reloads only if onCreate or onItemClicked has
    // set it again.
    if (needsRefresh.compareAndSet(true, false)) {
      getSectionContentFromViewModel(refresh = true)
    }

    articleListActivity()?.let { listActivity ->
      listActivity.getArticleListViewModelRef().get()?.let { vm ->
        (vm.getSavedState("POSSIBLE_MISSING_DATA") as Boolean?)
          ?.let {
            // An offline reload runs only when the saved POSSIBLE_MISSING_DATA value is true and
            // no content has arrived yet; a null value skips this check.
            if (it &&
              vm.getContentLiveData().value == null
            ) {
              listActivity.refreshData(FeedSource.OFFLINE)
            }
          }
      }
      // The refresh request flag is cleared as it is consumed, so each request triggers one online
      // refresh.
      if (listActivity.getRefreshRequested().getAndSet(false)) {
        listActivity.refreshData(FeedSource.ONLINE_WITH_FALLBACK)
      }
      // Forces a rebind on every resume whenever articleListActivity() is non-null.
      adapter.notifyDataSetChanged()
    }
  }

  // Delegations
  override fun onItemClicked(section: SectionsItem) {
    // Clicking the section already shown does nothing.
    if (section.url != currentSectionUrl) {
      lifecycleScope.launch {
        // The fade-out is skipped when currentSectionUrl is null, so the list is not faded out on
        // the front page.
        if (currentSectionUrl != null) {
          binding?.swipeRefresh?.fadeOut()
        }
        selectSection(section)
        if (articleListActivity() != null) {
          getSectionContentFromViewModel()
        } else {
          // Without an activity the load is deferred, and the next onResume performs it as a
          // refreshed load.
          needsRefresh.set(true)
        }
      }
    }
  }

  /**
   * This and the following callbacks forward unchanged to articleListActivity() and do nothing
   * when it returns null.
   */
  override fun onPodcastMenuItemClicked(item: SectionsItem) {
    articleListActivity()?.onPodcastMenuItemClicked(item)
  }

  override fun onPodcastShowClicked(item: SectionsItem) {
    articleListActivity()?.onPodcastShowClicked(item)
  }

  override fun onServicePageClicked(item: SectionsItem) {
    articleListActivity()?.onServicePageClicked(item)
  }

  override fun onTopAction() {
    articleListActivity()?.onTopAction()
  }

  override fun onPageOpened(page: String?) {
    articleListActivity()?.onPageOpened(page)
  }

  override fun onBottomAction() {
    articleListActivity()?.onBottomAction()
  }

  override fun onDebugItemClicked(title: String?) {
    articleListActivity()?.onDebugItemClicked(title)
  }
}
