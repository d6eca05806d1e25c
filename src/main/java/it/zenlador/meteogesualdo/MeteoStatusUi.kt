/*
 * Holds one immutable snapshot of primary and secondary text, temperature, image file names,
 * station status and trend days.
 */
package it.zenlador.meteogesualdo

data class MeteoStatusUi(
    val primary: String,
    val secondary: String?,
    val temp: Double,
    val isDay: Boolean,
    val iconFile: String,
    val secondaryIconFile: String?,
    val heroFile: String,
    val stationOnline: Boolean,
    val stationStatus: String,
    val trendDays: List<TrendDayUi>
)
