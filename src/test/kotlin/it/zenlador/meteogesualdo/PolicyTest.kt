/*
 * Reads the HTML that the Privacy Policy screen loads into its single WebView, checks the policy
 * text and the fallback, and opens the consent options.
 */
package it.zenlador.meteogesualdo

import android.webkit.WebView
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Privacy Policy: the policy page, its fallback and the consent options. */
class PolicyTest : AppTestBase() {
    private fun policyHtml(): String {
        launchHome()
        navigate("Privacy Policy")
        waitForText("Gestisci consenso annunci")
        // Robolectric's shadow records the data last passed to loadDataWithBaseURL.
        return shadowOf(views(WebView::class.java).single()).lastLoadDataWithBaseURL.data
    }

    @Test
    fun showsThePolicyAndOpensThePrivacyOptions() {
        val html = policyHtml()
        listOf(
            "<h1>Privacy Policy di Meteo Gesualdo</h1>",
            "Come l'app tratta i dati e gli annunci.",
            "Ultima revisione: 2026-11-30",
            "<h2>Dati raccolti</h2>"
        ).forEach { assertTrue(it, html.contains(it)) }

        text("Gestisci consenso annunci").performClick()
        // The privacy options form appears as the latest dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aFailedLoadShowsTheFallback() {
        // Without policy.json the load fails and the fallback text is used.
        dataFile("policy.json").delete()
        assertTrue(policyHtml().contains("Impossibile caricare la Privacy Policy."))
    }
}
