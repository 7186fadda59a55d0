/*
 * View binding for a service page: inflate creates the layout, and bind casts its ScrollView root
 * and finds the body text view.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import dk.watchmedier.itwatch.R

/** View binding of layout/service_page.xml. */
class ServicePageBinding private constructor(
    val root: ScrollView,
    val body: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ServicePageBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ServicePageBinding {
            val root = inflater.inflate(R.layout.service_page, parent, false)
            // Attachment comes after inflation, so the root already carries layout params from the
            // parent, and a null parent skips the step.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): ServicePageBinding {
            val root = view as ScrollView
            return ServicePageBinding(
                root,
                root.findViewById(R.id.body)
            )
        }
    }
}
