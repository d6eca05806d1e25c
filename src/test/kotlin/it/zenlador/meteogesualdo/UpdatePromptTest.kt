/*
 * Drives the app through its version check: a raised release version gives an optional prompt, a
 * raised minimum version a forced one, and an unparseable answer none.
 */
package it.zenlador.meteogesualdo

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Update prompt: a newer release or a too-old install is announced before the app opens. */
class UpdatePromptTest : AppTestBase() {
    @Test
    fun aNewerReleaseOffersTheUpdateOrLater() {
        editData("app_version.json") { it.getJSONObject("release").put("version", "1.2.0") }
        launch()
        waitForText("Nuova versione disponibile")

        text("Aggiorna").performClick()
        // Robolectric records the started activity instead of opening a browser, so the test reads
        // back the view intent and its download link.
        val intent = shadowOf(app as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://weather-app.example/download/meteogesualdo.apk", intent.dataString)

        text("Più tardi").performClick()
        // Matches by substring, since the home screen text continues after these words.
        waitForText("Ultimo aggiornamento", substring = true)
    }

    @Test
    fun aVersionBelowTheMinimumMustUpdateAndABrokenAnswerPromptsNothing() {
        editData("app_version.json") { it.getJSONObject("release").put("min_supported_version", "1.2.0") }
        launch()
        waitForText("Aggiornamento richiesto")
        text("Aggiorna").assertExists()
        // Without a later button, the forced prompt cannot be dismissed.
        text("Più tardi").assertDoesNotExist()

        dataFile("app_version.json").writeText("{broken")
        launchHome()
        text("Aggiornamento richiesto").assertDoesNotExist()
    }
}
