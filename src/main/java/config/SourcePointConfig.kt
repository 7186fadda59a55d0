/*
 * Reads the flag from Firebase remote config on every access, so it follows the most recently
 * activated values.
 */
package config

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

/**
 * Whether the SourcePoint consent platform is in use, as the active remote config says.
 */
object SourcePointConfig {
    val sourcePointEnabled: Boolean
        get() = Firebase.remoteConfig.getBoolean("sourcepoint_enabled")
}
