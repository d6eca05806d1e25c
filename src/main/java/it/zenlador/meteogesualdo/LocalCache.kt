/*
 * Stores the raw JSON of each remote resource in one private SharedPreferences file, along with
 * the wall-clock time it was last stored. Each resource has a save/load pair and a saved-at
 * getter. Every save writes the body and then stamps System.currentTimeMillis under a separate
 * key. Both writes use apply, so they are queued asynchronously as two separate edits. Loaders
 * return null, and saved-at getters return 0, when nothing has been stored yet; callers treat
 * these as no cache and no time.
 */
package it.zenlador.meteogesualdo

import android.content.Context

object LocalCache {
    /**
     * Every key below lives in this one preferences file; renaming the file or a key leaves
     * earlier cached data unreachable.
     */
    private const val PREF_NAME = "meteo_gesualdo_cache"

    private const val KEY_STATUS_FORECAST = "status_forecast_json"
    private const val KEY_STATION_STATUS = "station_status_json"
    private const val KEY_ICON_MAP = "icon_map_json"
    private const val KEY_TREND = "trend_json"
    private const val KEY_FORECAST = "forecast_json"
    private const val KEY_APP_VERSION = "app_version_json"
    private const val KEY_POLICY = "policy_json"

    /**
     * Each resource has a matching saved_at key, written right after its body by the save
     * function.
     */
    private const val KEY_STATUS_FORECAST_SAVED_AT = "status_forecast_saved_at"
    private const val KEY_STATION_STATUS_SAVED_AT = "station_status_saved_at"
    private const val KEY_ICON_MAP_SAVED_AT = "icon_map_saved_at"
    private const val KEY_TREND_SAVED_AT = "trend_saved_at"
    private const val KEY_FORECAST_SAVED_AT = "forecast_saved_at"
    private const val KEY_APP_VERSION_SAVED_AT = "app_version_saved_at"
    private const val KEY_POLICY_SAVED_AT = "policy_saved_at"

    /**
     * The stamp records when the body was stored, not when the data was produced; the screen shows
     * the status-forecast stamp as its last-updated time.
     */
    fun saveStatusForecast(context: Context, json: String) {
        save(context, KEY_STATUS_FORECAST, json)
        saveTimestamp(context, KEY_STATUS_FORECAST_SAVED_AT)
    }
    fun loadStatusForecast(context: Context): String? = load(context, KEY_STATUS_FORECAST)

    fun saveStationStatus(context: Context, json: String) {
        save(context, KEY_STATION_STATUS, json)
        saveTimestamp(context, KEY_STATION_STATUS_SAVED_AT)
    }
    fun loadStationStatus(context: Context): String? = load(context, KEY_STATION_STATUS)

    fun saveIconMap(context: Context, json: String) {
        save(context, KEY_ICON_MAP, json)
        saveTimestamp(context, KEY_ICON_MAP_SAVED_AT)
    }
    fun loadIconMap(context: Context): String? = load(context, KEY_ICON_MAP)

    fun saveTrend(context: Context, json: String) {
        save(context, KEY_TREND, json)
        saveTimestamp(context, KEY_TREND_SAVED_AT)
    }
    fun loadTrend(context: Context): String? = load(context, KEY_TREND)

    fun saveForecast(context: Context, json: String) {
        save(context, KEY_FORECAST, json)
        saveTimestamp(context, KEY_FORECAST_SAVED_AT)
    }
    fun loadForecast(context: Context): String? = load(context, KEY_FORECAST)

    fun saveAppVersion(context: Context, json: String) {
        save(context, KEY_APP_VERSION, json)
        saveTimestamp(context, KEY_APP_VERSION_SAVED_AT)
    }
    fun loadAppVersion(context: Context): String? = load(context, KEY_APP_VERSION)

    fun savePolicy(context: Context, json: String) {
        save(context, KEY_POLICY, json)
        saveTimestamp(context, KEY_POLICY_SAVED_AT)
    }
    fun loadPolicy(context: Context): String? = load(context, KEY_POLICY)

    /**
     * A resource that was never saved gives 0, which formatCacheTime renders as --:--.
     */
    fun getStatusForecastSavedAt(context: Context): Long = loadLong(context, KEY_STATUS_FORECAST_SAVED_AT)
    fun getStationStatusSavedAt(context: Context): Long = loadLong(context, KEY_STATION_STATUS_SAVED_AT)
    fun getIconMapSavedAt(context: Context): Long = loadLong(context, KEY_ICON_MAP_SAVED_AT)
    fun getTrendSavedAt(context: Context): Long = loadLong(context, KEY_TREND_SAVED_AT)
    fun getForecastSavedAt(context: Context): Long = loadLong(context, KEY_FORECAST_SAVED_AT)
    fun getAppVersionSavedAt(context: Context): Long = loadLong(context, KEY_APP_VERSION_SAVED_AT)
    fun getPolicySavedAt(context: Context): Long = loadLong(context, KEY_POLICY_SAVED_AT)

    /**
     * apply returns before the write reaches disk, but the in-memory preferences are updated at
     * once, so a load right after sees the new value.
     */
    private fun save(context: Context, key: String, value: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    private fun load(context: Context, key: String): String? {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, null)
    }

    /**
     * Stored as epoch milliseconds from the device clock.
     */
    private fun saveTimestamp(context: Context, key: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putLong(key, System.currentTimeMillis()).apply()
    }

    private fun loadLong(context: Context, key: String): Long {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getLong(key, 0L)
    }
}
