/*
 * Helpers for the article view and its links: they read article ids from in-app and web links,
 * open articles or links, load images into views, clean HTML text, and do small window and
 * transition chores. Context.openArticle finds the hosting ArticleListActivity through activityOf,
 * which ArticleOpener also relies on. Every link and chooser starter logs a missing handler rather
 * than crash.
 */
package app.helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import app.model.Article
import com.bumptech.glide.Glide
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R

/** The activity (or other context) this context wraps, unwrapping ContextWrappers, if it is a [T]. */
inline fun <reified T> Context.activityOf(): T? {
    // Each layer is checked before it is unwrapped, so a theme wrapper around the activity yields
    // the activity on the second step. The walk stops at the first context that is not a
    // ContextWrapper and gives null. T is reified so the is-check works at run time.
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is T) return context
        context = context.baseContext
    }
    return null
}

/** The article id of an in-app link such as "itwatch://article/123". */
fun fromInternalUri(uri: String): String? = ArticleIdUtils.toArticleId(uri, true)

/**
 * The article id of a web link to one of the publisher's articles, or null for any other link.
 * With [publisherOnly] false the host is not checked.
 */
fun fromExternalUri(uri: String, publisherOnly: Boolean, context: Context): String? {
    // A link without a host, such as a relative path, gives null before any id parsing.
    val host = Uri.parse(uri).host?.lowercase() ?: return null
    val publisherHost = context.getString(R.string.article_link_host)
    // The resource host is compared as stored, so it must be lower case to match. A subdomain
    // passes the dot-prefixed suffix check, while a host that only ends in the same letters
    // without the dot is refused.
    if (publisherOnly && host != publisherHost && !host.endsWith(".$publisherHost")) return null
    return ArticleIdUtils.toArticleId(uri, false)
}

/** Opens the article in the app's article view; false when no ArticleListActivity hosts this context. */
fun Context.openArticle(articleId: String): Boolean =
    activityOf<ArticleListActivity>()?.let { it.openArticle(articleId); true } ?: false

/** Opens [url] in the browser or the app that handles it. */
fun View.openLink(url: String?) {
    // A null URL, or one that ArticleIdUtils.toUri turns into no Uri, opens nothing.
    val uri = url?.let { ArticleIdUtils.toUri(it) } ?: return
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the start work even when the view's context is not an
        // activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        JPLog.error("openLink", "No app opens $url")
    }
}

/**
 * The JVM name keeps this from clashing with View.openLink, which also compiles to a static
 * openLink(View, String).
 */
@JvmName("openLinkIn")
fun openLink(view: View, url: String?) = view.openLink(url)

fun Fragment.startChooser(chooserIntent: Intent) {
    try {
        startActivity(chooserIntent)
    } catch (e: ActivityNotFoundException) {
        JPLog.error("startChooser", "No app to share with")
    }
}

/** A locked article is behind the paywall; an article without a lock state counts as locked. */
fun isPaywalled(article: Article?): Boolean = article.isLocked()

/** Removes the app's posted notifications, e.g. news alerts the reader has now caught up on. */
fun Activity.clearNotifications() {
    NotificationManagerCompat.from(this).cancelAll()
}

/** Shows the status bar (where notifications appear) again after a full-screen view hid it. */
fun Activity.setNotificationVisibility() {
    window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

/** The text with HTML entities decoded and trimmed, or null when nothing is left. */
fun String.format(): String? =
    HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim().ifEmpty { null }

/** Clears a recycled TextView's text. */
fun TextView.resetTextView() {
    text = null
}

/** Loads [url] into [imageView]; a null URL clears it. */
fun load(imageView: ImageView, url: String?) {
    // Clearing first cancels any request still pending for this view, so a late image for an
    // earlier item cannot land in a recycled view. A new load into the same view likewise replaces
    // the earlier request.
    if (url == null) {
        Glide.with(imageView).clear(imageView)
        imageView.setImageDrawable(null)
    } else {
        Glide.with(imageView).load(url).into(imageView)
    }
}

fun ImageView.loadUrl(url: String?) = load(this, url)

/** Loads a logo scaled to fit; the view is hidden when there is none. */
fun loadLogo(imageView: ImageView, url: String?) {
    imageView.visibility = if (url.isNullOrBlank()) View.GONE else View.VISIBLE
    if (!url.isNullOrBlank()) Glide.with(imageView).load(url).fitCenter().into(imageView)
}

object SpannedUtils {
    /** The text without the blank lines and spaces HTML conversion leaves at its ends. */
    @JvmStatic
    fun normalize(spanned: Spanned?): CharSequence? {
        spanned ?: return null
        // This works on a copy, so the caller's Spanned is untouched, and deleting from a
        // SpannableStringBuilder shifts the spans along with the text. Two line breaks before the
        // text and one after it leave just the text.
        val text = SpannableStringBuilder(spanned)
        while (text.isNotEmpty() && text.last().isWhitespace()) text.delete(text.length - 1, text.length)
        while (text.isNotEmpty() && text.first().isWhitespace()) text.delete(0, 1)
        return text
    }
}

object TextViewStyler {
    /** Article text breaks and hyphenates long (compound) words instead of leaving ragged gaps. */
    @JvmStatic
    fun applyStyle(textView: TextView) {
        textView.breakStrategy = android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY
        textView.hyphenationFrequency = android.text.Layout.HYPHENATION_FREQUENCY_NORMAL
    }
}

object TransitionListeners {
    @JvmStatic
    fun onStart(transition: android.transition.Transition, action: () -> Unit) {
        transition.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionStart(transition: android.transition.Transition) = action()
        })
    }

    /** Also runs when the transition is cancelled, so state set in onStart is undone. */
    @JvmStatic
    fun onEnd(transition: android.transition.Transition, action: () -> Unit) {
        transition.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: android.transition.Transition) = action()
            override fun onTransitionCancel(transition: android.transition.Transition) = action()
        })
    }

    /**
     * The no-op defaults let the anonymous listeners above override only the callbacks they need.
     */
    private open class TransitionListenerAdapter : android.transition.Transition.TransitionListener {
        override fun onTransitionStart(transition: android.transition.Transition) {}
        override fun onTransitionEnd(transition: android.transition.Transition) {}
        override fun onTransitionCancel(transition: android.transition.Transition) {}
        override fun onTransitionPause(transition: android.transition.Transition) {}
        override fun onTransitionResume(transition: android.transition.Transition) {}
    }
}
