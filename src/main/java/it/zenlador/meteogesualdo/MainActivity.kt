package it.zenlador.meteogesualdo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate so the splash screen is in place before any content is
        // set.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContent {
            MeteoGesualdoApp()
        }
    }
}
