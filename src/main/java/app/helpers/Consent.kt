package app.helpers

import app.consent.GdprConsent

/**
 * A consent counts as valid once the platform gave it an id and a consent string.
 */
fun GdprConsent.isValid(): Boolean = !uuid.isNullOrBlank() && !euconsent.isNullOrBlank()
