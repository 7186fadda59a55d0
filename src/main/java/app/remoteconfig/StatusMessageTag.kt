/*
 * Supplies the log tag, taken from the StatusMessageRepository class name.
 */
package app.remoteconfig

internal object StatusMessageTag {
    val TAG: String = StatusMessageRepository::class.java.simpleName
}
