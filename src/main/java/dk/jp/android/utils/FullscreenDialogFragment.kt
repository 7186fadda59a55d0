/*
 * Gives subclasses a title-less dialog in the full-screen style.
 */
package dk.jp.android.utils

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import dk.watchmedier.itwatch.R

/** A dialog fragment that covers the whole screen, e.g. for an image or a video. */
open class FullscreenDialogFragment : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate because the style has to be in place before the dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.FullscreenDialog)
    }
}
