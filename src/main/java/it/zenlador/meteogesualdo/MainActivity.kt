/*
 * Starts the Compose UI and drives it from network data backed by a local cache. On entry, the
 * screen first runs a version check. It shows a loading view until the check returns, a blocking
 * screen when the installed version is below the minimum, and an optional prompt when a newer one
 * exists; otherwise it loads the station status and the hourly forecast. The loaders shown here
 * run on the IO dispatcher and fetch JSON through fetchWithCache, so a failed request falls back
 * to the copy last stored in LocalCache. An icon map then turns condition names into animation and
 * image file paths. The version and status loaders catch their own errors and return fallback
 * models, so after they finish their state is never null.
 */
package it.zenlador.meteogesualdo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The AndroidX splash screen API expects this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContent {
            MeteoGesualdoApp()
        }
    }
}

/**
 * Wraps the main screen in a light Material colour scheme built from the app's colour values.
 */
@Composable
fun MeteoGesualdoApp() {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = mgPrimary700,
            secondary = mgPrimary500,
            background = mgSurface2,
            surface = mgSurface1,
            onSurface = mgText1,
            error = mgDanger500
        )
    ) {
        MeteoGesualdoScreen()
    }
}

/**
 * Owns all screen state and chooses what to show from it. The version check gates everything else.
 * Weather data loads only once the version branch falls through to the main UI. Refreshes reuse
 * the same loaders and the isRefreshing flag.
 */
@Composable
fun MeteoGesualdoScreen() {
    val context = LocalContext.current
    val activity = context as? Activity
    val scope = rememberCoroutineScope()

    // These values are held with remember, not a saveable state, so recreating the activity
    // restarts the whole flow, version check included.
    var currentScreen by remember { mutableStateOf(AppScreen.Home) }
    var versionCheck by remember { mutableStateOf<VersionCheckUi?>(null) }
    var status by remember { mutableStateOf<MeteoStatusUi?>(null) }
    var hourly by remember { mutableStateOf<HourlyForecastUi?>(null) }
    var isRefreshing by remember { mutableStateOf(false) }
    // The initial text matches the placeholder formatCacheTime returns when no timestamp exists.
    var lastUpdated by remember { mutableStateOf("--:--") }
    // Dismissal hides only the optional update prompt; the forced-update branch is checked first
    // and ignores it.
    var updateDismissed by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time this composable enters the composition.
    LaunchedEffect(Unit) {
        // Consent needs an Activity. If the context is not one, consent and the ad setup in its
        // callback are skipped, but registration and the version check still run.
        activity?.let {

            ConsentManager.requestConsent(it) {

                AdMobManager.initialize(context.applicationContext)
            }
        }
        // Runs on its own coroutine without being awaited, so it never delays the version check.
        launchSubscriberRegistration(context.applicationContext)
        // Suspends until the IO work ends. loadAppVersionCheck returns a fallback instead of
        // throwing, so this moves the screen past loading even when offline.
        versionCheck = loadAppVersionCheck(context)
    }

    when {
        // Branch order matters. Forced update wins over an available update, and only the latter
        // can be dismissed.
        versionCheck == null -> LoadingScreen()
        versionCheck?.forceUpdate == true -> ForceUpdateScreen(
            versionCheck = versionCheck!!,
            onUpdateClick = { openUpdateUrl(context, versionCheck?.updateUrl) }
        )
        versionCheck?.updateAvailable == true && !updateDismissed -> UpdateAvailableScreen(
            versionCheck = versionCheck!!,
            onLaterClick = { updateDismissed = true },
            onUpdateClick = { openUpdateUrl(context, versionCheck?.updateUrl) }
        )
        else -> {
            // Starts when the main branch first composes. The null checks stop it from reloading
            // data already present if the key changes and it runs again.
            LaunchedEffect(updateDismissed) {
                if (status == null) {
                    status = loadMeteoGesualdoStatus(context)
                    // The time shown comes from the cache stamp, so it reflects the last
                    // successful download. If this load fell back to cache, the older time stays
                    // visible.
                    lastUpdated = formatCacheTime(LocalCache.getStatusForecastSavedAt(context))
                }
                // The hourly forecast loads only after the status has loaded, so the main UI can
                // appear while hourly is still null.
                if (hourly == null) {
                    hourly = loadHourlyForecast(context)
                }
            }

            // Status is null only before the first load completes; the hourly gap is handled
            // inside the Hourly branch.
            if(status == null) {
                LoadingScreen()
            }else {
                val screen = currentScreen
                AppScaffold(
                    title = "Meteo Gesualdo",
                    currentScreen = screen,
                    onNavigate = { currentScreen = it },
                    canRefresh = screen == AppScreen.Home || screen == AppScreen.Hourly,
                    onRefresh = refresh@{
                        // Ignores taps while a load is already running, so refreshes never
                        // overlap.
                        if (isRefreshing) return@refresh
                        if (currentScreen != AppScreen.Home && currentScreen != AppScreen.Hourly) return@refresh

                        isRefreshing = true
                        // The scope comes from rememberCoroutineScope and is cancelled when this
                        // composable leaves the composition.
                        scope.launch {
                            // Hourly reloads only the forecast. Home reloads the status and its
                            // time, then the forecast, one after another on the same coroutine.
                            if (currentScreen == AppScreen.Hourly) {
                                hourly = loadHourlyForecast(
                                    context = context
                                )
                            } else {
                                status = loadMeteoGesualdoStatus(
                                    context = context
                                )
                                lastUpdated = formatCacheTime(LocalCache.getStatusForecastSavedAt(context))
                                hourly = loadHourlyForecast(
                                    context = context
                                )
                            }
                            // Cleared only after every load in this branch has returned.
                            isRefreshing = false
                        }
                    }
                ) {
                    when (currentScreen) {
                        // Home's own refresh reloads the status and time but not the hourly
                        // forecast. It shares isRefreshing with the toolbar refresh, so the two
                        // can never run together.
                        AppScreen.Home -> HomeScreen(
                            status = status!!,
                            lastUpdatedText = lastUpdated,
                            isRefreshing = isRefreshing,
                            onRefresh = {
                                if (isRefreshing) return@HomeScreen
                                isRefreshing = true
                                scope.launch {
                                    status = loadMeteoGesualdoStatus(
                                        context = context
                                    )
                                    lastUpdated = formatCacheTime(LocalCache.getStatusForecastSavedAt(context))
                                    isRefreshing = false
                                }
                            }
                        )
                        AppScreen.Hourly -> {
                            // The hourly forecast can still be null here because it loads after
                            // the status, so this screen shows loading on its own.
                            if (hourly == null) LoadingScreen() else HourlyScreen(forecast = hourly!!)
                        }
                        AppScreen.Policy -> PolicyScreen()
                        AppScreen.Info -> InfoScreen()
                    }
                }
            }

        }
    }
}

