/*
 * Wraps an inflated image-content item: bind casts the root to LinearLayout and requires the image
 * and caption text views, and since there is no inflate here, the caller supplies the view.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import dk.watchmedier.itwatch.R

/** The views of R.layout.image_content. */
class ImageContentBinding private constructor(
    val root: LinearLayout,
    val img: ImageView,
    val tvImageCaption: TextView,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): ImageContentBinding = ImageContentBinding(
                view as LinearLayout,
                view.requireArticleView(R.id.img),
                view.requireArticleView(R.id.tv_image_caption),
            )
    }
}
