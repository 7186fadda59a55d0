/*
 * Wraps an inflated image item: bind casts the root to LinearLayout and requires the image and
 * caption views, throwing with the missing id's resource name.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import dk.watchmedier.itwatch.R

/** The views of R.layout.image. */
class ImageBinding private constructor(
    val root: LinearLayout,
    val img: ImageView,
    val caption: TextView,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): ImageBinding = ImageBinding(
                view as LinearLayout,
                view.requireArticleView(R.id.img),
                view.requireArticleView(R.id.caption),
            )
    }
}
