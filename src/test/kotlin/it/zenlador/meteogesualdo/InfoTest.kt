/*
 * Opens the Info app screen and checks the version details and history from app_version.json, then
 * the same screen when that file is not JSON.
 */
package it.zenlador.meteogesualdo

import org.junit.Assert.assertEquals
import org.junit.Test

/** Info app: installed and latest version, changelog and version history. */
class InfoTest : AppTestBase() {
    @Test
    fun showsVersionsChangelogAndHistory() {
        launchHome()
        navigate("Info app")
        waitForText("Cronologia versioni")
        listOf(
            "Versione installata: 1.1.0",
            "Ultima disponibile: 1.1.0",
            "Nome release: Inverno",
            "Previsioni ora per ora e tendenza a tre giorni.",
            "• Affidabilità della previsione",
            "Versione 1.1.0 · Inverno",
            "Versione 0.9.0 · Anteprima",
            "Rilascio: 2026-10-15"
        ).forEach { text(it).assertExists() }
        // The counts come from the served history: three stable releases and one beta.
        assertEquals(3, count("Stato: stable"))
        assertEquals(1, count("Stato: beta"))
        // The release without a date has no "Rilascio" line.
        assertEquals(2, count("Rilascio:", substring = true))
    }

    @Test
    fun anErrorPageShowsTheInstalledVersion() {
        // An HTML body in place of JSON still leaves the installed version on screen.
        dataFile("app_version.json").writeText("<html>Errore</html>")
        launchHome()
        navigate("Info app")
        waitForText("Versione installata: 1.1.0")
    }
}