/**
 * Card showing the installed version, the latest version and the release status of a version check
 * as given. After a failed check all three come from the fallback, for example status unknown.
 */
@Composable
fun InfoScreenPlaceholder(versionCheck: VersionCheckUi) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(mgSurface1)
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Info app",
            color = mgPrimary700,
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "Versione installata: ${versionCheck.currentVersion}",
            color = mgText1,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            text = "Ultima disponibile: ${versionCheck.latestVersion}",
            color = mgText2,
            fontSize = 15.sp
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            text = "Stato release: ${versionCheck.releaseStatus}",
            color = mgText2,
            fontSize = 15.sp
        )
    }
}

/**
 * Non-blocking update prompt. The later button only sets the dismissal flag, and the update button
 * opens the release link.
 */
@Composable
fun UpdateAvailableScreen(
    versionCheck: VersionCheckUi,
    onLaterClick: () -> Unit,
    onUpdateClick: () -> Unit
) {
    VersionMessageScreen(
        title = "Nuova versione disponibile",
        message = "È disponibile Meteo Gesualdo ${versionCheck.latestVersion}. Stai usando la versione ${versionCheck.currentVersion}.",
        description = versionCheck.shortDescription,
        primaryButtonText = "Aggiorna",
        secondaryButtonText = "Più tardi",
        onPrimaryClick = onUpdateClick,
        onSecondaryClick = onLaterClick,
        blocking = false
    )
}

/**
 * Blocking prompt with no secondary action, so the only way on is opening the update link; the
 * message quotes minSupportedVersion.
 */
