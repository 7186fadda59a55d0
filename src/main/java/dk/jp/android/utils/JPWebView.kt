/*
 * A WebView for article rows that sizes itself from the screen and loads one embed. A holder calls
 * setupWebViewOnBind with the content and adjustHeight with the wanted height; the height never
 * drops below calculateMinHeight.
 */
package dk.jp.android.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.article.content.WebContent
import app.helpers.openLink
import dk.watchmedier.itwatch.R

/**
 * Shows embedded web content (an iframe's page or a piece of HTML) inside an article row. Links
 * tapped in it open outside the app.
 */
class JPWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    /** A 16:9 box of the screen's width in portrait; half the screen's height in landscape. */
    fun calculateMinHeight(orientation: Int): Int {
        val metrics = resources.displayMetrics
        return if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            metrics.heightPixels / 2
        } else {
            // This is integer arithmetic: a screen 1080 px wide gives 1080 * 9 / 16 = 607. In
            // landscape, a screen 1080 px tall gives 540.
            metrics.widthPixels * 9 / 16
        }
    }

    /** Grows the view to [height] but never below the minimum for [orientation]. */
    fun adjustHeight(height: Int, orientation: Int) {
        // For example, a 300 px request on a portrait screen 1080 px wide becomes 607.
        val newHeight = maxOf(height, calculateMinHeight(orientation))
        // Without layout params nothing changes. Reassigning them only on a real change avoids a
        // needless new layout pass.
        layoutParams?.let {
            if (it.height != newHeight) {
                it.height = newHeight
                layoutParams = it
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebViewOnBind(content: WebContent) {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // The client is set before anything loads, so the first tapped link already goes through
        // it.
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Only taps leave the row; the embed's own loads (redirects, frames) stay inside.
                if (!request.hasGesture()) return false
                view.openLink(request.url.toString())
                return true
            }
        }
        when {
            // A url wins over html; with neither, nothing is loaded.
            content.url != null -> loadUrl(content.url)
            // The publisher's address as base, so protocol-relative script addresses in embeds load.
            content.html != null -> loadDataWithBaseURL(
                "https://${context.getString(R.string.article_link_host)}/", content.html, "text/html", "utf-8", null)
        }
    }
}
