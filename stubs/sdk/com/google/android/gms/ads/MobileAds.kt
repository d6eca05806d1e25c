// Stand-in for the Google Mobile Ads SDK, which no registry serves: only the members the app
// calls. Nothing is fetched; initialisation completes at once.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun interface OnInitializationCompleteListener {
        fun onInitializationComplete()
    }

    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete()
    }
}
