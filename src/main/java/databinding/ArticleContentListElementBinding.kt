/*
 * Holds the number and text views of one list element: bind casts the root to LinearLayout and
 * requires both children, throwing with the missing id's resource name.
 */
package databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import dk.watchmedier.itwatch.R

/** The views of R.layout.article_content_list_element. */
class ArticleContentListElementBinding private constructor(
    val root: LinearLayout,
    val tvNumber: TextView,
    val tvText: TextView,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): ArticleContentListElementBinding = ArticleContentListElementBinding(
                view as LinearLayout,
                view.requireArticleView(R.id.tv_number),
                view.requireArticleView(R.id.tv_text),
            )
    }
}
