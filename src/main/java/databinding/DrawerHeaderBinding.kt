/*
 * View binding for the drawer header: inflate creates the layout and hands it to bind, which casts
 * the root to LinearLayoutCompat and gathers the two buttons, the user container and text, and
 * ipAccess.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import dk.watchmedier.itwatch.R

/** View binding of layout/drawer_header.xml. */
class DrawerHeaderBinding private constructor(
    val root: LinearLayoutCompat,
    val topButton: Button,
    val bottomButton: Button,
    val userContainer: LinearLayout,
    val userText: TextView,
    val ipAccess: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DrawerHeaderBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DrawerHeaderBinding {
            val root = inflater.inflate(R.layout.drawer_header, parent, false)
            // Attaching happens after inflation, so the parent receives a view whose layout params
            // were already derived from it, and a null parent skips the step.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): DrawerHeaderBinding {
            // A root of any other type throws ClassCastException before any lookup.
            val root = view as LinearLayoutCompat
            return DrawerHeaderBinding(
                root,
                root.findViewById(R.id.top_button),
                root.findViewById(R.id.bottom_button),
                root.findViewById(R.id.user_container),
                root.findViewById(R.id.user_text),
                root.findViewById(R.id.ip_access)
            )
        }
    }
}
