/*
 * Registers the device with a remote subscriber endpoint and keeps its identity and last reply in
 * private shared preferences. registerSubscriber first ensures a UUID exists, then posts it as
 * JSON with the optional push token and app version. Once the reply parses, it stores the raw body
 * and the current time. On any exception it re-parses the stored body or, if there is none, builds
 * a failed result around the local UUID. getLastRegisteredAt exposes the stored time.
 */
package it.zenlador.meteogesualdo

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object SubscriberManager {
    private const val PREF_NAME = "meteo_gesualdo_subscriber"
    private const val KEY_SUBSCRIBER_UUID = "subscriber_uuid"
    private const val KEY_LAST_REGISTERED_AT = "last_registered_at"
    private const val KEY_LAST_RESPONSE = "last_response_json"

    /**
     * Runs on Dispatchers.IO because the OkHttp call below blocks, so callers may suspend from the
     * main thread.
     */
    suspend fun registerSubscriber(
        context: Context,
        pushToken: String? = null
    ): SubscriberRegistrationResult = withContext(Dispatchers.IO) {
        val subscriberUuid = getOrCreateSubscriberUuid(context)

        val payload = JSONObject().apply {
            put("subscriber_uuid", subscriberUuid)
            // JSONObject.NULL keeps the key with an explicit JSON null; putting a Kotlin null
            // would drop the key instead.
            put("push_token", pushToken ?: JSONObject.NULL)
            put("app_version", BuildConfig.VERSION_NAME)
        }

        val client = OkHttpClient()

        val request = Request.Builder()
            .url("https://weather-service.example/api/v1/android/register_subscriber.php")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        try {
            // execute blocks until the reply arrives and use closes the response; the HTTP status
            // is not checked, so any non-blank body that parses is accepted whatever its code.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // A blank body is turned into an exception so it reaches the same fallback as
                // network and parse failures.
                if (body.isBlank()) {
                    throw Exception("Risposta vuota da register_subscriber")
                }

                // Only a non-blank body that parses is stored and timestamped, so the fallback
                // below never meets a body that does not parse.
                val result = parseSubscriberRegistration(body)
                saveLastResponse(context, body)
                saveLastRegisteredAt(context)

                result
            }
        } catch (e: Exception) {
            // Fall back to the last stored server response, if any
            val cachedBody = loadLastResponse(context)
            // The cached result is returned unchanged, so its ok flag and message describe the
            // earlier reply rather than this failure.
            if (cachedBody != null) {
                parseSubscriberRegistration(cachedBody)
            } else {
                SubscriberRegistrationResult(
                    ok = false,
                    subscriberUuid = subscriberUuid,
                    isActive = false,
                    appVersion = BuildConfig.VERSION_NAME,
                    preferences = SubscriberPreferencesUi(),
                    errorMessage = e.message ?: "Errore registrazione subscriber"
                )
            }
        }
    }

    /**
     * A missing or blank stored value is replaced with a fresh random UUID; apply writes to disk
     * asynchronously, but later reads in the same process see the new value at once.
     */
    fun getOrCreateSubscriberUuid(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_SUBSCRIBER_UUID, null)

        if (!saved.isNullOrBlank()) {
            return saved
        }

        val newUuid = UUID.randomUUID().toString()
        prefs.edit()
            .putString(KEY_SUBSCRIBER_UUID, newUuid)
            .apply()

        return newUuid
    }

    /**
     * Returns 0 until a non-blank response that parses has been received.
     */
    fun getLastRegisteredAt(context: Context): Long {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_REGISTERED_AT, 0L)
    }

    private fun saveLastResponse(context: Context, body: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_RESPONSE, body)
            .apply()
    }

    private fun loadLastResponse(context: Context): String? {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LAST_RESPONSE, null)
    }

    private fun saveLastRegisteredAt(context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_REGISTERED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Throws JSONException when the body is not a JSON object; missing fields fall back to
     * defaults. For example {"ok":false,"message":"x"} gives an empty UUID, isActive false,
     * preferences both/3/daily with every alert flag on, and errorMessage x.
     */
    private fun parseSubscriberRegistration(body: String): SubscriberRegistrationResult {
        val root = JSONObject(body)

        val ok = root.optBoolean("ok", false)
        val subscriber = root.optJSONObject("subscriber")
        val preferences = subscriber?.optJSONObject("preferences")

        val prefs = SubscriberPreferencesUi(
            bulletinMode = preferences?.optString("bulletin_mode", "both") ?: "both",
            forecastDays = preferences?.optInt("forecast_days", 3) ?: 3,
            detailMode = preferences?.optString("detail_mode", "daily") ?: "daily",
            alertsEnabled = preferences?.optBoolean("alerts_enabled", true) ?: true,
            alertInfoEnabled = preferences?.optBoolean("alert_info_enabled", true) ?: true,
            alertYellowEnabled = preferences?.optBoolean("alert_yellow_enabled", true) ?: true,
            alertOrangeEnabled = preferences?.optBoolean("alert_orange_enabled", true) ?: true,
            alertRedEnabled = preferences?.optBoolean("alert_red_enabled", true) ?: true
        )

        // errorMessage is null only when ok is true; otherwise it is the server message or a fixed
        // Italian default.
        return SubscriberRegistrationResult(
            ok = ok,
            subscriberUuid = subscriber?.optString("subscriber_uuid", "").orEmpty(),
            isActive = subscriber?.optBoolean("is_active", false) ?: false,
            appVersion = subscriber?.optString("app_version", "").orEmpty(),
            preferences = prefs,
            errorMessage = if (ok) null else root.optString("message", "Registrazione non riuscita")
        )
    }
}
