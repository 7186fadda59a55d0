// Stand-in for the consent library's (Sourcepoint) JSON helpers: JSONObject <-> nested maps and lists.
package consentdata

import org.json.JSONArray
import org.json.JSONObject

object JsonUtils {
    fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { fromJson(json.get(it)) }

    fun toJsonObject(map: Map<String, Any?>): JSONObject = JSONObject(map)

    fun getValue(map: Map<String, Any?>, key: String): Any? = map[key]

    @Suppress("UNCHECKED_CAST")
    fun getMap(map: Map<String, Any?>, key: String): Map<String, Any?>? = map[key] as? Map<String, Any?>

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
