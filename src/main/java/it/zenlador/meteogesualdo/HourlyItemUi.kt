/*
 * Holds one hour's forecast row as display-ready values: time labels, condition texts, icon file
 * and numeric weather figures.
 */
package it.zenlador.meteogesualdo

data class HourlyItemUi(
    val timeLocal: String,
    val date: String,
    val hour: String,
    val isDay: Boolean,
    val primary: String,
    val secondary: String?,
    val iconFile: String,
    val temp: Double,
    val humidity: Int,
    val pressure: Double,
    val wind: Double,
    val gust: Double,
    val rainProbability: Int,
    val rainMm: Double,
    val confidencePct: Int,
)
