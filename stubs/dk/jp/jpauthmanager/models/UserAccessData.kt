// Stand-in for the maker's sign-in library's access data: nobody is ever logged in and no access is ever granted.
package dk.jp.jpauthmanager.models

class UserAccessData {
    val isLoggedIn: Boolean = false
    val hasIPAccess: Boolean = false
    val hasDevicelimitBeenReached: Boolean = false
    val grantAccess: Boolean = false
    val grantAccessLight: Boolean = false
    val nameOfUser: String? = null
    val emailOfUser: String? = null
}
