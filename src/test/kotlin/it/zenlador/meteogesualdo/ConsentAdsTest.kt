package it.zenlador.meteogesualdo

import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Consent and ads: consent is asked at start, then the ad SDK starts and banners load. */
class ConsentAdsTest : AppTestBase() {
    @Test
    fun consentAtStartInitialisesAdsAndEachTrendCardHoldsABanner() {
        val initialized = AdMobManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        initialized.setBoolean(null, false)
        launchHome()
        assertTrue(initialized.getBoolean(null))
        assertEquals(3, views(AdView::class.java).size)
    }
}
