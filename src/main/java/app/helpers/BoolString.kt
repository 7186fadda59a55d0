/*
 * Maps a Boolean to the lowercase text yes or no.
 */
package app.helpers

fun Boolean.toYesNo() = if (this) "yes" else "no"
