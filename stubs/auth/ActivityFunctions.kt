// Stand-in for the maker's sign-in library's activity callback interface.
package auth

/**
 * Implemented by the activity that sign-in flows are started from; handed to [AuthManager] weakly.
 */
interface ActivityFunctions
