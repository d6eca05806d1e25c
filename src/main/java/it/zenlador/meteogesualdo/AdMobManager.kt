/*
 * Starts Mobile Ads SDK setup from a singleton, and skips the call once the completion callback
 * has set the flag.
 */
package it.zenlador.meteogesualdo

import android.content.Context
import com.google.android.gms.ads.MobileAds

object AdMobManager {
    private var initialized = false

    fun initialize(context: Context) {
        if (initialized) return
        MobileAds.initialize(context) {
            initialized = true
        }
    }
}
