/*
 * Displays one article as rows in a RecyclerView and gates it behind a paywall child fragment. The
 * article is loaded through the view model using the id from the arguments. onCreateView sets up
 * the binding, the layout manager and the long-lived adapter, then observes the article and
 * user-access LiveData. An article update goes through onArticleChanged to either showArticle,
 * which binds the rows, sets up sharing, applies the paywall and tracks the open, or showError,
 * which shows an error overlay. An access update re-runs updatePaywall, which decides access from
 * both values and then switches the paywall fragment, text selection and scrolling.
 */
package dk.jp.android.features.articleView

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import app.helpers.hiltViewModelFactory
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.app.JpApplication
import dk.jp.android.features.shared.BaseFragment
import dk.jp.android.features.shared.ErrorFragment
import dk.jp.android.utils.RefererUtils.ExternalReferer
import dk.jp.common.JPLog
import dk.jp.jpauthmanager.models.UserAccessData
import dk.watchmedier.itwatch.R
import app.helpers.Connectivity
import app.helpers.EpisodeTracker
import app.helpers.SectionColors
import app.helpers.CodeThrottle
import app.helpers.clearNotifications
import app.helpers.articleListActivity
import app.helpers.fragmentTag
import app.helpers.getSimpleClassName
import app.helpers.isPaywalled
import app.helpers.makeSnackbar
import app.helpers.setNotificationVisibility
import app.helpers.startChooser
import app.helpers.styleSnackbar
import com.google.android.material.snackbar.Snackbar
import app.remoteconfig.StatusMessageRepository
import app.repository.FeedSource
import history.ReadingHistory
import databinding.ArticleViewBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import javax.inject.Inject
import app.model.Article
import adapter.ArticleContentAdapter
import app.settings.textSelectionEnabled
import app.settings.TextSelectionSetting
import app.article.content.ArticleContent
import app.article.content.FooterItem
import app.article.content.ImageItem
import app.article.content.RelatedArticlesItem
import app.article.content.TextItem
import app.article.content.VideoItem
import app.text.HtmlFormatter

