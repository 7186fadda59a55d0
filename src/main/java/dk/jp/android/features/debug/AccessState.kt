/*
 * Lists six access states as plain enum constants with no behaviour.
 */
package dk.jp.android.features.debug

enum class AccessState {
	REAL_STATE,
	SUBSCRIBER_ACCESS,
	SUBSCRIBER_ACCESS_LIGHT,
	SUBSCRIBER_DEVICE_LIMIT_REACHED,
	LOGGED_IN,
	LOGGED_OUT
}
