// Stand-in for the consent library's (Sourcepoint) state of one campaign as the consent service answered it.
package consentdata

import campaign.CampaignType
import org.json.JSONObject

data class CampaignState(
    val response: JSONObject,
    val localData: String,
    val sampleId: String,
    val localState: String,
    val type: CampaignType,
)
