/*
 * Checks that the menu entries open their screens and that the current one is drawn highlighted.
 * It renders the window into a bitmap and samples the colour beside an entry's label.
 */
package it.zenlador.meteogesualdo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** Menu: the top bar's menu switches screens and highlights the current one. */
class MenuTest : AppTestBase() {
    private fun openMenu() = compose.onNodeWithContentDescription("Menu").performClick()

    /** The colour behind the entry, right of its label, as the window draws it. */
    private fun background(entry: String): Int {
        // Waits for recomposition so the drawn frame matches the latest state.
        compose.waitForIdle()
        val bounds = compose.onNode(hasText(entry) and hasClickAction()).fetchSemanticsNode().boundsInWindow
        var pixel = 0
        scenario().onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Sampling three quarters of the way across, at mid height, reads the entry's
            // background rather than the glyphs of its label.
            pixel = bitmap.getPixel((bounds.left + bounds.width * 3 / 4).toInt(), bounds.center.y.toInt())
        }
        return pixel
    }

    @Test
    fun eachEntryOpensItsScreenAndTheCurrentOneIsHighlighted() {
        launchHome()
        openMenu()
        // The current screen's entry has mgPrimary700 behind it; the others have mgSurface1.
        assertEquals(mgPrimary700.toArgb(), background("Home"))
        assertEquals(mgSurface1.toArgb(), background("Ora per ora"))

        // The menu is already open here, so the entry is clicked directly instead of through
        // navigate().
        compose.onNode(hasText("Ora per ora") and hasClickAction()).performClick()
        waitForText("Previsioni orarie")
        navigate("Privacy Policy")
        waitForText("Gestisci consenso annunci")
        navigate("Info app")
        waitForText("Cronologia versioni")

        openMenu()
        assertEquals(mgPrimary700.toArgb(), background("Info app"))
        assertEquals(mgSurface1.toArgb(), background("Home"))
        compose.onNode(hasText("Home") and hasClickAction()).performClick()
        waitForText("Ultimo aggiornamento", substring = true)
    }
}
