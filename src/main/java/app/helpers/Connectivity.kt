/*
 * Answers whether the process has a connected active network, using the application instance's
 * ConnectivityManager, so callers pass no context. isOffline is its negation and isConnected its
 * alias.
 */
package app.helpers

import android.content.Context
import android.net.ConnectivityManager
import dk.jp.android.app.JpApplication

/**
 * Whether the device has a connected network right now.
 */
object Connectivity {
    @JvmStatic
    @Suppress("DEPRECATION") // activeNetworkInfo is the form that answers on every API level from 21
    fun isOnline(): Boolean {
        val manager = JpApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isOffline(): Boolean = !isOnline()

    @JvmStatic
    fun isConnected(): Boolean = isOnline()
}
