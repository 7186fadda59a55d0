/*
 * View binding for the drawer menu: inflate creates the layout, and bind casts its root to
 * NavigationView and then looks up the navigation view by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.navigation.NavigationView
import dk.watchmedier.itwatch.R

/** View binding of layout/drawer_menu.xml. */
class DrawerMenuBinding private constructor(
    val root: NavigationView,
    val navigation: NavigationView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DrawerMenuBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DrawerMenuBinding {
            val root = inflater.inflate(R.layout.drawer_menu, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): DrawerMenuBinding {
            val root = view as NavigationView
            // findViewById also checks the root itself, so if the root carries the navigation id,
            // both fields refer to the same view.
            return DrawerMenuBinding(
                root,
                root.findViewById(R.id.navigation)
            )
        }
    }
}
