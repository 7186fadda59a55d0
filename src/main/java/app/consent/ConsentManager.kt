package app.consent

import app.helpers.isValid
import dk.jp.android.app.JpApplication

/**
 * Reads the consent stored by JpApplication.
 */
object ConsentManager {
    private val consent: GdprConsent?
        get() = JpApplication.getOrCreateInstance().getConsent()

    fun isGranted(): Boolean = consent?.isValid() == true

    fun consents(): Map<String, Boolean> = consent?.vendorGrants.orEmpty()
}
