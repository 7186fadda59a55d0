/*
 * Shows search results in a RecyclerView inside ArticleListActivity, which owns the toolbar
 * SearchView and a weak reference to the search view model. onCreateView wires the adapter, empty
 * and loading views, scroll listener and LiveData observers. onResume reattaches the scroll and
 * query listeners and shows the search field. onStop detaches them, restores the activity's soft
 * input mode and saves the scroll state that the next onCreateView restores. A submitted query is
 * normalized and passed to the view model, and scrolling near the end asks it for more results.
 */
package dk.jp.android.features.search

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import databinding.SearchBinding
import dk.jp.android.features.articleList.ArticleListActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.search.ui.SearchResultAdapter
import app.helpers.EpisodeTracker
import app.helpers.normalizeQuery
import app.helpers.tagFor
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject

private const val LAYOUT_MANAGER_STATE_KEY = "LAYOUT_MANAGER_STATE_KEY"

@AndroidEntryPoint(Fragment::class)
class SearchFragment : Hilt_SearchFragment() {
    /**
     * Null when the host is some other activity, in which case all toolbar, keyboard and view
     * model work is skipped without error.
     */
    private fun articleListActivity() = activity as? ArticleListActivity
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever the fragment has no
     * view.
     */
    private var binding: SearchBinding? = null
    override fun onStop() {
        enableQueryTextListener(false)
        binding?.recyclerView?.removeOnScrollListener(scrollListener)
        val activity = articleListActivity()
        activity?.let {
            with(it) {
                // Puts back the mode kept by the activity, undoing the SOFT_INPUT_ADJUST_PAN that
                // onCreateView set.
                val originalSoftInputMode = softInputMode
                if (originalSoftInputMode != null)
                    window.setSoftInputMode(originalSoftInputMode)
                searchViewModelRef.get()?.refreshResults()
            }
        }
        // A fresh Bundle is never Bundle.EMPTY, which is the test onCreateView uses to decide
        // whether to restore. If the list is already gone, the bundle stays empty, getParcelable
        // yields null and nothing is restored.
        savedLayoutState = Bundle()
        binding
            ?.recyclerView?.layoutManager?.onSaveInstanceState()
            ?.also { savedLayoutState.putParcelable(LAYOUT_MANAGER_STATE_KEY, it) }
        super.onStop()
    }
    
    override fun onResume() {
        super.onResume()
        getSearchAdapter()?.refresh()
        // onStop removed the scroll listener; removing first keeps the one onCreateView added single.
        binding?.recyclerView?.run {
            removeOnScrollListener(scrollListener)
            addOnScrollListener(scrollListener)
        }
        enableQueryTextListener(true)
        updateToolbar(false)
    }
    
    override fun onPause() {
        // Hidden here and shown again by updateToolbar when the fragment resumes.
        articleListActivity()?.toolbarBinding?.searchView?.visibility = View.GONE
        super.onPause()
    }
    
    /**
     * Read through the weak reference on every access, so it can turn null between calls.
     */
    private val viewModel
        get() = articleListActivity()?.searchViewModelRef?.get()
    private val searchAdapter = SearchResultAdapter()
    /**
     * Bundle.EMPTY marks that no onStop has saved state yet.
     */
    private var savedLayoutState = Bundle.EMPTY