@Composable
fun ForceUpdateScreen(
    versionCheck: VersionCheckUi,
    onUpdateClick: () -> Unit
) {
    VersionMessageScreen(
        title = "Aggiornamento richiesto",
        message = "Questa versione non è più supportata. Versione minima richiesta: ${versionCheck.minSupportedVersion}.",
        description = versionCheck.shortDescription,
        primaryButtonText = "Aggiorna",
        secondaryButtonText = null,
        onPrimaryClick = onUpdateClick,
        onSecondaryClick = null,
        blocking = true
    )
}

/**
 * Shared card layout for both update prompts. The blocking flag only changes the icon and tint,
 * and the optional button depends on the nullable arguments.
 */
@Composable
fun VersionMessageScreen(
    title: String,
    message: String,
    description: String,
    primaryButtonText: String,
    secondaryButtonText: String?,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: (() -> Unit)?,
    blocking: Boolean
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(mgSurface2)
            .padding(22.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(mgSurface1)
                .padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Blocking prompts get the warning icon in the danger colour; optional ones get
                // the update icon in the primary colour.
                Icon(
                    imageVector = if (blocking) UiIcons.warning else UiIcons.update,
                    contentDescription = null,
                    tint = if (blocking) mgDanger500 else mgPrimary700
                )
                // A Spacer with 6dp padding on every side takes about 12dp of width here, which
                // separates the icon from the title.
                Spacer(modifier = Modifier.padding(6.dp))
                Text(
                    text = title,
                    color = mgPrimary700,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = message,
                color = mgText1,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp
            )
            // A blank description drops both its text and its spacer, so the buttons sit closer to
            // the message.
            if (description.isNotBlank()) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = description,
                    color = mgText2,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
                // The secondary button appears only when both its text and its callback are given;
                // ForceUpdateScreen passes null for both.
                if (secondaryButtonText != null && onSecondaryClick != null) {
                    OutlinedButton(onClick = onSecondaryClick) {
                        Text(secondaryButtonText)
                    }
                    Spacer(modifier = Modifier.padding(5.dp))
                }
                Button(
                    onClick = onPrimaryClick,
                    colors = ButtonDefaults.buttonColors(containerColor = mgPrimary700)
                ) {
                    Text(primaryButtonText)
                }
            }
        }
    }
}

/**
 * Fires the subscriber registration on a fresh IO scope tied to no lifecycle, so leaving the
 * screen does not cancel it.
 */
fun launchSubscriberRegistration(context: Context) {
    CoroutineScope(Dispatchers.IO).launch {
        SubscriberManager.registerSubscriber(context, null)
    }
}

/**
 * Fetches release info, with the cache as fallback, and compares it to BuildConfig.VERSION_NAME to
 * decide whether an update is available or forced. Any failure, including malformed JSON or no
 * cache, yields a model that triggers no prompt.
 */
suspend fun loadAppVersionCheck(
    context: Context
): VersionCheckUi = withContext(Dispatchers.IO) {
    try {
        val client = OkHttpClient()
        val urlVersion = "https://weather-api.example/api/v1/android/app_version.php"
        val json = fetchWithCache(
            client = client,
            url = urlVersion,
            save = { LocalCache.saveAppVersion(context, it) },
            load = { LocalCache.loadAppVersion(context) }
        )

        val versionJson = JSONObject(json)
        // A missing release object becomes an empty one, so every field below takes its default
        // and no prompt results.
        val release = versionJson.optJSONObject("release") ?: JSONObject()
        // The installed version, as the build names it. The fallback in the catch reads the same.
        val currentVersion = BuildConfig.VERSION_NAME
        // Missing version fields default to the installed version, which makes compareVersions
        // return 0 and leaves both flags false.
        val latestVersion = release.optString("version", currentVersion)
        val minSupportedVersion = release.optString("min_supported_version", currentVersion)
        // A blank update_url, or the text null, becomes a null link, and the update button then
        // does nothing.
        val updateUrl = normalizeNullableString(release.optString("update_url", ""))
        // For example, installed 1.2 and latest 1.10 compares 2 with 10, giving -1, so an update
        // is available.
        val updateAvailable = compareVersions(currentVersion, latestVersion) < 0
        val forceUpdate = compareVersions(currentVersion, minSupportedVersion) < 0

        VersionCheckUi(
            currentVersion = currentVersion,
            latestVersion = latestVersion,
            minSupportedVersion = minSupportedVersion,
            releaseName = release.optString("name", ""),
            releaseStatus = release.optString("status", ""),
            shortDescription = release.optString("short_description", ""),
            updateUrl = updateUrl,
            isLatest = release.optBoolean("is_latest", !updateAvailable),
            isStable = release.optBoolean("is_stable", false),
            updateAvailable = updateAvailable,
            forceUpdate = forceUpdate
        )
    } catch (_: Exception) {
        val currentVersion = BuildConfig.VERSION_NAME
        VersionCheckUi(
            currentVersion = currentVersion,
            latestVersion = currentVersion,
            minSupportedVersion = currentVersion,
            releaseName = "",
            releaseStatus = "unknown",
            shortDescription = "",
            updateUrl = null,
            isLatest = true,
            isStable = false,
            updateAvailable = false,
            forceUpdate = false
        )
    }
}

