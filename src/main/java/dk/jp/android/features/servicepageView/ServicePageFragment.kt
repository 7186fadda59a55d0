/*
 * Shows a service page. It reads the title and URL set by newInstance, opens the matching section
 * in the host activity, fetches the page from the repository and renders its HTML body with
 * clickable links. The fetched page passes through pageData, which is observed with the view
 * lifecycle, so renderPage runs only while the view exists; onDestroyView removes the observer.
 * Link taps go to handleUri, which opens web links or starts an email intent for mailto links.
 */
package dk.jp.android.features.servicepageView

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.helpers.EpisodeTracker
import app.helpers.GlideImageGetter
import app.helpers.getSimpleClassName
import app.helpers.openLink
import app.helpers.sanitize
import app.helpers.trimSpanned
import app.repository.Repository
import app.model.ServicePage
import dagger.hilt.android.AndroidEntryPoint
import databinding.ServicePageBinding
import dk.jp.android.features.shared.BaseFragment
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.saket.bettermovementmethod.BetterLinkMovementMethod.linkifyHtml
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale
import javax.inject.Inject

@AndroidEntryPoint(BaseFragment::class)
class ServicePageFragment : Hilt_ServicePageFragment() {

    /**
     * Injected late; both fields are checked with isInitialized before use.
     */
    @Inject lateinit var firestoreRepo: Repository
    @Inject lateinit var jpTracking: EpisodeTracker
    private val pageData = MutableLiveData<ServicePage?>()
    private val urlArgument get() = arguments?.getString(ARG_STRING_URL)
    private val titleArgument get() = arguments?.getString(ARG_STRING_TITLE)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = ServicePageBinding.inflate(inflater, container, false)

        articleListActivity()?.let { activity ->
            activity.lifecycleScope.launch {
                activity.setStatusBarColor(color = ContextCompat.getColor(binding.root.context, R.color.colorPrimary))
            }
        }

        // With a title, the section comes from the title; without one, renderPage opens
        // page.homeSectionName instead.
        titleArgument?.let { title ->
            sanitize(title)?.let { section -> articleListActivity()?.openSection(section) }
        }

        urlArgument?.let { url ->
            pageData.observe(viewLifecycleOwner, { page -> renderPage(binding, page) })
            lifecycleScope.launch(Dispatchers.Main) {
                if (!::firestoreRepo.isInitialized) return@launch
                // A null page leaves pageData unchanged, so nothing renders.
                firestoreRepo.fetchServicePage(lifecycleScope, url).await().also { page ->
                    if (page != null) pageData.value = page
                }
            }
        }

        return binding.root
    }

    override fun onDestroyView() {
        pageData.removeObservers(viewLifecycleOwner)
        super.onDestroyView()
    }

    private fun renderPage(binding: ServicePageBinding, page: ServicePage?) = lifecycleScope.launch {
        if (page == null) return@launch

        val title = titleArgument

        // Naviger til sidens sektion, hvis der ikke er en titel
        if (title.isNullOrBlank()) articleListActivity()?.openSection(page.homeSectionName)

        with(binding.body) {
            page.bodyText?.let { bodyText ->
                sanitize(bodyText)?.let { body ->
                    text = HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY, GlideImageGetter(this), null).trimSpanned()
                    // Link clicks go to handleUri, whose return value reports whether the click
                    // was handled.
                    movementMethod = linkifyHtml().setOnLinkClickListener { _, uri ->
                        handleUri(uri)
                    }

                    // Screen tracking fires only after a body has been rendered.
                    if (::jpTracking.isInitialized) launch(Dispatchers.Main) { jpTracking.trackScreen(this@ServicePageFragment.getSimpleClassName() ?: "ServicePageFragment") }

                }
            }

        }
    }

    private fun handleUri(url: String?): Boolean {
        if (url == null) return false

        val uri = try {
            URI(url)
        } catch (ignored: URISyntaxException) {
            // An unparseable link is logged and reported as unhandled.
            JPLog.warning(getSimpleClassName(), "Bad uri: $url"); return false
        }

        when (uri.scheme?.lowercase(Locale.ROOT)) {
            null -> view?.let { openLink(it, "http://$url") }
            "http", "https" -> view?.let { openLink(it, url) }
            "mailto" -> with(Intent(Intent.ACTION_SENDTO)) {
                data = Uri.parse("mailto:")
                // For a mailto URI the scheme-specific part is everything after the colon.
                putExtra(Intent.EXTRA_EMAIL, arrayOf(uri.schemeSpecificPart))
                try {
                    startActivity(this)
                } catch (e: ActivityNotFoundException) {
                    // scheme is the intent data's scheme, mailto, which is shown in the message.
                    scheme?.let { theScheme ->
                        articleListActivity()?.showMessage(resources.getString(R.string.activity_not_found, theScheme))
                    }
                }
            }
        }
        return true
    }

    companion object {
        private const val ARG_STRING_TITLE = "title_key"
        private const val ARG_STRING_URL = "url_key"

        /**
         * Values travel in the arguments Bundle, so they are still there when the fragment is
         * recreated.
         */
        fun newInstance(title: String?, url: String?) =
                ServicePageFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_STRING_TITLE, title)
                        putString(ARG_STRING_URL, url)
                    }
                }
    }
}
