// Stand-in for the Google Mobile Ads SDK's banner size (see MobileAds.kt).
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** 320x50 dp. */
        val BANNER = AdSize(320, 50)
    }
}
