/*
 * Builds the hourly forecast screen in Compose, along with the loading and parsing that feed it.
 * loadHourlyForecast runs on the IO dispatcher and reads the forecast and the icon map, each with
 * a cache fallback. It turns forecast entries into HourlyItemUi values through parseHourlyItems,
 * then groups them into at most five days with groupHourlyDays. HourlyScreen receives the
 * resulting HourlyForecastUi, keeps the selected day in remembered state, and renders a header,
 * day tabs and one expandable card per hour. Dates and hours are cut from fixed character
 * positions of "time_local", so the whole flow expects a "yyyy-MM-ddTHH:mm…" layout.
 */
package it.zenlador.meteogesualdo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject

@Composable
fun HourlyScreen(
    forecast: HourlyForecastUi
) {
    // The selected tab index lives here, so HourlyDayTabs stays stateless and only reports taps
    // back through onSelect. It starts on the first day and survives recomposition.
    val selectedDayIndex = remember { mutableIntStateOf(0) }

    if (forecast.days.isEmpty()) {
        EmptyHourlyScreen()
        return
    }

    // A newer forecast can have fewer days than the stored index. For example, with index 4 and
    // only 3 days the index resets to 0, so the lookup below cannot go out of bounds.
    if (selectedDayIndex.intValue >= forecast.days.size) {
        selectedDayIndex.intValue = 0
    }

    // This lookup is in range because the empty case has already returned and the index was
    // clamped just above.
    val selectedDay = forecast.days[selectedDayIndex.intValue]

    // The hours are emitted with forEachIndexed inside a scrolling Column, not a lazy list, so
    // every card of the selected day is composed at once.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
    ) {
        HourlyHeader(updatedAtText = forecast.updatedAtText)

        Spacer(modifier = Modifier.height(12.dp))

        HourlyDayTabs(
            days = forecast.days,
            selectedIndex = selectedDayIndex.intValue,
            onSelect = { selectedDayIndex.intValue = it }
        )

        Spacer(modifier = Modifier.height(14.dp))

        // Worked example for the banner rule: 24 hours give banners after indexes 5, 11 and 17 but
        // not 23; 12 hours give only one banner, after index 5.
        selectedDay.hours.forEachIndexed { index, item ->
            HourlyCard(item = item)

            // Banner after every sixth card, but not after the last one
            if ((index + 1) % 6 == 0 && index != selectedDay.hours.lastIndex) {
                Spacer(modifier = Modifier.height(12.dp))
                AdMobBanner()
            }

            // This gap follows every card, the last one included.
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}

/**
 * Shows a rounded card with the title, a subtitle and the update time. updatedAtText is displayed
 * exactly as passed, so it can be HH:mm:ss from the cache, HH:mm from the feed, or "--:--".
 */
@Composable
fun HourlyHeader(
    updatedAtText: String
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(mgSurface1)
            .padding(18.dp)
    ) {
        Text(
            text = "Previsioni orarie",
            color = mgPrimary700,
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold
        )

        Spacer(modifier = Modifier.height(6.dp))

        Text(
            text = "Consulta le previsioni ora per ora dei prossimi 5 giorni.",
            color = mgText2,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = UiIcons.refresh,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = mgPrimary500
            )

            Spacer(modifier = Modifier.padding(4.dp))

            Text(
                text = "Aggiornate alle $updatedAtText",
                color = mgText3,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Renders one pill per day in a row that scrolls horizontally. The highlight depends only on
 * selectedIndex, so a tap changes nothing visible until the caller updates that index.
 */
@Composable
fun HourlyDayTabs(
    days: List<HourlyDayUi>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        days.forEachIndexed { index, day ->
            val selected = index == selectedIndex

            // The selected pill swaps colours: a dark background with surface-coloured text, while
            // the others keep the surface background and normal text.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(
                        if (selected) mgPrimary700 else mgSurface1
                    )
                    .clickable { onSelect(index) }
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                Text(
                    text = day.label,
                    color = if (selected) mgSurface1 else mgText1,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold
                )

                // The short date uses the same colour as the label above it, at 80% alpha, so it
                // also flips when the pill is selected.
                Text(
                    text = formatDateShort(day.date),
                    color = (if (selected) mgSurface1 else mgText1).copy(alpha = 0.80f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Renders one hour as a card. A tap anywhere on the card toggles a local expanded flag that shows
 * or hides HourlyDetails.
 */
@Composable
fun HourlyCard(
    item: HourlyItemUi
) {
    var expanded by remember { mutableStateOf(false) }

    // The animation is loaded from the app assets at the path built during parsing. Its value can
    // be null until loading finishes.
    val iconComposition = rememberLottieComposition(
        spec = LottieCompositionSpec.Asset(item.iconFile)
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(mgSurface1)
            .clickable { expanded = !expanded }
            .padding(16.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = item.hour,
                    color = mgPrimary700,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold
                )

                Spacer(modifier = Modifier.height(4.dp))

                LottieAnimation(
                    composition = iconComposition.value,
                    modifier = Modifier.size(58.dp),
                    iterations = LottieConstants.IterateForever
                )
            }

            Spacer(modifier = Modifier.padding(8.dp))

            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = formatWeatherLabel(item.primary),
                    color = mgText1,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold
                )

                // secondary is nullable, and the isNullOrBlank check lets it pass as a non-null
                // String. Null, empty or blank values add neither the line nor its spacer.
                if (!item.secondary.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(2.dp))

                    Text(
                        text = formatWeatherLabel(item.secondary),
                        color = mgPrimary500,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }

                Spacer(modifier = Modifier.height(7.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // These summary chips show the temperature through formatShortTemp, while the
                    // expanded details use formatOne with a "°C" suffix.
                    WeatherMetric(
                        "weather/termometro.json",
                        formatShortTemp(item.temp)
                    )

                    WeatherMetric(
                        "weather/pioggia.json",
                        "${item.rainProbability}%"
                    )

                    WeatherMetric(
                        "weather/vento.json",
                        "${formatOne(item.wind)} km/h"
                    )
                }
            }

            // This text only signals the state; the whole card, not this label, receives the
            // click.
            Text(
                text = if (expanded) "Chiudi" else "Apri",
                color = mgPrimary500,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // The confidence bar is always visible, while the details below appear only when the card
        // is expanded.
        HourlyConfidence(
            value = item.confidencePct
        )

        if (expanded) {
            Spacer(modifier = Modifier.height(14.dp))

            HourlyDetails(item = item)
        }
    }
}

/**
 * Draws a small tinted icon followed by a value, using a smaller icon than HourlyHeader's row.
 */
@Composable
fun HourlyMiniMetric(
    icon: ImageVector,
    value: String
) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = mgText3
        )

        Spacer(modifier = Modifier.padding(2.dp))

        Text(
            text = value,
            color = mgText2,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun HourlyConfidence(
    value: Int
) {
    // The value is clamped before both the label and the bar use it. For example, 130 shows "100%"
    // with a full bar, and -5 shows "0%" with an empty one.
    val safeValue = value.coerceIn(0, 100)

    Column {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Affidabilità",
                modifier = Modifier.weight(1f),
                color = mgText3,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )

            Text(
                text = "$safeValue%",
                color = mgPrimary700,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }

        Spacer(modifier = Modifier.height(5.dp))

        // Progress is a fraction of one, so 73 becomes 0.73. The bar colour comes from
        // confidenceColor applied to the clamped value.
        LinearProgressIndicator(
            progress = { safeValue / 100f },
            modifier = Modifier
                .fillMaxWidth()
                .height(7.dp)
                .clip(RoundedCornerShape(20.dp)),
            color = confidenceColor(safeValue),
            trackColor = mgSurface3,
            strokeCap = StrokeCap.Round
        )
    }
}

/**
 * Lists the raw values of one hour. Because parseHourlyItems defaults missing numbers to 0, an
 * absent field shows here as zero rather than being hidden.
 */
@Composable
fun HourlyDetails(
    item: HourlyItemUi
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(mgSurface3)
            .padding(14.dp)
    ) {
        HourlyDetailRow("Temperatura", "${formatOne(item.temp)}°C")
        HourlyDetailRow("Umidità", "${item.humidity}%")
        HourlyDetailRow("Pressione", "${formatOne(item.pressure)} hPa")
        HourlyDetailRow("Probabilità pioggia", "${item.rainProbability}%")
        HourlyDetailRow("Pioggia stimata", "${formatOne(item.rainMm)} mm")
        HourlyDetailRow("Vento", "${formatOne(item.wind)} km/h")
        HourlyDetailRow("Raffiche", "${formatOne(item.gust)} km/h")
    }
}

/**
 * The label takes weight 1f, which pushes the value to the right edge of the row.
 */
@Composable
fun HourlyDetailRow(
    label: String,
    value: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = mgText3,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )

        Text(
            text = value,
            color = mgText1,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

/**
 * Shown when the forecast has no days. That happens when the feed has no "forecast" array, when no
 * entry has a usable time_local, or when both the download and the cache give nothing, which
 * parses as an empty object.
 */
@Composable
fun EmptyHourlyScreen() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(mgSurface1)
            .padding(18.dp)
    ) {
        Text(
            text = "Previsioni ora per ora",
            color = mgPrimary700,
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "Al momento non sono disponibili fasce orarie.",
            color = mgText2,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp
        )
    }
}

/**
 * Runs as a suspend function and moves all network and cache work to Dispatchers.IO. It creates a
 * new OkHttpClient on each call and fetches the forecast and the icon map one after the other, not
 * in parallel.
 */
suspend fun loadHourlyForecast(
    context: Context
): HourlyForecastUi {
    return withContext(Dispatchers.IO) {
        val client = OkHttpClient()
        val apiBase = "https://weather-station.example/api/v1"
        val siteBase = "https://weather-station.example"
        val station = "GESUALDO1"

        // The forecast and the icon map each have their own save and fallback slot in LocalCache.
        // With no cache either, an empty object stands in, so the screen shows its empty state.
        val forecastData = fetchWithCache(
            client = client,
            url = "$apiBase/forecast.php?station=$station",
            save = { LocalCache.saveForecast(context, it) },
            load = { LocalCache.loadForecast(context) ?: "{}" }
        )

        // The icon map is needed only to turn a weather code into an asset name. If it is an empty
        // object, each entry still gets whatever key resolvePrimaryIconKey returns for an empty
        // map.
        val iconMapData = fetchWithCache(
            client = client,
            url = "$siteBase/android/icon-map",
            save = { LocalCache.saveIconMap(context, it) },
            load = { LocalCache.loadIconMap(context) ?: "{}" }
        )

        // Malformed text, such as an error page, becomes an empty object too.
        val json = try { JSONObject(forecastData) } catch (_: JSONException) { JSONObject() }
        val iconMapJson = try { JSONObject(iconMapData) } catch (_: JSONException) { JSONObject() }

        // Prefers the time the forecast was saved to the cache and falls back to the feed's own
        // meta time.
        val updatedAtText = formatForecastUpdatedAt(
            forecastJson = json,
            cacheTimestamp = LocalCache.getForecastSavedAt(context)
        )

        val items = parseHourlyItems(
            forecastJson = json,
            iconMapJson = iconMapJson
        )

        // The day grouping happens here, still on the IO dispatcher, so the caller receives a
        // ready-to-draw object.
        HourlyForecastUi(
            updatedAtText = updatedAtText,
            days = groupHourlyDays(items)
        )
    }
}

/**
 * Walks the "forecast" array in order and keeps that order in the result. Items that are not
 * objects, or whose time_local is too short to give both a date and an hour, are skipped. Missing
 * "winner" or "values" objects become empty ones, so their text fields read as empty and their
 * numbers as 0.
 */
fun parseHourlyItems(
    forecastJson: JSONObject,
    iconMapJson: JSONObject
): List<HourlyItemUi> {
    val forecast = forecastJson.optJSONArray("forecast") ?: return emptyList()
    val result = mutableListOf<HourlyItemUi>()

    for (i in 0 until forecast.length()) {
        val item = forecast.optJSONObject(i) ?: continue

        val timeLocal = item.optString("time_local", "")
        val date = extractDate(timeLocal)
        val hour = extractHour(timeLocal)

        // A string with only a date, ten characters long, gives a date but a blank hour, so that
        // entry is dropped rather than shown without a time.
        if (date.isBlank() || hour.isBlank()) continue

        val winner = item.optJSONObject("winner") ?: JSONObject()
        val values = item.optJSONObject("values") ?: JSONObject()

        val primary = winner.optString("primary", "")
        val secondaryRaw = winner.optString("secondary", "")
        val secondary = normalizeNullableWeatherValue(secondaryRaw)

        // A missing flag counts as daytime when the icon key is resolved.
        val isDay = item.optBoolean("is_day", true)
        val primaryIconKey = resolvePrimaryIconKey(
            iconMapJson = iconMapJson,
            primary = primary,
            isDay = isDay
        )

        // The icon path points into the "weather" asset folder, the same folder that holds the
        // fixed metric icons used in HourlyCard.
        result.add(
            HourlyItemUi(
                timeLocal = timeLocal,
                date = date,
                hour = hour,
                isDay = isDay,
                primary = primary,
                secondary = secondary,
                iconFile = "weather/$primaryIconKey.json",
                temp = values.optDouble("temp_c", 0.0),
                humidity = values.optInt("humidity_pct", 0),
                pressure = values.optDouble("pressure_hpa", 0.0),
                wind = values.optDouble("wind_kmh", 0.0),
                gust = values.optDouble("gust_kmh", 0.0),
                rainProbability = values.optInt("rain_prob_pct", 0),
                rainMm = values.optDouble("rain_exp_hour_mm", 0.0),
                confidencePct = item.optInt("confidence_pct", 0)
            )
        )
    }

    return result
}

/**
 * Keeps distinct dates in the order they first appear and takes the first five; hours on any later
 * date are dropped. Each day's hours are filtered from the full list, which preserves their input
 * order.
 */
fun groupHourlyDays(
    hours: List<HourlyItemUi>
): List<HourlyDayUi> {
    val orderedDates = hours
        .map { it.date }
        .distinct()
        .take(5)

    // Today, tomorrow and the day after, so a feed cached on an earlier day keeps true labels.
    val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
    // Computes today, tomorrow and the day after from the device clock and default time zone on
    // every call. They are formatted as yyyy-MM-dd so they compare directly with the strings from
    // extractDate.
    val nearDates = (0..2).map { offset ->
        dayFormat.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time)
    }

    // indexOf returns -1 for any date outside the three near days, including past days in a stale
    // feed, so those fall through to a "dd/MM" label.
    return orderedDates.map { date ->
        val label = when (nearDates.indexOf(date)) {
            0 -> "Oggi"
            1 -> "Domani"
            2 -> "Dopodomani"
            else -> formatDateShort(date)
        }

        HourlyDayUi(
            date = date,
            label = label,
            hours = hours.filter { it.date == date }
        )
    }
}

/**
 * Takes the first ten characters without checking them, so any string of at least ten characters
 * yields a "date". Shorter input yields an empty string, which makes parseHourlyItems skip the
 * entry.
 */
fun extractDate(
    timeLocal: String
): String {
    return if (timeLocal.length >= 10) {
        timeLocal.substring(0, 10)
    } else {
        ""
    }
}

/**
 * Skips the separator at index 10 and takes characters 11 to 15, so "…T09:30:00" yields "09:30".
 * Input shorter than 16 characters yields an empty string.
 */
fun extractHour(
    timeLocal: String
): String {
    return if (timeLocal.length >= 16) {
        timeLocal.substring(11, 16)
    } else {
        ""
    }
}

/**
 * Reformats "yyyy-MM-dd" as "dd/MM" using new formatters on each call, so no SimpleDateFormat
 * state is shared. If parsing throws or returns null, the input is returned unchanged.
 */
fun formatDateShort(
    date: String
): String {
    return try {
        val input = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
        val output = SimpleDateFormat("dd/MM", Locale.ITALY)
        input.parse(date)?.let { output.format(it) } ?: date
    } catch (_: Exception) {
        date
    }
}

/**
 * A positive cache timestamp, in epoch milliseconds, wins and is shown as HH:mm:ss in the device
 * time zone. Otherwise characters 11 to 15 of meta.updated_at_local give HH:mm, and anything
 * shorter, or a missing meta, gives "--:--".
 */
fun formatForecastUpdatedAt(
    forecastJson: JSONObject,
    cacheTimestamp: Long
): String {
    if (cacheTimestamp > 0L) {
        return SimpleDateFormat("HH:mm:ss", Locale.ITALY).format(Date(cacheTimestamp))
    }

    val meta = forecastJson.optJSONObject("meta")
    val updatedAt = meta?.optString("updated_at_local", "") ?: ""

    return if (updatedAt.length >= 16) {
        updatedAt.substring(11, 16)
    } else {
        "--:--"
    }
}

/**
 * Turns underscores into spaces and uppercases only the first character, so "light_rain" becomes
 * "Light rain".
 */
fun formatWeatherLabel(
    value: String
): String {
    val clean = value.replace("_", " ")
    return clean.replaceFirstChar { current ->
        current.uppercase()
    }
}
