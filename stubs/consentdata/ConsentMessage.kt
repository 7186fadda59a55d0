// Stand-in for the consent library's (Sourcepoint) consent message: the campaigns it holds and the local state.
package consentdata

data class ConsentMessage(
    val campaigns: List<Map<String, Any?>>,
    val localState: String,
)
