/*
 * Displays the saved reading list in a RecyclerView and switches among the list, an empty view and
 * a loading view. onCreateView inflates the binding, registers observers on the view model's
 * online state and item LiveData, and then requests an offline load followed by an
 * online-with-fallback load. Each item result is sorted newest first and handed to the adapter. A
 * swipe calls the adapter's remove and requests another load. onDestroyView removes the observers
 * and clears the binding, so every callback reads the view through binding?.let.
 */
package dk.jp.android.features.readingList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import app.helpers.hiltViewModelFactory
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import app.bff.Resource
import databinding.ReadingListBinding
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import app.helpers.EpisodeTracker
import app.helpers.getSimpleClassName
import app.helpers.tagOf
import javax.inject.Inject
import kotlinx.coroutines.launch
import readinglist.ReadingItem
import readinglist.ReadingListAdapter
import readinglist.SwipeToDeleteCallback
import app.repository.FeedSource
import dk.jp.android.features.shared.BaseFragment

@AndroidEntryPoint(BaseFragment::class)
class ReadingListFragment : Hilt_ReadingListFragment() {

    companion object {
        /**
         * A null title is stored as an empty string, so getTitle then returns "" rather than null,
         * and onCreateView still sets the toolbar.
         */
        fun newInstance(title: String?): ReadingListFragment {
            val fragment = ReadingListFragment()
            val args = Bundle()
            args.putString("title_key", title ?: "")
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Created through the Hilt factory returned by the getDefaultViewModelProviderFactory override
     * below.
     */
    private val viewModel: ReadingListViewModel by viewModels()

    // Hilt's own factory needs lifecycle 2.5; see HiltViewModelFactoryCompat.
    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory = hiltViewModelFactory()
    private val adapter = ReadingListAdapter()

    @Inject
    lateinit var jpTracking: EpisodeTracker

    /**
     * Non-null only from onCreateView until onDestroyView.
     */
    private var binding: ReadingListBinding? = null

    /**
     * Runs on lifecycleScope. A list with items shows the recycler. For an empty list: online with
     * fallback shows the empty view, online without fallback shows the empty recycler, and offline
     * or unknown shows the empty view. A null resource or one carrying an error only logs, and the
     * list is left unchanged.
     */
    private fun onArticlesChanged(articles: Resource<List<ReadingItem>>?) = lifecycleScope.launch {
        if (articles?.error == null && articles?.data != null) {
            binding?.let {
                if (articles.data.isNotEmpty()) {
                    it.recyclerView.visibility = View.VISIBLE
                    it.emptyView.visibility = View.GONE
                } else {

                    when (viewModel.getOnlineState().value) {
                        true -> if (viewModel.isFallbackEnabled()) {
                            it.recyclerView.visibility = View.GONE
                            it.emptyView.visibility = View.VISIBLE
                        } else {
                            it.recyclerView.visibility = View.VISIBLE
                            it.emptyView.visibility = View.GONE
                        }
                        false, null -> {
                            it.recyclerView.visibility = View.GONE
                            it.emptyView.visibility = View.VISIBLE
                        }
                    }
                }
            }
            // Sorted newest first by ReverseDateComparator, and the whole list is then redrawn.
            adapter.submitList(articles.data.sortedWith(ReverseDateComparator()))
            adapter.notifyDataSetChanged()
        } else {
            JPLog.e(
                this@ReadingListFragment.getSimpleClassName(),
                "Error fetching readinglist data! ${articles?.error}"
            )
        }
    }

    private fun getTitle() = arguments?.getString("title_key")

    private class SwipeCallback(
        private val binding: ReadingListBinding,
        private val fragment: ReadingListFragment
    ) : SwipeToDeleteCallback() {

        // The removal happens only while the recycler still has a ReadingListAdapter. A reload is
        // requested in either case, so the list is rebuilt from the bookmark store.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {
            when (val adapter = binding.recyclerView.adapter) {
                is ReadingListAdapter -> {
                    adapter.remove(viewHolder.bindingAdapterPosition)
                }
            }
            fragment.viewModel.loadContent(FeedSource.ONLINE_WITH_FALLBACK)
        }
    }

    /**
     * With fallback off, going offline triggers a reload and hides the loading view, and being
     * online shows the loading view. With fallback on, only the empty view is visible.
     */
    private fun onOfflineChanged(isOnline: Boolean) {
        binding?.let {
            if (viewModel.isFallbackEnabled().not()) {
                if (!isOnline) {
                    viewModel.loadContent(FeedSource.ONLINE_WITH_FALLBACK)
                    it.loadingView.visibility = View.GONE
                } else
                    it.loadingView.visibility = View.VISIBLE
            } else {
                it.loadingView.visibility = View.GONE
                it.recyclerView.visibility = View.GONE
                it.emptyView.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        viewModel.viewModelScope.launch {
            JPLog.d(this@ReadingListFragment.getSimpleClassName(), "Initialising the " + tagOf(viewModel))
        }

        val binding = ReadingListBinding.inflate(inflater, container, false)
        this.binding = binding
        // Tracked once per view, not on every list update. Guarded so a call before injection
        // does not throw UninitializedPropertyAccessException.
        if (::jpTracking.isInitialized) {
            jpTracking.trackEvent(this@ReadingListFragment.getSimpleClassName() ?: "ReadingListFragment")
        }

        // Toolbar colour and title are set on the activity's own scope, and only when
        // getArticleListActivity returns one.
        getTitle()?.let {
            getArticleListActivity()?.let { listActivity ->
                listActivity.lifecycleScope.launch {
                    listActivity.setToolbarColor(
                        ContextCompat.getColor(
                            binding.root.context,
                            R.color.colorPrimary
                        )
                    )
                    listActivity.updateTitleAndLogo(it)
                }
            }
        }

        binding.recyclerView.run {
            layoutManager = LinearLayoutManager(
                context
            )
            adapter = this@ReadingListFragment.adapter
        }

        observeViewModel()

        // The offline load and the fallback load each launch their own coroutine, so their results
        // may be posted in either order. The observer redraws on each result.
        viewModel.loadContent(FeedSource.OFFLINE)

        ItemTouchHelper(SwipeCallback(binding, this)).attachToRecyclerView(this.binding?.recyclerView)

        viewModel.loadContent(FeedSource.ONLINE_WITH_FALLBACK)


        // The fallback flag is read once, so the empty view shows before any data arrives.
        if (viewModel.isFallbackEnabled()) {
            binding.recyclerView.visibility = View.GONE
            binding.emptyView.visibility = View.VISIBLE
        }
        return binding.root
    }

    /**
     * Detaching the adapter and layout manager and nulling the binding keeps the destroyed view
     * from holding them. This is done before super.
     */
    override fun onDestroyView() {
        viewModel.getItems().removeObservers(viewLifecycleOwner)
        viewModel.getOnlineState().removeObservers(viewLifecycleOwner)
        binding?.recyclerView?.run {
            adapter = null
            layoutManager = null
        }
        binding = null
        super.onDestroyView()
    }

    private fun observeViewModel() {
        viewModel.getOnlineState().observe(viewLifecycleOwner) { onOfflineChanged(it) }
        viewModel.getItems().observe(viewLifecycleOwner) { onArticlesChanged(it) }
    }

    // Orders items by date in descending order.
    private class ReverseDateComparator : Comparator<ReadingItem> {
        /**
         * The arguments are swapped, so dates 2 and 1 order 2 first. compareValues treats null as
         * smallest, so undated items end up last.
         */
        override fun compare(a: ReadingItem, b: ReadingItem): Int {
            return compareValues(b.date, a.date)
        }
    }
}
