/*
 * Shows one consent message per configured campaign and stores any consent the answer yields. Each
 * answer body is read through a newly created MessageLoader. On success, the userConsent JSON is
 * parsed into GdprConsent and passed to the application. On failure, the error is logged to
 * Crashlytics and nothing is stored.
 */
package consent

import android.app.Activity
import app.consent.GdprConsent
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.sourcepoint.cmplibrary.ConsentPlatform
import dk.jp.android.app.JpApplication
import dk.jp.common.JPLog
import task.Task

/**
 * Shows the consent platform's message for each campaign of [config]; the user's answer is kept through
 * JpApplication.setConsent.
 */
fun Activity.showConsentMessage(config: ConsentConfigBuilder) {
    // Each ConsentRegion name must match a CampaignType name, since valueOf throws otherwise.
    config.campaigns.map { CampaignType.valueOf(it.name) }.forEach { type ->
        ConsentPlatform.showMessage(this, config.accountId, config.propertyName, type) { body ->
            MessageLoader.createMessageLoader().readConsent(body, type)?.let { JpApplication.getInstance().setConsent(it) }
        }
    }
}

/** The user's consent in the campaign answer [body], or null (logged) when the answer holds none. */
fun MessageLoader.readConsent(body: String, type: CampaignType): GdprConsent? =
    when (val state = fetchCampaignMessage(body, type)) {
        is Task.Success -> Gson().fromJson(state.value.userConsent, GdprConsent::class.java)
        is Task.Failure -> null.also { JPLog.logException(Firebase.crashlytics, "Consent", state.error, "unreadable answer") }
    }
