// Stand-in for the consent library's (Sourcepoint) campaign kinds.
package com.sourcepoint.cmplibrary.exception

enum class CampaignType { GDPR, CCPA }
