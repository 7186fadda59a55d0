/*
 * Reads remote config on every access, so the value follows the most recently activated fetch.
 */
package app.remoteconfig

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

/**
 * Feature switches read from the active remote config values.
 */
object RemoteConfig {
    val syncJobAds: Boolean
        get() = Firebase.remoteConfig.getBoolean("sync_job_ads")
}
