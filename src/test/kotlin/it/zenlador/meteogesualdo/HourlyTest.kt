package it.zenlador.meteogesualdo

import androidx.compose.ui.test.performClick
import com.google.android.gms.ads.AdView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test

/** Hourly ("Ora per ora"): day tabs, hour cards, banners and the empty state. */
class HourlyTest : AppTestBase() {
    private fun openHourly() {
        // The sample feed starts on 2026-12-17: its two days become today and tomorrow.
        dataFile("forecast.json").writeText(Regex("2026-12-1[78]").replace(dataFile("forecast.json").readText()) {
            dateFromToday(if (it.value.endsWith("7")) 0 else 1)
        })
        launchHome()
        navigate("Ora per ora")
        waitForText("Previsioni orarie")
    }

    @Test
    fun dayTabsHourCardsDetailsAndBanners() {
        openHourly()
        textMatching("Aggiornate alle \\d\\d:\\d\\d:\\d\\d")
        text("Oggi").assertExists()
        // 13 hours today: banners after the 6th and the 12th card.
        assertEquals(2, views(AdView::class.java).size)

        text("11:00").performClick()
        listOf("Temperatura", "Umidità", "Pressione", "Probabilità pioggia", "Pioggia stimata", "Vento", "Raffiche")
            .forEach { text(it).assertExists() }

        text("Domani").performClick()
        text("00:00").assertExists()
        text("11:00").assertDoesNotExist()
        // 12 hours tomorrow: no banner after the last card.
        assertEquals(1, views(AdView::class.java).size)
    }

    @Test
    fun noHoursOrAnErrorPageShowsTheEmptyState() {
        editData("forecast.json") { it.put("forecast", JSONArray()) }
        launchHome()
        navigate("Ora per ora")
        waitForText("Al momento non sono disponibili fasce orarie.")

        dataFile("forecast.json").writeText("<html>Errore</html>")
        launchHome()
        navigate("Ora per ora")
        waitForText("Al momento non sono disponibili fasce orarie.")
    }
}
