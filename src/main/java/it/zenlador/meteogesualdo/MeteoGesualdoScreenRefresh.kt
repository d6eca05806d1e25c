/*
 * Reloads the data behind the visible screen into the given state holders: Home refreshes status
 * and its time, Hourly the forecast, others nothing. It only clears isRefreshing.
 */
package it.zenlador.meteogesualdo

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun refreshMeteoGesualdoScreen(
    context: Context,
    currentScreen: MutableState<AppScreen>,
    status: MutableState<MeteoStatusUi>,
    lastUpdatedText: MutableState<String>,
    hourlyForecast: MutableState<HourlyForecastUi>,
    isRefreshing: MutableState<Boolean>
) {
    when (currentScreen.value) {
        AppScreen.Home -> {
            status.value = loadMeteoGesualdoStatus(context)
            lastUpdatedText.value = formatCacheTime(LocalCache.getStatusForecastSavedAt(context))
        }

        AppScreen.Hourly -> {
            hourlyForecast.value = loadHourlyForecast(context)
        }

        else -> Unit
    }

    isRefreshing.value = false
}
