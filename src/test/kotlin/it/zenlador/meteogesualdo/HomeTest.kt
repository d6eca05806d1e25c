/*
 * Checks Home against the sample data: current values and chosen assets, the trend cards' opening,
 * closing and part selection, and the offline and error states after the served files are edited.
 */
package it.zenlador.meteogesualdo

import androidx.compose.ui.test.hasText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Home: the station's current weather and its trend cards. */
class HomeTest : AppTestBase() {
    @Test
    fun showsTheCurrentWeatherOfTheStation() {
        launchHome()
        text(formatTemperature(14.6)).assertExists()
        text("●  Stazione ONLINE").assertExists()
        textMatching("Ultimo aggiornamento: \\d\\d:\\d\\d")

        // Calls the loader directly to check the asset paths it picks; opening each one makes a
        // missing asset fail the test.
        val status = runBlocking { loadMeteoGesualdoStatus(app) }
        assertEquals("weather/nubi_sparse_giorno.json", status.iconFile)
        assertEquals("weather/vento_debole.json", status.secondaryIconFile)
        assertEquals("hero/day/nubi_sparse.webp", status.heroFile)
        listOf(status.iconFile, status.secondaryIconFile!!, status.heroFile).forEach { app.assets.open(it).close() }
    }

    @Test
    fun trendCardsOpenCloseAndShowTheSelectedPart() {
        launchHome()
        // The first card starts open.
        compose.onNode(hasText("Oggi") and hasText("Chiudi")).assertExists()
        text("Nubi sparse, asciutto nel pomeriggio.").assertExists()
        text("${formatShortTemp(6.2)} / ${formatShortTemp(14.8)}").assertExists()
        text("78% — Alta").assertExists()
        text("Nubi sparse e temperature miti.").assertExists()

        // click() uses the semantics action, so the part tab is reached even when it is scrolled
        // out of view.
        click(hasText("Pomeriggio"))
        text("Cielo sereno al tramonto.").assertExists()
        text("Nubi sparse e temperature miti.").assertDoesNotExist()

        // Opening Domani leaves Oggi open, so each card keeps its own state.
        click(hasText("Domani") and hasText("Apri"))
        compose.onNode(hasText("Domani") and hasText("Chiudi")).assertExists()
        click(hasText("Oggi") and hasText("Chiudi"))
        compose.onNode(hasText("Oggi") and hasText("Apri")).assertExists()
    }

    @Test
    fun anotherStationStatusIsOfflineAndAFailureShowsTheErrorStatus() {
        // A MAINTENANCE status is shown as OFFLINE.
        editData("status.json") { it.put("status", "MAINTENANCE") }
        launchHome()
        text("●  Stazione OFFLINE").assertExists()

        // Without is_day the status load fails: the relaunch shows 0.0 degrees, no trend cards and
        // the primary text Errore.
        editData("status_forecast.json") { it.remove("is_day") }
        launchHome()
        text("●  Stazione OFFLINE").assertExists()
        text(formatTemperature(0.0)).assertExists()
        assertEquals(0, count("Oggi"))
        assertEquals("Errore", runBlocking { loadMeteoGesualdoStatus(app) }.primary)
    }
}
