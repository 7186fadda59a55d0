/*
 * Binds a text article block by formatting its text through HtmlFormatter into the content view
 * and showing the description as a subtitle. Both views follow the text selection setting, and
 * links stay clickable.
 */
package app.article.podcast

import android.view.View
import java.lang.ref.WeakReference
import databinding.SelectableTextBinding
import app.settings.textSelectionSetting
import app.article.content.ArticleContent
import app.article.content.TextContent
import app.text.HtmlFormatter

class SelectableTextHolder(view: View) : ArticleContentHolder(view) {

    private val formatter = HtmlFormatter()

    override fun bind(content: ArticleContent) {
        SelectableTextBinding.bind(itemView).also {
            // Null text clears the content view.
            it.contentView.text = (content as TextContent).text?.let { text ->
                formatter.format(
                    text,
                    WeakReference(it.contentView)
                )
            }
            it.subtitleView.text = content.description
            // The setting is read at each bind, so rebound holders pick up a changed setting.
            it.contentView.setTextIsSelectable(textSelectionSetting().get())
            it.subtitleView.setTextIsSelectable(textSelectionSetting().get())
            // Set after the selection flag, which replaces the movement method with one that ignores links.
            it.contentView.movementMethod = linkMovementMethod()
        }
    }

}
