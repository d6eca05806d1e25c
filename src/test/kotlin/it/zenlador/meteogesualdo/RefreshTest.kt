/*
 * Edits the served data, refreshes by pull and by the top bar button, and checks that the button
 * is absent on screens without reloadable data.
 */
package it.zenlador.meteogesualdo

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Test

/** Refresh: pull-to-refresh and the top bar's refresh reload the current screen's data. */
class RefreshTest : AppTestBase() {
    private fun setTemperature(value: Double) =
        editData("status_forecast.json") { it.getJSONObject("values").put("temp_c", value) }

    private fun refreshButton() = compose.onNodeWithContentDescription("Aggiorna")

    @Test
    fun pullAndTopBarRefreshReloadTheScreensData() {
        launchHome()
        setTemperature(21.3)
        // Swiping down on the first scrollable node triggers pull to refresh.
        compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
        // The reload is asynchronous, so the test waits for the new value.
        waitForText(formatTemperature(21.3))

        setTemperature(9.9)
        refreshButton().performClick()
        waitForText(formatTemperature(9.9))

        navigate("Ora per ora")
        waitForText("Previsioni orarie")
        // Changing the first hour's time shows that the hourly screen reloads as well.
        editData("forecast.json") { it.getJSONArray("forecast").getJSONObject(0).put("time_local", "2026-12-17T10:00") }
        refreshButton().performClick()
        waitForText("10:00")

        navigate("Privacy Policy")
        // Neither Privacy Policy nor Info app offers the button.
        refreshButton().assertDoesNotExist()
        navigate("Info app")
        refreshButton().assertDoesNotExist()
    }
}
