// Stand-in for the consent library's (Sourcepoint) decoder of a consent message response.
package consentparser

import consentdata.ConsentMessage
import consentdata.JsonUtils
import org.json.JSONObject

object ConsentMessageDecoder {
    @Suppress("UNCHECKED_CAST")
    fun parse(json: String): ConsentMessage {
        val message = JsonUtils.toMap(JSONObject(json))
        val campaigns = (message["campaigns"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { it as Map<String, Any?> }
        val localState = message["localState"]?.let { if (it is Map<*, *>) JSONObject(it).toString() else it.toString() }
        return ConsentMessage(campaigns, localState.orEmpty())
    }
}
