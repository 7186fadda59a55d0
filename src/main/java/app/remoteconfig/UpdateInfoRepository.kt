/*
 * Fetches and activates remote config, then publishes the normalized update_info value. The
 * companion LiveData is shared by every instance and observer.
 */
package app.remoteconfig

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.helpers.normalize
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get
import dk.jp.common.JPLog

class UpdateInfoRepository(private val remoteConfig: FirebaseRemoteConfig) {
    companion object {
        private val mutableUpdateInfo = MutableLiveData<String>()

        val updateInfo: LiveData<String>
            get() = mutableUpdateInfo
    }

    private fun onUpdateFetched(success: Boolean) {
        remoteConfig["update_info"].asString().normalize().let {
            // Setting only on change keeps repeated fetches of the same text from re-notifying
            // observers. The initial value is null, so the first successful fetch always sets it.
            if (it != mutableUpdateInfo.value) {
                mutableUpdateInfo.value = it
            }
        }
    }

    private fun onUpdateFetchFailed(exception: Exception) {
        JPLog.logError(UpdateInfoTag.TAG, "Failed to fetch update information: $exception")
    }

    fun fetchUpdateInfo() {
        remoteConfig.fetchAndActivate()
            .addOnSuccessListener (::onUpdateFetched)
            .addOnFailureListener (::onUpdateFetchFailed)
    }

    /**
     * Another name for fetchUpdateInfo with the same behavior.
     */
    fun checkForUpdates() = fetchUpdateInfo()
}
