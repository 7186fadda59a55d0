// Stand-in for the consent library's (Sourcepoint) decoder of a preferences response.
package consentparser

import consentdata.JsonUtils
import consentdata.Message
import org.json.JSONObject

object PreferencesDecoder {
    fun parse(json: String): Message = Message(JsonUtils.toMap(JSONObject(json)))
}
