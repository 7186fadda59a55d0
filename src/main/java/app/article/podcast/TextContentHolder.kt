/*
 * Shows a text block with a timestamp, a title, an optional subline and an optional HTML teaser,
 * hiding the views whose values are missing. The subline label appears only when there is both a
 * subline and a timestamp. Whether the timestamp, teaser and title can be selected follows the
 * text selection setting at bind time; applyStyles restyles those same three views.
 */
package app.article.podcast

import android.view.View
import androidx.core.text.HtmlCompat
import databinding.TextBinding
import app.article.content.ArticleContent
import app.article.content.TextItem
import app.settings.TextSelectionSetting
import app.helpers.ArticleIdUtils
import app.helpers.SpannedUtils
import app.helpers.TextViewStyler

class TextContentHolder(itemView: View) : ArticleContentHolder(itemView) {
    override fun bind(element: ArticleContent) {
        val binding = TextBinding.bind(itemView)
        val item = element as TextItem

        binding.tvTimestamp.text = item.timestamp

        // The subline is cleaned before the blank check, so a value that is blank after cleaning
        // hides both views.
        val subline = item.subline?.run { ArticleIdUtils.clean(this) }
        if (subline.isNullOrBlank()) {
            binding.tvSubline.visibility = View.GONE
            binding.tvSublineLabel.visibility = View.GONE
        } else {
            binding.tvSubline.visibility = View.VISIBLE
            // This reads the timestamp view's text, which is why the timestamp is assigned above
            // first.
            binding.tvSublineLabel.visibility =
                if (binding.tvTimestamp.text.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        binding.tvSubline.text = subline

        // The teaser is parsed as legacy-mode HTML and normalized. A null teaser, or one that is
        // empty after normalizing, hides the view and sets the text to ""; otherwise the view is
        // shown with the styled text.
        val teaserText = item.teaser?.run {
            HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
                .run(SpannedUtils::normalize)?.run { if (isEmpty()) null else this }
        }
            ?.also { binding.tvTeaser.visibility = View.VISIBLE }
            ?: run {
                binding.tvTeaser.visibility = View.GONE
                ""
            }

        binding.tvTeaser.text = teaserText
        binding.tvTitle.text = item.title

        // The setting is read on each bind, so a change applies to rows as they are bound again.
        binding.tvTimestamp.setTextIsSelectable(TextSelectionSetting.enabled.get())
        binding.tvTeaser.setTextIsSelectable(TextSelectionSetting.enabled.get())
        binding.tvTitle.setTextIsSelectable(TextSelectionSetting.enabled.get())
    }

    override fun applyStyles() {
        val binding = TextBinding.bind(itemView)
        TextViewStyler.applyStyle(binding.tvTimestamp)
        TextViewStyler.applyStyle(binding.tvTeaser)
        TextViewStyler.applyStyle(binding.tvTitle)
    }
}
