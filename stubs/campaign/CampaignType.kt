// Stand-in for the consent library's (Sourcepoint) campaign kinds.
package campaign

enum class CampaignType { GDPR, CCPA }
