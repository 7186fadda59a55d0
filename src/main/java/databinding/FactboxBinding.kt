/*
 * Wraps a factbox item that is already inflated, so callers must supply the view, since there is
 * no inflate here. Bind casts the root to LinearLayout and requires the toggle row, header text,
 * collapse indicator, foreground gradient frame and collapsible recycler, throwing
 * NullPointerException with the resource name of the first one missing.
 */
package databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.watchmedier.itwatch.R

/** The views of R.layout.factbox. */
class FactboxBinding private constructor(
    val root: LinearLayout,
    val factboxToggle: LinearLayout,
    val tvFactboxHeader: TextView,
    val imgCollapsedIndicator: ImageView,
    val foregroundGradient: FrameLayout,
    val rvFactboxCollapsibleContent: RecyclerView,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): FactboxBinding = FactboxBinding(
                view as LinearLayout,
                view.requireArticleView(R.id.factbox_toggle),
                view.requireArticleView(R.id.tv_factbox_header),
                view.requireArticleView(R.id.img_collapsed_indicator),
                view.requireArticleView(R.id.foreground_gradient),
                view.requireArticleView(R.id.rv_factbox_collapsible_content),
            )
    }
}
