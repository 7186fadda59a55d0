/*
 * Supplies the log tag, taken from the OneTimeDialogService class name.
 */
package app.remoteconfig

object OneTimeDialogTag {
    val TAG: String = OneTimeDialogService::class.java.simpleName
}
