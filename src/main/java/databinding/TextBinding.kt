/*
 * Wraps an inflated text item: bind casts the root to LinearLayout and requires five text views
 * (title, teaser, timestamp, subline label and subline), throwing NullPointerException naming the
 * first missing id. No inflate is provided.
 */
package databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import dk.watchmedier.itwatch.R

/** The views of R.layout.text. */
class TextBinding private constructor(
    val root: LinearLayout,
    val tvTitle: TextView,
    val tvTeaser: TextView,
    val tvTimestamp: TextView,
    val tvSublineLabel: TextView,
    val tvSubline: TextView,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): TextBinding = TextBinding(
                view as LinearLayout,
                view.requireArticleView(R.id.tv_title),
                view.requireArticleView(R.id.tv_teaser),
                view.requireArticleView(R.id.tv_timestamp),
                view.requireArticleView(R.id.tv_subline_label),
                view.requireArticleView(R.id.tv_subline),
            )
    }
}
