// Stand-in for Google's User Messaging Platform (consent) SDK, which no registry serves: only the
// members the app calls. No consent form is ever required and ads may always be requested; the
// privacy options form is a plain dialog that calls back when it closes.
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

object UserMessagingPlatform {
    private val consentInformation = object : ConsentInformation {
        override fun requestConsentInfoUpdate(
            activity: Activity,
            params: ConsentRequestParameters,
            onSuccess: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            onFailure: ConsentInformation.OnConsentInfoUpdateFailureListener
        ) = onSuccess.onConsentInfoUpdateSuccess()

        override fun canRequestAds() = true
    }

    fun getConsentInformation(context: Context): ConsentInformation = consentInformation

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(null)

    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        AlertDialog.Builder(activity)
            .setTitle("Privacy options")
            .setPositiveButton("OK", null)
            .setOnDismissListener { listener.onConsentFormDismissed(null) }
            .show()
    }
}
