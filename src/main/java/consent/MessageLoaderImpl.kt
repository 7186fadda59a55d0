/*
 * Implements MessageLoader by wrapping each parse in TaskFactory.create, so the decoding runs
 * inside the Task rather than at call time. Message and preference bodies go to their decoders.
 * Campaign bodies are read with org.json into a CampaignState.
 */
package consent

import com.sourcepoint.cmplibrary.exception.CampaignType
import consentdata.CampaignState
import consentdata.ConsentMessage
import consentdata.JsonUtils
import consentdata.Message
import consentparser.ConsentMessageDecoder
import consentparser.PreferencesDecoder
import org.json.JSONObject
import task.Task
import taskfactory.TaskFactory

class MessageLoaderImpl : MessageLoader {
    override fun fetchMessage(body: String): Task<ConsentMessage> =
        TaskFactory.create {
            ConsentMessageDecoder.parse(json = body)
        }

    override fun fetchCampaignMessage(
        body: String,
        campaignType: CampaignType,
    ): Task<CampaignState> =
        TaskFactory.create {
            // The JSONObject constructor throws JSONException on malformed bodies.
            val response = JSONObject(body)
            val message = JsonUtils.toMap(JSONObject(body))
            // A missing localState becomes an empty JSON object, so localState is serialized as
            // "{}".
            val local =
                JsonUtils.getMap(message, "localState")?.let {
                    JsonUtils.toJsonObject(it)
                } ?: JSONObject()
            // A missing uuid falls back to the literal "invalid".
            val uuid = JsonUtils.getValue(message, "uuid") as String? ?: "invalid"
            response.get("userConsent")
            CampaignState(
                response = JSONObject(body),
                userConsent = response.get("userConsent").toString(),
                uuid = uuid,
                localState = local.toString(),
                type = campaignType,
            )
        }

    override fun fetchPreferences(body: String): Task<Message> {
        return TaskFactory.create {
            PreferencesDecoder.parse(body)
        }
    }
}
