/*
 * View binding for the toolbar: inflate creates the layout, and bind casts the root to the
 * AppCompat Toolbar and then looks up the logo image, title text and search view.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import dk.watchmedier.itwatch.R

/** View binding of layout/toolbar.xml. */
class ToolbarBinding private constructor(
    val root: Toolbar,
    val logo: ImageView,
    val title: TextView,
    val searchView: SearchView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ToolbarBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ToolbarBinding {
            // The parent supplies layout params only, and attaching is left to the flag.
            val root = inflater.inflate(R.layout.toolbar, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): ToolbarBinding {
            // The cast requires androidx.appcompat.widget.Toolbar, so a platform Toolbar root
            // would throw ClassCastException.
            val root = view as Toolbar
            return ToolbarBinding(
                root,
                root.findViewById(R.id.logo),
                root.findViewById(R.id.title),
                root.findViewById(R.id.search_view)
            )
        }
    }
}
