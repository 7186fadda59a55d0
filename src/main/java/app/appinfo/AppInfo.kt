package app.appinfo

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import dk.jp.android.app.JpApplication

/**
 * Retrieves and builds the [CallingAppInformation] object for this application.
 *
 * @return The [CallingAppInformation] object.
 */
internal fun Application.getCallingAppInfo(): CallingAppInformation = buildCallingAppInfo()

/**
 * Builds the [CallingAppInformation] object and returns it.
 *
 * @return The [CallingAppInformation] object.
 */
private fun Application.buildCallingAppInfo(): CallingAppInformation {
    val packageInfo = getPackageInfoOrNull()

    val appVersion = packageInfo?.versionName
    // Becomes the text "null" when the package info is unavailable
    val appBuildNumber = packageInfo?.let {
        // longVersionCode exists only from API 28 (P), so older devices widen the int versionCode
        // to Long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong()
    }.toString()

    return CallingAppInformation(
        appOS = "Android",
        appVersion = appVersion,
        appBuildNumber = appBuildNumber
    )
}

/**
 * Any failure from the package manager becomes null, so callers get null version fields instead of
 * an exception.
 */
private fun Application.getPackageInfoOrNull(): PackageInfo? {
    val pkg = applicationContext.packageName
    return try {
        packageManager.getPackageInfo(pkg, 0)
    } catch (e: Exception) {
        null
    }
}

/**
 * Builds a text footer for support messages, led by blank lines and a divider. The app name stays
 * empty if the label lookup fails.
 */
fun Application.buildSupportInfo(): String {
    var appName: CharSequence = ""
    val pm = applicationContext.packageManager
    try {
        val ai: ApplicationInfo = pm.getApplicationInfo(applicationContext.getApplicationInfo().packageName, 0)
        appName = pm.getApplicationLabel(ai)
    } catch (e: PackageManager.NameNotFoundException) {
        // The app name stays empty
    }
    val pkg = applicationContext.packageName
    return "\n\n" +
            "\n----------------------------------------------------\n" +
            "App: " + appName + " (" + pkg + ")" +
            "\nVersion: " + JpApplication.version +
            "\nDevice: " + Build.MANUFACTURER + ", " + Build.MODEL +
            "\nOS: " + Build.VERSION.RELEASE
}
