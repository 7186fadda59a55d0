/*
 * View binding for the podcast list: inflate creates the layout, and bind casts its FrameLayout
 * root and looks up the recycler view.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import dk.watchmedier.itwatch.R

/** View binding of layout/podcast_list.xml. */
class PodcastListBinding private constructor(
    val root: FrameLayout,
    val recyclerView: RecyclerView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): PodcastListBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PodcastListBinding {
            val root = inflater.inflate(R.layout.podcast_list, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The return type is inferred from the constructor call, and the cast to FrameLayout
         * throws ClassCastException for any other root.
         */
        @JvmStatic
        fun bind(view: View) = PodcastListBinding(
            view as FrameLayout,
            view.findViewById(R.id.recycler_view),
        )
    }
}
