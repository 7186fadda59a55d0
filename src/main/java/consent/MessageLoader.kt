/*
 * Fetches consent data: each method takes a raw response body and returns a Task that yields a
 * typed result. The empty companion object lets createMessageLoader be attached as an extension.
 */
package consent

import com.sourcepoint.cmplibrary.exception.CampaignType
import consentdata.CampaignState
import consentdata.ConsentMessage
import consentdata.Message
import task.Task

interface MessageLoader {
    companion object
    fun fetchMessage(body: String): Task<ConsentMessage>
    fun fetchCampaignMessage(
        body: String,
        campaignType: CampaignType,
    ): Task<CampaignState>
    fun fetchPreferences(body: String): Task<Message>
}
