/*
 * Row hosting an embedded web view whose height depends on screen orientation.
 */
package app.article.podcast

import android.view.View
import app.article.content.ArticleContent
import app.article.content.WebContent
import dk.jp.android.utils.JPWebView
import dk.watchmedier.itwatch.R

class WebContentHolder(view: View) : ArticleContentHolder(view) {
  override fun bind(content: ArticleContent) {
    // The holder is taken out of recycling, so this web view is not reused for other rows.
    setIsRecyclable(false)
    itemView.findViewById<JPWebView>(R.id.web_content_webview)?.let {
      // The height is fixed before setup, as both the minimum and the layout height.
      val mh = it.calculateMinHeight(itemView.resources.configuration.orientation)
      it.minimumHeight = mh
      it.layoutParams.height = mh
      it.setupWebViewOnBind(content as WebContent)
    }
  }

  fun updateHeight() {
    itemView.findViewById<JPWebView>(R.id.web_content_webview)?.let {
      it.adjustHeight(it.height, itemView.resources.configuration.orientation)
    }
  }
}
