/*
 * Registration outcome carrying flags, uuid, app version, preferences and a nullable error
 * message; no field has a default.
 */
package it.zenlador.meteogesualdo

data class SubscriberRegistrationResult(
    val ok: Boolean,
    val subscriberUuid: String,
    val isActive: Boolean,
    val appVersion: String,
    val preferences: SubscriberPreferencesUi,
    val errorMessage: String?
)
