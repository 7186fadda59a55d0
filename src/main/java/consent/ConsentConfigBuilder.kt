/*
 * A mutable holder filled in before showConsentMessage runs. That function shows one message per
 * campaign, in the order added, and keeps duplicates.
 */
package consent

import app.helpers.ConsentRegion

/**
 * Collects the consent platform account, property and campaigns the app asks consent for.
 */
class ConsentConfigBuilder {
    var accountId: Int = 0
    var propertyName: String = ""
    val campaigns: MutableList<ConsentRegion> = mutableListOf()

    fun addCampaign(region: ConsentRegion) {
        campaigns += region
    }
}