/**
 * Opens the link with a VIEW intent; a null or blank link returns without doing anything.
 */
fun openUpdateUrl(
    context: Context,
    updateUrl: String?
) {
    if (updateUrl.isNullOrBlank()) return
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
}

/**
 * Trims the input and returns null for blank input or the literal text null; any other text comes
 * back trimmed.
 */
fun normalizeNullableString(value: String): String? {
    val trimmed = value.trim()
    return trimmed.takeIf { it.isNotBlank() && it != "null" }
}

/**
 * Compares dot-separated versions numerically piece by piece and returns -1, 0 or 1.
 */
fun compareVersions(
    current: String,
    target: String
): Int {
    // A piece that is not a plain integer counts as 0, so 1.2-beta splits into 1 and 0 and equals
    // 1.0.
    val currentParts = current.split(".").map { it.toIntOrNull() ?: 0 }
    val targetParts = target.split(".").map { it.toIntOrNull() ?: 0 }
    // The shorter version is padded with zeros, so 1.2 and 1.2.0 compare as equal.
    val maxSize = maxOf(currentParts.size, targetParts.size)

    for (index in 0 until maxSize) {
        val currentValue = currentParts.getOrElse(index) { 0 }
        val targetValue = targetParts.getOrElse(index) { 0 }
        if (currentValue < targetValue) return -1
        if (currentValue > targetValue) return 1
    }
    return 0
}

/**
 * Builds the home screen model from four JSON resources: current forecast, icon map, station
 * status and five-day trend. Every failure ends in the catch, which returns an error model instead
 * of throwing.
 */
