// Stand-in for the maker's sign-in library's manager: nobody is ever logged in and no access is granted.
package auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dk.jp.common.JPLog
import dk.jp.jpauthmanager.models.UserAccessData
import java.lang.ref.WeakReference

/**
 * The app's side of sign-in. The sign-in service is a stand-in: nobody is ever logged in, no
 * subscriber access is granted, and the paywall stays in force.
 */
class AuthManager {
    private val tag = "AuthManager"
    private val mutableUserAccessData = MutableLiveData(UserAccessData())
    private var activityFunctions = WeakReference<ActivityFunctions>(null)

    val userAccessData: LiveData<UserAccessData>
        get() = mutableUserAccessData

    val isLoggedIn: Boolean
        get() = mutableUserAccessData.value?.isLoggedIn == true

    val hasDeviceLimitReached: Boolean
        get() = mutableUserAccessData.value?.hasDevicelimitBeenReached == true

    val userInfo: String
        get() = mutableUserAccessData.value.let { "loggedIn=${it?.isLoggedIn}, name=${it?.nameOfUser}, email=${it?.emailOfUser}" }

    /** Asks the sign-in service for the current access; the stand-in answers with no access. */
    fun refreshSession() {
        JPLog.d(tag, "refreshSession")
        mutableUserAccessData.postValue(UserAccessData())
    }

    fun signOut() {
        JPLog.d(tag, "signOut")
        mutableUserAccessData.postValue(UserAccessData())
    }

    /** The activity a sign-in flow would start from; held weakly. */
    fun registerActivityFunctions(activityFunctionsReference: WeakReference<ActivityFunctions>) {
        activityFunctions = activityFunctionsReference
        JPLog.d(tag, "sign-in requested; the sign-in stand-in signs nobody in")
    }
}
