/*
 * Base for the article-body row holders: subclasses fill their views in bind and clear per-row
 * state in unbind, while this class routes link taps and opens articles. Link taps in text reach
 * handleUri through the movement method, which sorts each link by scheme into handleExternalUri,
 * handleInternalUri or a logged no-op. Both link paths end in openArticle or openExternalLink.
 * openArticle compares against the id given to setArticleIdValue, so that id should be set before
 * links can be tapped.
 */
package app.article.podcast

import android.net.Uri
import android.text.method.MovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import app.article.content.ArticleContent
import databinding.ArticleContentDebugOverlayBinding
import app.debug.DebugSettings
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import app.helpers.activityOf
import app.helpers.addLayoutListenerUntil
import app.helpers.fromExternalUri
import app.helpers.fromInternalUri
import app.helpers.openArticle
import app.helpers.openLink
import java.util.Locale

/**
 * Base holder for one article content row. bind fills the row, unbind clears per-row state, and
 * link taps in text go through handleUri.
 */
abstract class ArticleContentHolder(view: View) : RecyclerView.ViewHolder(view) {

  /**
   * Only with debug settings on, a labelled overlay is added from a layout listener, because
   * addDebugOverlay sizes it to the row's laid-out width and height. Its Boolean result is handed
   * back to addLayoutListenerUntil.
   */
  init {
    if (DebugSettings.isEnabled()) {
      view.addLayoutListenerUntil {
        addDebugOverlay()
      }
    }
  }

  val activity: ArticleListActivity?
    get() = itemView.context.activityOf()

  /**
   * Each access builds a new movement method, whose link-click listener sends the tapped link
   * string to handleUri.
   */
  val linkMovementMethod: MovementMethod
    get() = me.saket.bettermovementmethod.BetterLinkMovementMethod.newInstance().setOnLinkClickListener { _, uriStr -> handleUri(uriStr) }

  fun linkMovementMethod(): MovementMethod = linkMovementMethod

  open fun bind(content: ArticleContent) {
  }

  /** Re-applies text styles, after a bind and after a configuration change. */
  open fun applyStyles() {
  }

  fun getArticleListActivity(): ArticleListActivity? = activity

  inline fun <reified T> findActivity(): T? = itemView.context.activityOf<T>()

  /** Shows or hides the row's header strip, in layouts that have one. */
  fun setHeaderVisible(visible: Boolean) {
    itemView.findViewById<View>(R.id.content_header)?.visibility = if (visible) View.VISIBLE else View.GONE
  }

  open fun unbind() {
  }

  /**
   * Returns false and adds nothing when the row is not a ViewGroup. The overlay is inflated
   * unattached, then measured and laid out exactly at the row's current size. It is added to the
   * view overlay, so it draws over the row without taking part in its layout.
   */
  fun addDebugOverlay(): Boolean {
    val viewGroup = itemView as? ViewGroup
    return if (viewGroup != null) {
      val overlay = LayoutInflater.from(viewGroup.context)
        .inflate(R.layout.article_content_debug_overlay, viewGroup, false)
      overlay.setRandomBackground(50)
      ArticleContentDebugOverlayBinding.bind(overlay).label.text = this::class.java.simpleName
      overlay.measure(
        View.MeasureSpec.makeMeasureSpec(viewGroup.width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(viewGroup.height, View.MeasureSpec.EXACTLY)
      )
      overlay.layout(0, 0, viewGroup.width, viewGroup.height)
      viewGroup.overlay?.add(overlay)
      true
    } else {
      false
    }
  }

  private var _articleId: String? = null

  val articleId: String?
    get() = _articleId

  fun openExternalLink(uri: String?): Boolean {
    openLink(itemView, uri)
    return true
  }

  fun handleInternalUri(uri: Uri): Boolean {
    // Gives false when the uri resolves to no article id.
    return fromInternalUri(uri.toString())?.let {
      openArticle(it)
    } ?: false
  }

  /**
   * An external link that resolves to an article opens in-app. Any other link goes to openExternalLink.
   */
  fun handleExternalUri(uri: Uri): Boolean {
    return uri.toString().let { uriStr ->
      val appContext = itemView.context.applicationContext
      fromExternalUri(uriStr, true, appContext)?.let { articleId ->
        openArticle(articleId, uriStr)
      } ?: openExternalLink(uriStr)
    }
  }

  /**
   * A true result marks the tap as handled. Null strings give false, and so do strings that fail
   * to parse, which are also logged.
   */
  private fun handleUri(uriStr: String?): Boolean {
    if (uriStr == null) {
      return false
    }

    val uri = try {
      Uri.parse(uriStr)
    } catch (e: Exception) {
      JPLog.error(ArticleContentLog.tag, "Bad uri: $uriStr")
      return false
    }

    return when (uri.scheme?.lowercase(Locale.ROOT)) {
      "http", "https" -> handleExternalUri(uri)
      "itwatch" -> handleInternalUri(uri)
      // A link without a scheme is opened as http
      null -> handleExternalUri(Uri.parse("http://$uri"))
      "file" -> {
        Firebase.crashlytics.log("W/ArticleContentHolder handleUri: articleId: $articleId uri: $uri")
        true
      }
      else -> return false
    }
  }

  fun openArticle(articleId: String, uri: String? = null): Boolean {
    JPLog.debug(ArticleContentLog.tag, "openArticle articleId: $articleId")
    // handleInternalUri passes no uri, so internal links always open the article, even the one
    // already shown.
    if (uri != null && articleId == _articleId) {
      // A link into the article already shown is opened as a plain link
      return openExternalLink(uri)
    }
    itemView.context.openArticle(articleId)
    return true
  }

  fun setArticleIdValue(articleId: String?) {
    _articleId = articleId
  }
}
