// Stand-in for the maker's sign-in library's description of this device.
package dk.jp.jpauthmanager.models

data class DeviceInformation(val applicationId: String, val friendlyName: String)
