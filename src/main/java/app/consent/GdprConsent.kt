package app.consent

/**
 * The user's GDPR consent as the consent platform returned it; stored as JSON by JpApplication.
 */
data class GdprConsent(
    val uuid: String? = null,
    val euconsent: String? = null,
    val applies: Boolean = true,
    val vendorGrants: Map<String, Boolean> = emptyMap(),
    val acceptedCategories: List<String> = emptyList(),
)
