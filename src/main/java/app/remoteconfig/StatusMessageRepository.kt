/*
 * Fetches and activates remote config, then publishes the normalized info_message value. The
 * LiveData lives in the companion, so every instance writes to the same value and all observers
 * share it.
 */
package app.remoteconfig

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.helpers.normalize
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get
import dk.jp.common.JPLog

class StatusMessageRepository(private val remoteConfig: FirebaseRemoteConfig) {
    companion object {
        private val mutableStatusMessage = MutableLiveData<String>()

        val statusMessage: LiveData<String>
            get() = mutableStatusMessage
    }

    private fun onStatusFetched(success: Boolean) {
        // The success flag is ignored, so the value is read even when another caller activated
        // first. It is set on every success, so observers are notified each time.
        mutableStatusMessage.value = remoteConfig["info_message"].asString().normalize()
    }

    private fun onStatusFetchFailed(exception: Exception) {
        JPLog.logError(StatusMessageTag.TAG, "Failed to fetch statusMessage: $exception")
    }

    fun fetchStatusMessage() {
        remoteConfig.fetchAndActivate()
            .addOnSuccessListener (::onStatusFetched)
            .addOnFailureListener (::onStatusFetchFailed)
    }
}