    @Inject
        lateinit var jpTracking: EpisodeTracker

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        
        // For example, with 20 items, a last visible index of 15 gives 15 + 5 >= 20, so more is
        // loaded, while 14 gives false.
        private val prefetchThreshold = 5
        
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            when {
                // A dy of 0 is not upward, so it falls into the branch below.
                dy < 0 -> {
                    // scrolling up
                    return
                }
                else -> (binding?.recyclerView?.layoutManager as? LinearLayoutManager)?.let {
                    val lastVisibleItemIndex = it.findLastVisibleItemPosition()
                    val numTotalItems = it.itemCount
                    // Called on every non-upward scroll event, and passes false while the end is
                    // still far off.
                    viewModel?.onLoadMoreRequested(loadMore = lastVisibleItemIndex + prefetchThreshold >= numTotalItems)
                }
            }
        }
    }
    
    fun enableQueryTextListener(enable: Boolean) {
        // Posted on the main thread through lifecycleScope, so it runs after this call returns and
        // is dropped if the lifecycle is destroyed first.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                articleListActivity()?.let {
                    it.toolbarBinding?.searchView?.let { searchView ->
                        searchView.setOnQueryTextListener(
                            when {
                                enable -> object : SearchView.OnQueryTextListener {
                                    override fun onQueryTextSubmit(query: String?): Boolean {
                                        // A null query is ignored. Returning true marks the submit
                                        // as handled by this listener.
                                        query?.normalizeQuery()?.also { q ->
                                            it.searchViewModelRef.get()?.handleSearchQuery(q)
                                            it.hideKeyboard(searchView)
                                        }
                                        return true
                                    }
                                    // Typing has no effect; a search runs only on submit.
                                    override fun onQueryTextChange(newText: String?): Boolean {
                                        return true
                                    }
                                }
                                else -> null
                            }
                        )
                    }
                }
            } catch (e: Exception) {
                JPLog.e(Firebase.crashlytics, tagFor(this@SearchFragment), e)
            }
        }
        
    }
    
    /**
     * Starts true so that the first updateToolbar(true) moves focus and opens the keyboard.
     */
    private val focusPending = AtomicBoolean(true)
    
    fun updateToolbar(enable: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                articleListActivity()?.let {
                    with(it) {
                        toolbarBinding?.also {
                            it.searchView.visibility = View.VISIBLE
                            it.title.visibility = View.GONE
                            // This succeeds only when focusPending equals enable. The first call
                            // with true clears the flag and takes the keyboard path. After that,
                            // calls with false also match and take it, while a call with true
                            // focuses the fragment view.
                            if (focusPending.compareAndSet(enable, false)) {
                                this.showKeyboard(it.searchView.rootView)
                                it.searchView.rootView.requestFocus()
                            } else this@SearchFragment.view?.requestFocus()
                        }
                    }
                }
            } catch (e: Exception) {
                JPLog.e(Firebase.crashlytics, tagFor(this@SearchFragment), e)
            }
            
        }
        
    }
    
    /**
     * Returns null once the view is destroyed or if the adapter is of another type.
     */
    fun getSearchAdapter() = (binding?.recyclerView?.adapter as? SearchResultAdapter?)
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = SearchBinding.inflate(inflater, container, false)
        binding!!.run {
            // Tracking happens only if injection has already filled the field.
            if (::jpTracking.isInitialized) {
                jpTracking.trackEvent(tagFor(this@SearchFragment) ?: "SearchFragment")
            }
            articleListActivity()?.run {
                this@SearchFragment.lifecycleScope.launch {
                    resetToolbar(null)
                    setToolbarColor(ContextCompat.getColor(this@run, R.color.colorPrimary))
                }
                // Pan mode moves the window instead of resizing it when the keyboard opens; onStop
                // restores the previous mode.
                this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            }
            recyclerView.adapter = searchAdapter
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.setEmptyView(WeakReference(this.emptyView))
            recyclerView.setLoadingView(WeakReference(this.loadingView))
            recyclerView.addOnScrollListener(scrollListener)
            articleListActivity()?.run {
                recyclerView.addItemDecoration(DividerItemDecoration(this, requestedOrientation))
            }
            // State is restored only after an earlier onStop has saved it.
            if (savedLayoutState != Bundle.EMPTY)
                savedLayoutState.getParcelable<Parcelable>(LAYOUT_MANAGER_STATE_KEY)?.let {
                    recyclerView.layoutManager?.onRestoreInstanceState(it)
                }
            // The observers are bound to the view lifecycle, so they detach with the view. If the
            // view model is null at this moment, the list gets no updates for this view.
            viewModel?.apply {
                getSearchResults().observe(viewLifecycleOwner, {
                    getSearchAdapter()?.setResults(it)
                })
                getStateMessage().observe(viewLifecycleOwner, {
                    recyclerView.setMsg(it)
                })
                getStateName().observe(viewLifecycleOwner, {
                    recyclerView.setSaveInstanceState(it)
                })
            }
            updateToolbar(true)
            return root
        }
    }
    
    override fun onDestroyView() {
        binding?.recyclerView?.run {
            // Detaches both so the RecyclerView lets them go. The searchAdapter field survives and
            // is attached again by the next onCreateView.
            adapter = null
            layoutManager = null
        }
        binding = null
        super.onDestroyView()
    }
}
