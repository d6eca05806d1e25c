package it.zenlador.meteogesualdo

/**
 * One day tab of the hourly forecast; date is "yyyy-MM-dd" and label is the tab text.
 */
data class HourlyDayUi(
    val date: String,
    val label: String,
    val hours: List<HourlyItemUi>
)
