/*
 * Holds the values shown for one part of a trend forecast: labels, icon files, temperature range,
 * rain, wind and confidence.
 */
package it.zenlador.meteogesualdo

/**
 * Equality, hashing and copy use all sixteen constructor properties.
 */
data class TrendPartUi(
    val key: String,
    val label: String,
    val summary: String,
    val primaryCondition: String,
    val primaryIcon: String,
    val isDay: Boolean,
    val partIconFile: String,
    val conditionIconFile: String,
    val tempMin: Double,
    val tempMax: Double,
    val rainProbability: Int,
    val rainTotalMm: Double,
    val windMaxKmh: Double,
    val gustMaxKmh: Double,
    val confidencePct: Int,
    val confidence: String
)
