// Stand-in for the consent library's (Sourcepoint) state of one campaign as the consent service answered it.
package consentdata

import com.sourcepoint.cmplibrary.exception.CampaignType
import org.json.JSONObject

data class CampaignState(
    val response: JSONObject,
    val userConsent: String,
    val uuid: String,
    val localState: String,
    val type: CampaignType,
)