suspend fun loadMeteoGesualdoStatus(
    context: Context
): MeteoStatusUi = withContext(Dispatchers.IO) {
    try {
        val client = OkHttpClient()

        val urlForecast = "https://weather-api.example/api/v1/status_forecast.php?station=GESUALDO1"
        val urlIcons = "https://weather-api.example/android/icon-map"
        val urlStatus = "https://weather-api.example/api/v1/status.php?station=GESUALDO1"
        val urlTrend = "https://weather-api.example/api/v1/trend.php?station=GESUALDO1&days=5"

        // Each fetch falls back to its own cache independently, so one result can mix fresh and
        // cached resources.
        val weatherJson = fetchWithCache(
            client = client,
            url = urlForecast,
            save = { LocalCache.saveStatusForecast(context, it) },
            load = { LocalCache.loadStatusForecast(context) }
        )

        val iconsJson = fetchWithCache(
            client = client,
            url = urlIcons,
            save = { LocalCache.saveIconMap(context, it) },
            load = { LocalCache.loadIconMap(context) }
        )

        val statusJson = fetchWithCache(
            client = client,
            url = urlStatus,
            save = { LocalCache.saveStationStatus(context, it) },
            load = { LocalCache.loadStationStatus(context) }
        )

        val trendJson = fetchWithCache(
            client = client,
            url = urlTrend,
            save = { LocalCache.saveTrend(context, it) },
            load = { LocalCache.loadTrend(context) }
        )

        val weather = JSONObject(weatherJson)
        val iconMap = JSONObject(iconsJson)
        val statusApi = JSONObject(statusJson)
        val trend = JSONObject(trendJson)

        // getBoolean, getJSONObject, getDouble and getString throw when a key is missing or has
        // the wrong type, and that sends the whole load to the error model.
        val isDay = weather.getBoolean("is_day")

        val tempC = weather
            .getJSONObject("values")
            .getDouble("temp_c")
        val winner = weather.getJSONObject("winner")
        val primaryCondition = winner.getString("primary")
        // A missing secondary condition reads as empty, which the normaliser turns into null.
        val secondaryCondition = normalizeNullableWeatherValue(
            winner.optString("secondary", "")
        )

        val primaryIconKey = resolvePrimaryIconKey(
            iconMapJson = iconMap,
            primary = primaryCondition,
            isDay = isDay
        )
        // The secondary icon is null when there is no secondary condition or the map has no usable
        // icon for it.
        val secondaryIconKey = secondaryCondition?.let { resolveSecondaryIconKey(iconMap, it) }

        // Icon keys become animation paths under weather/. The hero image uses the normalised
        // condition directly, not the icon map.
        val primaryIconFile = "weather/${primaryIconKey}.json"
        val secondaryIconFile = secondaryIconKey?.let { "weather/${it}.json" }
        val heroFile = getHeroFile(primaryCondition, isDay)

        // Only the exact text ONLINE counts as online; a missing field becomes UNKNOWN.
        val stationStatus = statusApi.optString("status", "UNKNOWN")
        val isOnline = stationStatus == "ONLINE"
        val trendDays = parseTrendDays(trend, iconMap)

        MeteoStatusUi(
            primary = primaryCondition,
            secondary = secondaryCondition,
            temp = tempC,
            isDay = isDay,
            iconFile = primaryIconFile,
            secondaryIconFile = secondaryIconFile,
            heroFile = heroFile,
            stationOnline = isOnline,
            stationStatus = stationStatus,
            trendDays = trendDays
        )
    } catch (e: Exception) {
        MeteoStatusUi(
            primary = "Errore",
            secondary = e.message,
            temp = 0.0,
            isDay = true,
            iconFile = "weather/acquazzone.json",
            secondaryIconFile = null,
            heroFile = "hero/day/sereno.webp",
            stationOnline = false,
            stationStatus = "ERRORE",
            trendDays = emptyList()
        )
    }
}

// Falls back to the cached copy when the network request fails.
fun fetchWithCache(
    client: OkHttpClient,
    url: String,
    save: (String) -> Unit,
    load: () -> String?
): String {
    // The body is saved only when the response succeeds and is non-blank, so the cache and its
    // timestamp change only on fresh data. HTTP errors, empty bodies and I/O failures all become
    // null here.
    val onlineValue = try {
        val req = Request.Builder().url(url).build()
        client.newCall(req).execute().use { rsp ->
            if (!rsp.isSuccessful) {
                throw Exception("Errore HTTP ${rsp.code} da $url")
            }

            val body = rsp.body?.string().orEmpty()
            if (body.isBlank()) {
                throw Exception("Risposta vuota da $url")
            }

            save(body)
            body
        }
    } catch (_: Exception) {
        null
    }

    // There are three outcomes: the fresh body, else the cached copy, else an exception that the
    // calling loader catches.
    return onlineValue
        ?: load()
        ?: throw Exception("Nessuna cache disponibile per $url")
}

/**
 * Runs the same success and non-blank checks as fetchWithCache but with no cache, so every failure
 * is thrown to the caller.
 */
@Throws(Exception::class)
fun httpGet(
    client: OkHttpClient,
    url: String
): String {
    val request = Request.Builder().url(url).build()

    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            throw Exception("Errore HTTP ${response.code} da $url")
        }

        val body = response.body?.string().orEmpty()
        if (body.isBlank()) {
            throw Exception("Risposta vuota da $url")
        }

        return body
    }
}

/**
 * Treats blank text, the literal null and nessuno as no value; any other text comes back trimmed.
 */
fun normalizeNullableWeatherValue(value: String): String? {
    val trimmed = value.trim()
    return if (trimmed.isBlank() || trimmed == "null" || trimmed == "nessuno") null else trimmed
}

