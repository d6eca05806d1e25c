/*
 * Immutable one-day forecast row with temperature, rain, wind, confidence and a TrendPartUi list;
 * no field has a default, so callers supply every value.
 */
package it.zenlador.meteogesualdo

data class TrendDayUi(
    val date: String,
    val label: String,
    val summary: String,
    val primaryCondition: String,
    val primaryIcon: String,
    val isDay: Boolean,
    val conditionIconFile: String,
    val tempMin: Double,
    val tempMax: Double,
    val rainProbability: Int,
    val rainTotalMm: Double,
    val windMaxKmh: Double,
    val gustMaxKmh: Double,
    val confidencePct: Int,
    val confidence: String,
    val parts: List<TrendPartUi>
)
