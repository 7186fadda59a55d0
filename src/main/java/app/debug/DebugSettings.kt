/*
 * Holds process-wide debug switches: an enabled flag and an access state.
 */
package app.debug

import dk.jp.android.features.debug.AccessState

object DebugSettings {
    var isEnabled = false
    @JvmName("isEnabledNow") fun isEnabled() = isEnabled
    var state: AccessState = AccessState.REAL_STATE
}
