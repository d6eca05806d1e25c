/*
 * Immutable holder of subscriber bulletin, forecast and alert settings; every field has a default,
 * so omitted arguments keep alerts enabled.
 */
package it.zenlador.meteogesualdo

data class SubscriberPreferencesUi(
    val bulletinMode: String = "both",
    val forecastDays: Int = 3,
    val detailMode: String = "daily",
    val alertsEnabled: Boolean = true,
    val alertInfoEnabled: Boolean = true,
    val alertYellowEnabled: Boolean = true,
    val alertOrangeEnabled: Boolean = true,
    val alertRedEnabled: Boolean = true
)
