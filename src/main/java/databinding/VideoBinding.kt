/*
 * Holds typed references to the video layout's views, so callers reach the player, thumbnail and
 * captions without their own lookups. Both inflate paths end in bind, which takes an already
 * inflated root and fetches each child by its id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import dk.watchmedier.itwatch.R

/** The views of R.layout.video. */
class VideoBinding private constructor(
    val root: FrameLayout,
    val aspectRatioLayout: AspectRatioFrameLayout,
    val videoPlayer: PlayerView,
    val imgThumb: ImageView,
    val tvVideoCaption: TextView,
    val tvCaption: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VideoBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VideoBinding {
            // Inflating against the parent gives the root layout params from that parent, while
            // attaching is left to the next line. With attachToParent true but no parent, the view
            // stays unattached.
            val root = inflater.inflate(R.layout.video, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The root must be a FrameLayout; any other root view fails the cast here.
         */
        @JvmStatic
        fun bind(view: View): VideoBinding = VideoBinding(
                view as FrameLayout,
                view.requireArticleView(R.id.aspect_ratio_layout),
                view.requireArticleView(R.id.video_player),
                view.requireArticleView(R.id.img_thumb),
                view.requireArticleView(R.id.tv_video_caption),
                view.requireArticleView(R.id.tv_caption),
            )
    }
}
