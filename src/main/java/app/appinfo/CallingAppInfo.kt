/*
 * Gives the calling-app information a shorter alias and a top-level function that just forwards to
 * the Application extension.
 */
package app.appinfo

import android.app.Application

typealias CallingAppInfo = CallingAppInformation

/** The app's OS, version and build number, as sent with every server request. */
fun getCallingAppInfo(application: Application): CallingAppInfo = application.getCallingAppInfo()
