package app.helpers

import android.view.View

/** The query trimmed, with runs of whitespace made single spaces; null when nothing is left. */
fun String.normalizeQuery(): String? = trim().replace(Regex("\\s+"), " ").takeIf { it.isNotEmpty() }

/** The form search rows call: [text] with the lock mark in front when [locked]. */
fun applyLockedText(view: View, text: String?, locked: Boolean, isSimple: Boolean): CharSequence? =
    view.applyLockedState(text, !locked, isSimple)
