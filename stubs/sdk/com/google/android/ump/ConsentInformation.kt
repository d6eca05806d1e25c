// Stand-in for the User Messaging Platform SDK (see UserMessagingPlatform.kt).
package com.google.android.ump

import android.app.Activity

/**
 * Declares only these members, while the real SDK interface also has getConsentStatus and reset.
 */
interface ConsentInformation {
    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    )

    fun canRequestAds(): Boolean
}
