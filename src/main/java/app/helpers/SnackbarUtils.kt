/*
 * Builds and styles Material snackbars. makeSnackbar lets the text wrap, styleSnackbar recolours
 * the background, action button and text, and View.showMessage shows a long unstyled snackbar at
 * once.
 */
package app.helpers

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.google.android.material.snackbar.Snackbar
import dk.watchmedier.itwatch.R
import kotlin.math.roundToInt

/**
 * The default button colour is looked up on every call from the snackbar view's context.
 */
fun Snackbar.styleSnackbar(buttonColor: Int = ContextCompat.getColor(view.context, R.color.colorPrimary)) : Snackbar {
    val res = context.resources

    view.setBackgroundColor(
        ContextCompat.getColor(view.context, R.color.status_message_background_color)
    )
    // Each part is styled only if the layout has that id; a missing one is skipped.
    view.findViewById<Button>(R.id.snackbar_action)?.let { button ->
        button.setBackgroundColor(buttonColor)
        // 10 dp in pixels; density 2.0 gives 20 px on each side.
        val padding = (10 * res.displayMetrics.density).roundToInt()
        button.setPadding(padding, 0, padding, 0)
    }
    view.findViewById<TextView>(R.id.snackbar_text)?.let { text ->
        TextViewCompat.setTextAppearance(text, R.style.ArticleText)
        // Caps long messages at six lines.
        text.maxLines = 6
    }
    // After the text appearance, whose dark article colour would leave the text unreadable.
    this.setTextColor(ContextCompat.getColor(view.context, R.color.whiteNoAlpha))
    // Returns the same snackbar so calls can chain before show().
    return this
}

fun View.makeSnackbar(message: String, duration: Int) = Snackbar.make(this, message, duration).apply {
    // Allows the message to wrap instead of staying on one line.
    view.findViewById<TextView>(R.id.snackbar_text).let {text ->
        text.setSingleLine(false)
    }
}

fun View.showMessage(text: String, extra: String? = null) = this.makeSnackbar(text, Snackbar.LENGTH_LONG).show()
