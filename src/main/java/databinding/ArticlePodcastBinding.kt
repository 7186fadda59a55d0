/*
 * View binding for a podcast row: inflate creates the layout and delegates to bind, which casts
 * the root to LinearLayout and collects the image, title, date, position, duration and action
 * views.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import dk.watchmedier.itwatch.R

/** View binding of layout/article_podcast.xml. */
class ArticlePodcastBinding private constructor(
    val root: LinearLayout,
    val podcastImage: ImageView,
    val titleText: TextView,
    val dateText: TextView,
    val positionText: TextView,
    val durationText: TextView,
    val actionButton: FrameLayout,
    val actionIcon: ImageView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ArticlePodcastBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ArticlePodcastBinding {
            val root = inflater.inflate(R.layout.article_podcast, parent, false)
            // With attachToParent true but a null parent, nothing is attached and the binding is
            // still returned.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The return type is inferred, and the cast throws ClassCastException when the passed view
         * is not a LinearLayout.
         */
        @JvmStatic
        fun bind(view: View) = ArticlePodcastBinding(
            view as LinearLayout,
            view.findViewById(R.id.podcast_image),
            view.findViewById(R.id.title_text),
            view.findViewById(R.id.date_text),
            view.findViewById(R.id.position_text),
            view.findViewById(R.id.duration_text),
            view.findViewById(R.id.action_button),
            view.findViewById(R.id.action_icon),
        )
    }
}
