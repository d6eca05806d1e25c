package it.zenlador.meteogesualdo

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import stubserver.StubServer
import java.io.File

/** Start, and the README's start command: the app comes up on Home and its window is saved. */
class StartTest : AppTestBase() {
    @Test
    fun opensHomeAfterTheLoadingScreen() {
        // Bound but not yet answering, so the loading screen stays until the stand-in starts.
        server.stop()
        server = StubServer(server.dataDir)
        val scenario = launch()
        text("Caricamento dati meteo...").assertExists()
        server.start()
        waitForText("Ultimo aggiornamento", substring = true)
        text("Nuova versione disponibile").assertDoesNotExist()

        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File("target/screenshots/home.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Home: ${out.absolutePath}")
        }
    }
}
