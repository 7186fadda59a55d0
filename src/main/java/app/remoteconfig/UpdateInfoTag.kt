/*
 * Supplies the log tag, taken from the UpdateInfoRepository class name.
 */
package app.remoteconfig

internal object UpdateInfoTag {
    val TAG: String = UpdateInfoRepository::class.java.simpleName
}
