package databinding

import android.view.View

/** The view with [id] under this root, as the generated bindings look it up: missing is an error. */
internal fun <T : View> View.requireArticleView(id: Int): T =
    findViewById(id) ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))
