/*
 * Exposes the AuthManager's user-access LiveData. The reference is taken once at construction and
 * shared, not copied.
 */
package base

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import auth.AuthManager
import dk.jp.jpauthmanager.models.UserAccessData

/**
 * A view model that shows the user's access, as [AuthManager] reports it.
 */
abstract class BaseViewModel(
    authManager: AuthManager,
    localBroadcastManager: LocalBroadcastManager
) : ViewModel() {

    val userAccessLiveData: LiveData<UserAccessData> = authManager.userAccessData

    /**
     * Java callers see this method as userAccessData().
     */
    @JvmName("userAccessData")
    fun getUserAccessData(): LiveData<UserAccessData> = userAccessLiveData
}
