/*
 * Placeholder row for content the app cannot show, offering a link to read the story on the linked
 * host.
 */
package app.article.podcast

import android.view.View
import app.article.content.ArticleContent
import app.article.content.UnsupportedContent
import databinding.UnsupportedContentBinding
import app.helpers.resetTextView
import app.text.HtmlFormatter
import java.lang.ref.WeakReference
import app.settings.TextSelectionSetting

class UnsupportedContentHolder(view: View) : ArticleContentHolder(view) {
  private val formatter = HtmlFormatter()

  /**
   * Content that is not UnsupportedContent, or that has no link, leaves the views as they are. The
   * text is an HTML anchor turned into styled text by the formatter, and the movement method sends
   * its tap through handleUri.
   */
  override fun bind(content: ArticleContent) {
    (content as? UnsupportedContent)?.link?.let { link ->
      val binding = UnsupportedContentBinding.bind(itemView)
      val href = """<a href=$link>Der er yderligere information/berigelse til historien, læs historien på ${link.host}.</a>"""
      binding.tvUnsupportedContentPlaceholder.setTextIsSelectable(TextSelectionSetting.enabled.get())
      binding.tvUnsupportedContentPlaceholder.text = href.trim()
      binding.tvUnsupportedContentPlaceholder.text = formatter.format(href, WeakReference(binding.tvUnsupportedContentPlaceholder))
      binding.tvUnsupportedContentPlaceholder.movementMethod = linkMovementMethod
    }
  }

  override fun unbind() {
    UnsupportedContentBinding.bind(itemView).tvUnsupportedContentPlaceholder.resetTextView()
  }

  companion object
}
