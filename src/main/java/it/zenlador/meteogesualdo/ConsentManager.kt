package it.zenlador.meteogesualdo

import android.app.Activity
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * Ad consent through the User Messaging Platform: ads are requested only once it allows them.
 */
object ConsentManager {

    fun requestConsent(activity: Activity, onReady: () -> Unit) {
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        // Consent given in an earlier session allows ads at once; the update below may allow
        // them later. onReady runs only the first time either path finds ads allowed.
        var ready = false
        val readyIfAllowed = {
            if (!ready && consentInformation.canRequestAds()) {
                ready = true
                onReady()
            }
        }

        consentInformation.requestConsentInfoUpdate(
            activity,
            ConsentRequestParameters.Builder().build(),
            {
                // Shows the consent form only when the user still has to answer it.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { readyIfAllowed() }
            },
            { readyIfAllowed() }
        )
        readyIfAllowed()
    }

    fun showPrivacyOptions(activity: Activity) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { }
    }
}
