// Stand-in for the Google Mobile Ads SDK's banner view (see MobileAds.kt): a plain grey
// placeholder of the banner's size; loadAd fetches nothing.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId: String = ""
    private var adSize = AdSize.BANNER

    init {
        setBackgroundColor(Color.LTGRAY)
    }

    fun setAdSize(size: AdSize) {
        adSize = size
        requestLayout()
    }

    fun loadAd(request: AdRequest) = invalidate()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((adSize.width * density).toInt(), widthMeasureSpec),
            resolveSize((adSize.height * density).toInt(), heightMeasureSpec)
        )
    }
}
