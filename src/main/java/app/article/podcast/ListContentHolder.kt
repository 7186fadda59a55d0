/*
 * Shows a list element as a column of inflated row views, each with a marker and HTML-formatted
 * text. Ordered lists get numbers such as "1." and "2."; unordered lists get a bullet drawable on
 * the left of the marker view.
 */
package app.article.podcast

import android.view.View
import databinding.ListBinding
import databinding.ArticleContentListElementBinding
import dk.watchmedier.itwatch.R
import app.text.HtmlFormatter
import java.lang.ref.WeakReference
import app.article.content.ArticleContent
import app.article.content.ListItem

class ListContentHolder(itemView: View) : ArticleContentHolder(itemView) {
    private val formatter = HtmlFormatter()
    override fun bind(element: ArticleContent) {
        val binding = ListBinding.bind(itemView)
        // Rows from an earlier bind are removed first, so a recycled holder does not pile up rows.
        binding.listContentLayout.removeAllViews()
        val item = element as ListItem
        item.items.forEach { listItemElement ->
            val elementView =
                View.inflate(itemView.context, R.layout.article_content_list_element, null)
            binding.listContentLayout.addView(elementView)
            val elementBinding = ArticleContentListElementBinding.bind(elementView)
            if (item.ordered) {
                // The number is the item's indexOf position plus one: for items a, b, c, item b
                // shows "2.".
                elementBinding.tvNumber.text = "${item.items.indexOf(listItemElement) + 1}."
            } else {
                elementBinding.tvNumber.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bullet, 0, 0, 0)
            }
            val htmlText = listItemElement.html()
            // The formatter is given only a weak reference to this row's text view.
            elementBinding.tvText.text = formatter.formatHtml(htmlText, WeakReference(elementBinding.tvText))
            elementBinding.tvText.movementMethod = linkMovementMethod()
        }
    }
}
