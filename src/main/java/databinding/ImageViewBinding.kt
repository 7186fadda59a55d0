/*
 * View binding for the image viewer: inflate creates the layout, and bind casts the root to
 * FrameLayout and requires the BigImageView child.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.github.piasy.biv.view.BigImageView
import dk.watchmedier.itwatch.R

/** The views of R.layout.image_view. */
class ImageViewBinding private constructor(
    val root: FrameLayout,
    val bigImageView: BigImageView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ImageViewBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ImageViewBinding {
            val root = inflater.inflate(R.layout.image_view, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * A missing big_image_view id throws NullPointerException naming the resource, while a
         * root of another type throws ClassCastException first.
         */
        @JvmStatic
        fun bind(view: View): ImageViewBinding = ImageViewBinding(
                view as FrameLayout,
                view.requireArticleView(R.id.big_image_view),
            )
    }
}
