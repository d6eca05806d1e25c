/*
 * Checks the saved copies. A restart without the server shows the last saved Home with its
 * original time, and a first start with nothing saved shows the empty states. fetchWithCache saves
 * good bodies and falls back on missing or blank ones.
 */
package it.zenlador.meteogesualdo

import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Offline cache: good answers are saved and stand in when the network or server fails. */
class OfflineCacheTest : AppTestBase() {
    @Test
    fun aStartWithoutTheServerShowsTheSavedDataAndItsTime() {
        launchHome()
        val saved = textMatching("Ultimo aggiornamento: \\d\\d:\\d\\d")
        // Saving may finish after Home is shown, so the test waits for the cached forecast before
        // stopping the server.
        compose.waitUntil(30_000) { LocalCache.loadForecast(app) != null }
        server.stop()

        launchHome()
        text(saved).assertExists()
        text(formatTemperature(14.6)).assertExists()
        text("●  Stazione ONLINE").assertExists()
        text("Nubi sparse, asciutto nel pomeriggio.").assertExists()
    }

    @Test
    fun aFirstStartWithoutTheServerOpensWithNothingSaved() {
        server.stop()
        launchHome()
        text("●  Stazione OFFLINE").assertExists()
        navigate("Ora per ora")
        waitForText("Al momento non sono disponibili fasce orarie.")
        navigate("Info app")
        waitForText("Versione installata: 1.1.0")
    }

    @Test
    fun fetchWithCacheSavesGoodAnswersAndFallsBackOnErrors() {
        val client = OkHttpClient()
        val url = "https://weather-api.example/api/v1/status.php?station=GESUALDO1"
        var saved: String? = null
        val body = fetchWithCache(client, url, { saved = it }, { "cached" })
        assertEquals(dataFile("status.json").readText(), body)
        assertEquals(body, saved)

        dataFile("status.json").delete()
        assertEquals("cached", fetchWithCache(client, url, { saved = it }, { "cached" }))
        // A blank body also counts as a failure, and neither fallback overwrites the saved body.
        dataFile("status.json").writeText("  ")
        assertEquals("cached", fetchWithCache(client, url, { saved = it }, { "cached" }))
        assertEquals(body, saved)

        // When the fetch fails and the loader returns null, the exception message names the URL.
        val error = assertThrows(Exception::class.java) { fetchWithCache(client, url, { }, { null }) }
        assertTrue(error.message!!.contains(url))
    }
}
