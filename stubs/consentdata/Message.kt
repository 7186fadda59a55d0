// Stand-in for the consent library's (Sourcepoint) preferences message: its fields as the service sent them.
package consentdata

data class Message(val fields: Map<String, Any?>)
