/*
 * Holds the platform, version name and build number reported as the calling app.
 */
package app.appinfo

data class CallingAppInformation(
    val appOS: String? = null,
    val appVersion: String? = null,
    val appBuildNumber: String? = null
)
