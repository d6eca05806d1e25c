/*
 * Reloads the station status into the given state, shows the cached forecast's save time and then
 * clears the refreshing flag.
 */
package it.zenlador.meteogesualdo

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun refreshMeteoStatus(
    context: Context,
    status: MutableState<MeteoStatusUi>,
    lastUpdatedText: MutableState<String>,
    isRefreshing: MutableState<Boolean>
) {
    status.value = loadMeteoGesualdoStatus(context)
    lastUpdatedText.value = formatCacheTime(LocalCache.getStatusForecastSavedAt(context))
    isRefreshing.value = false
}