/**
 * Maps a few descriptive phrases to icon-map keys and returns anything else trimmed. For example,
 * poco nuvoloso becomes nubi_sparse, and both pioggia phrases share one key.
 */
fun normalizePrimaryCondition(
    value: String
): String {
    return when (value.trim()) {
        "pioggia e schiarite" -> "pioggia_e_schiarite"
        "variabile con possibili piovaschi" -> "pioggia_e_schiarite"
        "poco nuvoloso" -> "nubi_sparse"
        else -> value.trim()
    }
}

/**
 * Looks up the normalised condition in the primary icon map and picks the day or night key, then
 * default. Every miss along the way returns acquazzone, so the result is never empty.
 */
fun resolvePrimaryIconKey(
    iconMapJson: JSONObject,
    primary: String,
    isDay: Boolean
): String {
    // The icon map is accepted either at the top level or nested under map.
    val primaryMap = iconMapJson.optJSONObject("primary")
        ?: iconMapJson.optJSONObject("map")?.optJSONObject("primary")
        ?: return "acquazzone"

    val normalizedPrimary = normalizePrimaryCondition(primary)
    val entry = primaryMap.optJSONObject(normalizedPrimary) ?: return "acquazzone"
    // For example, poco nuvoloso at night looks up entry nubi_sparse and returns its night value
    // if present, else its default value, else acquazzone.
    val key = if (isDay) "day" else "night"

    return when {
        entry.has(key) -> entry.optString(key, "acquazzone")
        entry.has("default") -> entry.optString("default", "acquazzone")
        else -> "acquazzone"
    }
}

/**
 * Returns the icon of the matching secondary entry, or null when the map, the entry or a non-blank
 * icon is missing.
 */
fun resolveSecondaryIconKey(
    iconMapJson: JSONObject,
    secondary: String
): String? {
    val secondaryMap = iconMapJson.optJSONObject("secondary")
        ?: iconMapJson.optJSONObject("map")?.optJSONObject("secondary")
        ?: return null
    val entry = secondaryMap.optJSONObject(secondary) ?: return null
    return entry.optString("icon", "").takeIf { it.isNotBlank() }
}

/**
 * Returns the icon configured for a time-slot key such as 6-9, falling back to the key itself when
 * no non-blank icon exists.
 */
fun resolveTrendPartIconKey(
    iconMapJson: JSONObject,
    key: String
): String {
    val trendPartsMap = iconMapJson.optJSONObject("trend_parts")
        ?: iconMapJson.optJSONObject("map")?.optJSONObject("trend_parts")
        ?: return key

    return trendPartsMap.optJSONObject(key)
        ?.optString("icon", key)
        ?.takeIf { it.isNotBlank() }
        ?: key
}

/**
 * Returns the label configured for a time-slot key, falling back to the key itself, for example
 * 6-9, when no non-blank label exists.
 */
fun resolveTrendPartLabel(
    iconMapJson: JSONObject,
    key: String
): String {
    val trendPartsMap = iconMapJson.optJSONObject("trend_parts")
        ?: iconMapJson.optJSONObject("map")?.optJSONObject("trend_parts")
        ?: return key

    return trendPartsMap.optJSONObject(key)
        ?.optString("label", key)
        ?.takeIf { it.isNotBlank() }
        ?: key
}

/**
 * Builds the hero image path from the day or night stage and the normalised condition. For
 * example, pioggia e schiarite by day gives hero/day/pioggia_e_schiarite.webp.
 */
fun getHeroFile(
    primary: String,
    isDay: Boolean
): String {
    val stage = if (isDay) "day" else "night"
    val normalizedPrimary = normalizePrimaryCondition(primary)
    return "hero/$stage/$normalizedPrimary.webp"
}

/**
 * Formats epoch milliseconds as hours and minutes in the device time zone. Zero or negative input,
 * meaning never saved, gives --:--.
 */
fun formatCacheTime(timestamp: Long): String {
    if (timestamp <= 0L) return "--:--"
    val formatter = SimpleDateFormat("HH:mm", Locale.ITALY)
    return formatter.format(Date(timestamp))
}

/**
 * Turns the trend days array into UI rows in array order. A missing array gives an empty list, and
 * entries that are not objects or have no daily block are skipped.
 */