@AndroidEntryPoint(BaseFragment::class)
class ArticleViewFragment :
    Hilt_ArticleViewFragment(),
    PaywallFragment.OnFragmentInteractionListener,
    ErrorFragment.OnFragmentInteractionListener {
    /**
     * Used only by onLoginRequested, so that repeated login requests from the paywall go through
     * CodeThrottle instead of each registering the activity functions.
     */
    private val refreshDebouncer = CodeThrottle(500L)

    private val viewModel: ArticleViewModel by viewModels()

    // Hilt's own factory needs lifecycle 2.5; see HiltViewModelFactoryCompat.
    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory = hiltViewModelFactory()

    /**
     * Stays null until an article has been bound, and shareArticle does nothing while it is null.
     */
    private var shareIntent: Intent? = null
    /**
     * Replaced on every article change with the section colour, which may be null; the update
     * snackbar falls back to a resource colour when it is null.
     */
    private var toolbarColor: Int? = null
    /**
     * Set from the arguments in onCreate and onCreateView, and passed to the activity's
     * reading-list menu.
     */
    var articleId: String? = null
        private set

    @Inject
    lateinit var jpTracking: EpisodeTracker
    /**
     * Passed only to the first load in onCreateView; retry and the snackbar reload do not pass it
     * on.
     */
    private var externalReferer: ExternalReferer? = null
    /**
     * Non-null only between onCreateView and onDestroyView, so the other methods use safe calls
     * and do nothing once the view is gone.
     */
    private var binding: ArticleViewBinding? = null

    /**
     * Created once with the fragment and reattached to each new view; onDestroyView releases it
     * and detaches it but does not replace it.
     */
    private val adapter = ArticleContentAdapter()

    /**
     * Does nothing when there is no view or when the adapter is not an ArticleContentAdapter.
     */
    fun refreshAdapterItems() {
        (binding?.recyclerView?.adapter as? ArticleContentAdapter)?.refreshItems()
    }

    /**
     * The update check runs on the Default dispatcher, and the snackbar is built on Main. The id
     * is read before the check, so the snackbar action reloads that id with OFFLINE_WITH_FALLBACK.
     * A missing context skips the snackbar.
     */
    private fun showUpdateSnackbarIfUpdated() {
        lifecycleScope.launch(Dispatchers.Default) {
            val articleId = viewModel.encodedArticleId
            if (articleId != null && viewModel.hasTheArticleBeenUpdated()) {
                launch(Dispatchers.Main) {
                    context?.let {
                        val message = getText(R.string.article_view_article_updated_message).toString()
                        val color =
                            toolbarColor ?: ContextCompat.getColor(
                                it,
                                R.color.status_message_background_color,
                            )
                        view?.makeSnackbar(
                            message,
                            resources.getInteger(
                                R.integer.article_view_article_updated_message_duration_milliseconds,
                            ),
                        )?.setAction(R.string.article_view_article_updated_button) {
                            viewModel.setArticleDataWithSyncMethod(articleId, null, FeedSource.OFFLINE_WITH_FALLBACK)
                        }?.styleSnackbar(color)?.show()
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no child fragment has that tag; the removal fades out.
     */
    private fun removeChildFragment(tag: String) {
        childFragmentManager.findFragmentByTag(tag)?.let { fragment ->
            childFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .remove(fragment)
                .commit()
        }
    }

    private fun logArticleOpen(
        articleIdentifier: String,
        externalReferer: String?,
    ) {
        // The external_referer parameter is added only when a value is given, so a null source
        // logs the article identifier alone.
        Firebase.analytics.logEvent("article_open") {
            param("article_identifier", articleIdentifier)
            externalReferer?.let { param("external_referer", externalReferer) }
        }
    }

    /**
     * Marks the article as read, prepares sharing, then replaces all rows. Related articles always
     * come last, after the rows built from the body HTML, and the whole list is redrawn.
     */
    private fun bindArticle(article: Article) {
        viewModel.encodedArticleId?.let { ReadingHistory.markAsRead(it) }
        prepareShareIntent(article)

        // A null body becomes an empty string, so the header and footer rows are still built.
        val items = buildItems(article, article.bodyText.orEmpty())

        if (article.hasRelatedArticles) {
            items.add(RelatedArticlesItem.create(article.relatedArticles))
        }

        adapter.setItems(items)
        adapter.notifyDataSetChanged()
    }

    /**
     * Gives access when the article is free, or when the device limit is not reached and the user
     * has full access or the article needs only light access that the user has. Because && binds
     * tighter than ||, a paywalled light-only article with grantAccess false and grantAccessLight
     * true opens, while the same case with the device limit reached does not. Null access data
     * turns every flag false, so only free articles pass.
     */
    private fun updatePaywall(configurationChanged: Boolean = false) {
        if (!viewModel.hasArticle()) {
            return
        }

        val article = viewModel.articleLiveData.value
        val isFreeArticle = !isPaywalled(article)
        val isOnlyLightAccessArticle = article?.articleIsOnlyNeedingLightAccess ?: false

        val userAccess = viewModel.userAccessLiveData.value

        val hasDeviceLimitBeenReached = userAccess?.hasDevicelimitBeenReached ?: false
        val isLoggedIn = userAccess?.isLoggedIn ?: false
        val grantAccess = userAccess?.grantAccess ?: false
        val grantAccessLight = userAccess?.grantAccessLight ?: false

        val canAccess = isFreeArticle ||
            !hasDeviceLimitBeenReached &&
            (grantAccess || isOnlyLightAccessArticle && grantAccessLight)

        if (canAccess) {
            removeChildFragment("PAYWALL_FRAGMENT")

            // Open articles get the user's chosen text-selection setting back; paywalled ones
            // always have selection turned off.
            textSelectionEnabled.set(TextSelectionSetting.chosen())
        } else {
            showFragment(
                R.id.placeholder_bottom,
                PaywallFragment.newInstance(isLoggedIn, hasDeviceLimitBeenReached),
                "PAYWALL_FRAGMENT",
            )

            textSelectionEnabled.set(false)
        }

        (binding?.recyclerView?.layoutManager as? ModifyScrollabilityLayoutManager)?.let {
            // Locks scrolling while paywalled. Nothing happens if the layout manager is missing or
            // of another type.
            it.setScrollingEnabled(canAccess)
        }

        // Only configuration and access changes redraw every row here; showArticle leaves this off
        // because bindArticle has already redrawn.
        if (configurationChanged) {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The subject is the trimmed default title and the text is the desktop URL; either one may be
     * null.
     */
    private fun prepareShareIntent(article: Article) {
        shareIntent =
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, article.titles?.default?.trim())
                putExtra(Intent.EXTRA_TEXT, article.desktopUrl)
            }
    }

    /**
     * The section title is set before binding, and the paywall is applied after the rows exist, so
     * scroll locking and text selection act on the new content.
     */
    private fun showArticle(article: Article) {
        val sectionName = article.displaySectionName
        articleListActivity?.updateSectionTitle(sectionName, false)

        bindArticle(article)
        updatePaywall()

        articleListActivity?.updateReadingListMenu(articleId = articleId)

        // Both the tracker event and the Firebase event are skipped if injection has not happened
        // yet.
        if (this::jpTracking.isInitialized) {
            jpTracking.trackEvent(
                fragmentTag ?: "ArticleViewFragment",
                article.homeSectionId,
                article,
                viewModel.articleSource,
            )
            // The article source name is what fills the external_referer parameter of the Firebase
            // event.
            logArticleOpen(article.id, viewModel.articleSource?.name)
        }
    }

    /**
     * The text is the view model's article URL when one is set, and otherwise a general error or a
     * no-internet message chosen by connectivity.
     */
    private fun showError() {
        val errorText =
            viewModel.articleUrl ?: getString(
                if (Connectivity.isConnected()) {
                    R.string.loading_general_error
                } else {
                    R.string.loading_no_internet
                },
            )

        val tryAgain = getString(R.string.retry_button)
        val errorFragment =
            ErrorFragment.newInstance(
                errorText,
                tryAgain,
            )
        showFragment(
            viewContainerId = R.id.placeholder_overlay,
            fragment = errorFragment,
            tag = "ERROR_FRAGMENT",
        )
        // Clears the section title and the reading-list menu while the error overlay is shown.
        articleListActivity?.let {
            it.updateSectionTitle(null, true)
            it.updateReadingListMenu(false, null)
        }
        // Stores the shown text back in the view model; onRetry sets it to null again before
        // reloading.
        viewModel.setArticleUrl(errorText)
    }

    fun setAdapterDuration(duration: Long) {
        adapter.setDuration(duration)
    }

    fun setAdapterPosition(position: Int) {
        adapter.setPosition(position)
    }

    /** Shows the player's state on every podcast row: pause on the playing episode's, play on the others. */
    fun refreshAdapterPodcasts() = adapter.getPodcastAdapters().forEach { ref ->
        ref.get()?.run { getPodcastIds().filterNotNull().distinct().forEach(::refreshPodcast) }
    }

    fun clearAdapterSelection() {
        adapter.clearSelection()
    }

    /**
     * Removes the overlay and shows the spinner before reloading with the default sync method. If
     * there is no encoded id, nothing reloads and the spinner stays visible.
     */
    override fun onRetry() {
        removeChildFragment("ERROR_FRAGMENT")
        binding?.progressBar?.visibility = View.VISIBLE
        viewModel.setArticleUrl(null)

        viewModel.encodedArticleId?.let { viewModel.setArticleDataWithSyncMethod(it) }
    }

    /**
     * Called from the paywall; the activity is passed weakly so the view model does not hold it
     * strongly.
     */
    override fun onLoginRequested() {
        refreshDebouncer.runThrottled(lifecycleScope) {
            articleListActivity?.let {
                viewModel.registerActivityFunctions(WeakReference(it))
            }
        }
    }

    /**
     * A configuration change re-applies the paywall with a full redraw, then tells the adapter
     * about the change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updatePaywall(true)
        adapter.notifyConfigurationChanged()
    }

    /**
     * Reads the arguments set by newInstance; the referer is null if it is missing or of another
     * type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        articleId = arguments?.getString("article_id_key")
        externalReferer = arguments?.getSerializable("external_referer_key") as? ExternalReferer
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The log runs in the view model's scope rather than the fragment's.
        viewModel.viewModelScope.launch {
            JPLog.log(fragmentTag, "Initializing ${viewModel.getSimpleClassName()}")
        }

        val binding = ArticleViewBinding.inflate(inflater, container, false)
        this.binding = binding

        // Uses the application context, so the layout manager holds no reference to the activity.
        binding.recyclerView.layoutManager =
            ModifyScrollabilityLayoutManager(JpApplication.getInstance().applicationContext)

        binding.recyclerView.adapter = adapter

        // The handlers live in the companion and are given the binding and the fragment
        // explicitly.
        viewModel.articleLiveData.observe(viewLifecycleOwner) {
            onArticleChanged(binding, this, it)
        }
        viewModel.userAccessLiveData.observe(viewLifecycleOwner) {
            onUserAccessChanged(this, it)
        }
        // The status message from remote config, over the article.
        StatusMessageRepository.statusMessage.observe(viewLifecycleOwner) { message ->
            if (message.isNotBlank()) binding.root.makeSnackbar(message, Snackbar.LENGTH_LONG).styleSnackbar().show()
        }

        // Only overwrite this.articleId if one is set in the arguments
        val articleId = arguments?.getString("article_id_key")
        // We only want to re-load if we handle a new article ID
        if (viewModel.encodedArticleId == null || viewModel.encodedArticleId != articleId) {
            // A null argument keeps the id already stored. If the view is recreated with the id
            // the view model already holds, no reload happens, and the LiveData observer receives
            // the current article again.
            articleId?.let { this.articleId = it }
            this.articleId?.let {
                JPLog.log(fragmentTag, "Recived articleID: $it")
                binding.progressBar.visibility = View.VISIBLE
                viewModel.setArticleDataWithSyncMethod(it, externalReferer)
            }
        }

        return binding.root
    }

    /**
     * Observers are removed and the adapter is released while viewLifecycleOwner is still valid,
     * that is, before super. The adapter and layout manager are detached so the old view drops its
     * references to them.
     */
    override fun onDestroyView() {
        viewModel.articleLiveData.removeObservers(viewLifecycleOwner)
        viewModel.userAccessLiveData.removeObservers(viewLifecycleOwner)

        binding?.recyclerView?.apply {
            (adapter as? ArticleContentAdapter)?.let {
                it.clearCache()
                it.release()
            }
            adapter = null
            layoutManager = null
        }

        StatusMessageRepository.statusMessage.removeObservers(viewLifecycleOwner)
        binding = null

        super.onDestroyView()
    }

    /**
     * Pauses the adapter and restores the activity's initial app-bar lift setting before the base
     * pause.
     */
    override fun onPause() {
        adapter.pause()
        articleListActivity?.let {
            it.appBarLiftOnScroll = it.initialLiftOnScroll
            it.clearNotifications()
        }
        super.onPause()
    }

    /**
     * Resumes the adapter, then refreshes podcast rows whose ids are marked as read, using only
     * the adapters that are still reachable.
     */
    override fun onResume() {
        adapter.resume()

        // Refresh podcast elements whose ids are marked in the reading history.
        adapter.getPodcastAdapters().iterator().forEach {
            // Podcast adapters are weakly held, and ones already collected are skipped.
            val podcastAdapter = it.get() ?: return@forEach
            podcastAdapter.getPodcastIds().filterNotNull().forEach { id ->
                if (ReadingHistory.isMarkedAsRead(id)) {
                    podcastAdapter.refreshPodcast(id)
                }
            }
        }
        articleListActivity?.let {
            it.appBarLiftOnScroll = true
            it.setNotificationVisibility()
        }

        // Signs the user out only when online and the current access data reports the device limit
        // as reached.
        if (Connectivity.isOnline() && viewModel.userAccessLiveData.value?.hasDevicelimitBeenReached == true) {
            viewModel.signOut()
        }

        super.onResume()
    }

    /**
     * Does nothing until an article has been bound.
     */
    fun shareArticle() {
        shareIntent?.let {
            val chooserIntent = Intent.createChooser(it, resources.getText(R.string.menu_share_action))
            startChooser(chooserIntent)
        }
    }

    /**
     * Replaces whatever is in the container with this fragment under the tag, so showing the
     * paywall or error again does not stack copies.
     */
    private fun showFragment(
        viewContainerId: Int,
        fragment: Fragment,
        tag: String,
    ) {
        childFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(viewContainerId, fragment, tag)
            .commit()
    }

    /**
     * The helpers are static, so each one takes the fragment or binding it acts on as a parameter.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         */
        fun newInstance(articleID: String, externalReferer: ExternalReferer?): ArticleViewFragment {
            // Arguments go in a Bundle so onCreate can read them back when the fragment is
            // recreated.
            val fragment = ArticleViewFragment()

            val args = Bundle()
            args.putString("article_id_key", articleID)
            args.putSerializable("external_referer_key", externalReferer)

            fragment.arguments = args

            return fragment
        }

        /**
         * The spinner is hidden in both cases, and a null article shows the error overlay.
         */
        private fun onArticleChanged(
            binding: ArticleViewBinding,
            fragment: ArticleViewFragment,
            article: Article?,
        ) {
            binding.progressBar.visibility = View.INVISIBLE

            if (article != null) {
                Firebase.crashlytics.setCustomKey("LatestArticleId", article.id)
                fragment.showArticle(article)
                fragment.showUpdateSnackbarIfUpdated()
            } else {
                fragment.showError()
            }

            // The adapter gets the encoded id even after an error, when it may be null.
            fragment.adapter.setArticleId(fragment.viewModel.encodedArticleId)

            // A null article or colour passes null to getSectionColor.
            fragment.toolbarColor = SectionColors.getSectionColor(article?.metadata?.color)

            fragment.lifecycleScope.launch(Dispatchers.Main) {
                // The brand theme is applied only when a section colour came back.
                fragment.toolbarColor?.let { fragment.articleListActivity?.applyBrandTheme(it, false) }
            }
        }

        /**
         * Ignores access changes until an article is present; updatePaywall reads the access
         * itself from the LiveData.
         */
        private fun onUserAccessChanged(
            fragment: ArticleViewFragment,
            userAccessData: UserAccessData?,
        ) {
            if (fragment.viewModel.articleLiveData.value != null) {
                fragment.updatePaywall(true)
            }
        }

        /**
         * Build a list of items to show, which includes all pieces of an article.
         *
         * @param article The held article content.
         * @param bodyText The HTML body to parse.
         * @param items The list of items to display to the user. Called with an
         *              empty list from `bindArticle()`.
         */
        private fun buildItems(
            article: Article,
            bodyText: String,
            items: MutableList<ArticleContent> = ArrayList(),
        ): MutableList<ArticleContent> {
            // The header rows are built only for an empty list, which bindArticle always passes.
            // They go in this order: text, then video if there is an iPhone URL, otherwise images,
            // then footer.
            if (items.isEmpty()) {
                items.add(TextItem(article))

                if (article.video?.iPhoneUrl != null) {
                    items.add(VideoItem(article))
                } else if (!article.topImages.isNullOrEmpty()) {
                    items.add(ImageItem(article))
                }

                items.add(FooterItem(article))
            }

            // The formatter takes the body and the rows built so far, and the list it returns is
            // what bindArticle extends.
            return HtmlFormatter().format(bodyText, items, article)
        }
    }
}
