/*
 * Shows a show's podcast episodes in a vertical list. The show's episodes and title arrive in the
 * arguments bundle and are read in onCreate. onCreateView then hands the episodes to the view
 * model, whose episodes LiveData feeds the adapter, and asks the hosting article list activity, if
 * there is one, to recolor its status bar and load the podcast by title. The binding exists only
 * between onCreateView and onDestroyView.
 */
package dk.jp.android.features.mediaPlayer.podcast.podcastList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import app.helpers.hiltViewModelFactory
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import dagger.hilt.android.AndroidEntryPoint
import databinding.PodcastListBinding
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.mediaPlayer.podcast.entities.SpreakerShowEpisodes
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import androidx.core.content.ContextCompat
import dk.jp.android.features.shared.BaseFragment
import app.helpers.EpisodeTracker
import app.helpers.articleListActivity
import app.helpers.getLogTag
import app.helpers.getSimpleClassName
import javax.inject.Inject
import kotlinx.coroutines.launch
import podcasts.PodcastListAdapter
import podcasts.PodcastListViewModel

/**
 * Fragment displaying list of podcasts.
 */
@AndroidEntryPoint(BaseFragment::class)
class PodcastListFragment : Hilt_PodcastListFragment() {

    /**
     * Null when the arguments lack the episodes key; onCreateView then skips tracking, loading and
     * the activity call.
     */
    private var episodes: SpreakerShowEpisodes? = null

    private var title: String? = null

    @Inject
    lateinit var jpTracking: EpisodeTracker

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever no view exists.
     */
    private var binding: PodcastListBinding? = null

    private val viewModel: PodcastListViewModel by viewModels()

    // Hilt's own factory needs lifecycle 2.5; see HiltViewModelFactoryCompat.
    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory = hiltViewModelFactory()

    /**
     * Kept across view recreation and reattached to each new RecyclerView, so selections made
     * through selectEpisode or selectPosition are held by the same adapter.
     */
    private var adapter = PodcastListAdapter()

    companion object {
        // The bundle keys here must match the ones read back in onCreate.
        fun newInstance(
            title: String?,
            spreakerShowEpisodes: SpreakerShowEpisodes
        ): PodcastListFragment {
            val fragment = PodcastListFragment()
            val args = Bundle()
            args.putString("title_key", title)
            args.putParcelable("SPREAKER_SHOW_EPISODES_BUNDLE_KEY", spreakerShowEpisodes)
            fragment.arguments = args
            return fragment
        }
    }

    fun selectEpisode(id: Long) {
        adapter.selectEpisode(id)
    }

    fun selectPosition(position: Int) {
        adapter.selectPosition(position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        episodes = arguments?.getParcelable("SPREAKER_SHOW_EPISODES_BUNDLE_KEY")
        title = arguments?.getString("title_key")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewModel.viewModelScope.launch {
            JPLog.log(
                this@PodcastListFragment.getLogTag(),
                "Initializing ${viewModel.getSimpleClassName()}"
            )
        }
        val binding = PodcastListBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.recyclerView.run {
            layoutManager = LinearLayoutManager(context)
            adapter = this@PodcastListFragment.adapter
        }

        // Tied to viewLifecycleOwner so updates stop when the view is destroyed, even though the
        // fragment lives on.
        viewModel.episodes.observe(viewLifecycleOwner) { content ->
            lifecycleScope.launch {
                adapter.submitList(content)
            }
        }

        // Load the podcast
        episodes?.let { episodes ->
            if (::jpTracking.isInitialized) {
                // Uses the literal fragment name when getLogTag returns null.
                jpTracking.trackScreen(getLogTag() ?: "PodcastListFragment")
            }
            viewModel.loadShow(episodes)
            // Both values are copied into locals so the launched coroutine uses them as they were
            // here, and the null check on the activity still holds inside the launch.
            val title = this.title
            val articleListActivity = articleListActivity
            if (null != articleListActivity) {
                articleListActivity.lifecycleScope.launch {
                    articleListActivity.setStatusBarColor(
                        ContextCompat.getColor(
                            binding.root.context,
                            R.color.colorPrimary
                        )
                    )
                    articleListActivity.loadPodcast(title, false)
                }
            }
        }

        return binding.root
    }

    override fun onDestroyView() {
        // Observers are removed before the binding goes, so no late update reaches a cleared view.
        viewModel.episodes.removeObservers(viewLifecycleOwner)
        val recyclerView = binding?.recyclerView
        recyclerView?.run {
            // Detaching the adapter means the adapter, which outlives the view, no longer holds on
            // to the destroyed RecyclerView.
            layoutManager = null
            adapter = null
        }
        binding = null
        super.onDestroyView()
    }
}
