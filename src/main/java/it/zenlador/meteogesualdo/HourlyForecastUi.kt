package it.zenlador.meteogesualdo

/**
 * The hourly forecast as displayed: the update time text and up to five days of hours.
 */
data class HourlyForecastUi(
    val updatedAtText: String,
    val days: List<HourlyDayUi>
)