fun parseTrendDays(
    trendJson: JSONObject,
    iconMapJson: JSONObject
): List<TrendDayUi> {
    val daysArray = trendJson.optJSONArray("days") ?: return emptyList()
    val result = mutableListOf<TrendDayUi>()

    for (i in 0 until daysArray.length()) {
        val item = daysArray.optJSONObject(i) ?: continue
        val daily = item.optJSONObject("daily") ?: continue
        val parts = item.optJSONObject("parts")

        // Light information is optional, and its absence counts as daytime.
        val isDay = daily.optJSONObject("light")?.optBoolean("is_day", true) ?: true
        val primaryCondition = daily.optString("primary_condition", "")
        // When primary_icon is absent, the condition text is used as the icon lookup key.
        val primaryIconRaw = daily.optString("primary_icon", primaryCondition)

        val iconKey = resolvePrimaryIconKey(
            iconMapJson = iconMapJson,
            primary = primaryIconRaw,
            isDay = isDay
        )

        // Missing numeric fields become 0, and the average confidence is truncated, so 87.9
        // becomes 87.
        result.add(
            TrendDayUi(
                date = item.optString("date", ""),
                label = item.optString("label", ""),
                summary = daily.optString("summary", ""),
                primaryCondition = primaryCondition,
                primaryIcon = primaryIconRaw,
                isDay = isDay,
                conditionIconFile = "weather/${iconKey}.json",
                tempMin = daily.optDouble("temp_min_c", 0.0),
                tempMax = daily.optDouble("temp_max_c", 0.0),
                rainProbability = daily.optInt("precip_probability_max", 0),
                rainTotalMm = daily.optDouble("precip_total_mm", 0.0),
                windMaxKmh = daily.optDouble("wind_max_kmh", 0.0),
                gustMaxKmh = daily.optDouble("gust_max_kmh", 0.0),
                confidencePct = daily.optDouble("confidence_pct_avg", 0.0).toInt(),
                confidence = daily.optString("confidence", ""),
                parts = parseTrendParts(parts, iconMapJson)
            )
        )
    }

    return result
}

/**
 * Reads up to eight three-hour slots in a fixed order. A null parts object gives an empty list,
 * and absent slots are skipped.
 */
fun parseTrendParts(
    partsJson: JSONObject?,
    iconMapJson: JSONObject
): List<TrendPartUi> {
    if (partsJson == null) return emptyList()

    // Only these keys are read, in this order, so extra keys in the JSON are ignored and the rows
    // always run from midnight onward.
    val keys = listOf("0-3", "3-6", "6-9", "9-12", "12-15", "15-18", "18-21", "21-24")
    val out = mutableListOf<TrendPartUi>()

    for (key in keys) {
        val part = partsJson.optJSONObject(key) ?: continue
        val isDay = part.optJSONObject("light")?.optBoolean("is_day", true) ?: true
        val primaryCondition = part.optString("primary_condition", "")
        val primaryIconRaw = part.optString("primary_icon", primaryCondition)

        val conditionIconKey = resolvePrimaryIconKey(
            iconMapJson = iconMapJson,
            primary = primaryIconRaw,
            isDay = isDay
        )

        val partIconKey = resolveTrendPartIconKey(iconMapJson, key)
        val partLabel = resolveTrendPartLabel(iconMapJson, key)

        out.add(
            TrendPartUi(
                key = key,
                label = partLabel,
                summary = part.optString("summary", ""),
                primaryCondition = primaryCondition,
                primaryIcon = primaryIconRaw,
                isDay = isDay,
                partIconFile = "weather/${partIconKey}.json",
                conditionIconFile = "weather/${conditionIconKey}.json",
                tempMin = part.optDouble("temp_min_c", 0.0),
                tempMax = part.optDouble("temp_max_c", 0.0),
                rainProbability = part.optInt("precip_probability_max", 0),
                rainTotalMm = part.optDouble("precip_total_mm", 0.0),
                windMaxKmh = part.optDouble("wind_max_kmh", 0.0),
                gustMaxKmh = part.optDouble("gust_max_kmh", 0.0),
                confidencePct = part.optDouble("confidence_pct_avg", 0.0).toInt(),
                confidence = part.optString("confidence", "")
            )
        )
    }

    return out
}
