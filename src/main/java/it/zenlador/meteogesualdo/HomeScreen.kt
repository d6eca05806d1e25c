/*
 * Jetpack Compose screens for a weather app: a loading screen with a looping animation, and a home
 * screen built from a `MeteoStatusUi` value. `HomeScreen` shows a hero image with the current
 * conditions, temperature and station status, then a last-update row and one `TrendDayCard` per
 * forecast day. Each card keeps its own expanded flag and selected part, and when open shows a
 * part selector and that part's detail. Both the day and the part view use `TrendMetricRow` and
 * `ConfidenceBlock`, which rely on the formatting helpers at the end. Refreshing is left to the
 * caller: it passes `isRefreshing` and receives pulls through `onRefresh`.
 */
package it.zenlador.meteogesualdo

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition

/**
 * Stateless splash that centres a looping animation and two fixed texts; the composition loads
 * asynchronously, so the animation area stays blank until the asset has been parsed.
 */
@Composable
fun LoadingScreen() {
    val lottieComposition by rememberLottieComposition(LottieCompositionSpec.Asset("weather/tornado.json"))

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(mgSurface2)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LottieAnimation(
            composition = lottieComposition,
            modifier = Modifier.size(120.dp),
            iterations = LottieConstants.IterateForever
        )

        Spacer(Modifier.height(18.dp))

        Text(
            text = "Meteo Gesualdo",
            fontSize = 28.sp,
            fontWeight = FontWeight.ExtraBold,
            color = mgPrimary700
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = "Caricamento dati meteo...",
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = mgText2
        )
    }
}

/**
 * Draws only what `status` holds and reports pulls through `onRefresh`, so the caller must flip
 * `isRefreshing` on and back off for the indicator to appear and go away.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    status: MeteoStatusUi,
    lastUpdatedText: String,
    isRefreshing: Boolean,
    onRefresh: () -> Unit
) {
    val context = LocalContext.current

    // Decoded from assets only when the hero file changes
    val heroBitmap = remember(status.heroFile) {
        // `use` closes the asset stream after decoding, even if decoding throws; the decode runs
        // during composition, and an `IOException` from `open` for a missing file is not caught
        // here.
        context.assets.open(status.heroFile).use { input ->
            BitmapFactory.decodeStream(input)
        }
    }

    // The spec is built from `status.iconFile`, so a new icon path makes the composition load
    // again.
    val mainLottie by rememberLottieComposition(LottieCompositionSpec.Asset(status.iconFile))
    // The secondary composition is always requested so the set of remembered calls stays the same
    // on every pass; the fallback path is used when `secondaryIconFile` is null, while whether it
    // is drawn depends on `status.secondary`.
    val secondaryLottie by rememberLottieComposition(
        LottieCompositionSpec.Asset(status.secondaryIconFile ?: "weather/vento_debole.json")
    )

    // The indicator follows the caller's `isRefreshing` flag; this box only invokes `onRefresh`
    // when the user pulls far enough.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier
            .fillMaxSize()
            .background(mgSurface2)
    ) {
        // The pull gesture is detected through nested scrolling, so the content column is made
        // vertically scrollable.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(14.dp)
        ) {
            // Clipping on the outer box gives the image, the gradient and the overlays the same
            // rounded corners, since the clip applies to everything drawn inside it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp)
                    .clip(RoundedCornerShape(26.dp))
            ) {
                // `Crop` scales the bitmap to cover the whole 300dp box while keeping its aspect
                // ratio, cutting off what overflows.
                Image(
                    bitmap = heroBitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                // The scrim runs from 58% black on the left to 4% on the right, darkening the side
                // where the white icons and temperature sit at top-start.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color.Black.copy(alpha = 0.58f),
                                    Color.Black.copy(alpha = 0.22f),
                                    Color.Black.copy(alpha = 0.04f)
                                )
                            )
                        )
                )

                // Later children of a `Box` draw above earlier ones, so this column and the badge
                // lie over the image and scrim.
                Column(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 22.dp, top = 20.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        LottieAnimation(
                            composition = mainLottie,
                            modifier = Modifier.size(74.dp),
                            iterations = LottieConstants.IterateForever
                        )

                        // A null, empty or whitespace-only `secondary` hides both the spacer and
                        // the second animation, so the main icon stands alone.
                        if (!status.secondary.isNullOrBlank()) {
                            Spacer(Modifier.width(8.dp))
                            LottieAnimation(
                                composition = secondaryLottie,
                                modifier = Modifier.size(54.dp),
                                iterations = LottieConstants.IterateForever
                            )
                        }
                    }

                    Spacer(Modifier.height(16.dp))
                    HeroTemperatureRow(status.temp)
                }

                StationBadge(
                    status = status,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 20.dp, bottom = 18.dp)
                )
            }

            Spacer(Modifier.height(10.dp))

            LastUpdatedRow(lastUpdatedText)

            Spacer(Modifier.height(18.dp))

            // Only the first day (index 0) starts expanded; every card gets `showAdBanner = true`,
            // and a 12dp gap follows each card, including the last.
            status.trendDays.forEachIndexed { index, day ->
                TrendDayCard(
                    day = day,
                    expandedByDefault = index == 0,
                    showAdBanner = true
                )
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * `RoundedCornerShape(50)` takes a percentage, so the row becomes a pill with fully rounded ends
 * whatever its height.
 */
@Composable
fun LastUpdatedRow(lastUpdatedText: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(mgSurface1)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(UiIcons.refresh, null, Modifier.size(18.dp), mgPrimary500)
        Spacer(Modifier.width(7.dp))
        Text(
            "Ultimo aggiornamento: $lastUpdatedText",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = mgText2
        )
    }
}

/**
 * The value comes out with one decimal place from `formatTemperature`; for example, 21.46 shows as
 * "21.5°".
 */
@Composable
fun HeroTemperatureRow(temp: Double) {
    val termometro by rememberLottieComposition(LottieCompositionSpec.Asset("weather/termometro.json"))

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        LottieAnimation(
            composition = termometro,
            modifier = Modifier.size(30.dp),
            iterations = LottieConstants.IterateForever
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = formatTemperature(temp),
            fontSize = 35.sp,
            fontWeight = FontWeight.ExtraBold,
            color = Color.White
        )
    }
}

/**
 * One flag picks both the colour and the label, so the green/ONLINE and red/OFFLINE pairs cannot
 * get mixed up.
 */
@Composable
fun StationBadge(status: MeteoStatusUi, modifier: Modifier = Modifier) {
    val bg = if (status.stationOnline) mgSuccess500 else mgDanger500
    val text = if (status.stationOnline) "●  Stazione ONLINE" else "●  Stazione OFFLINE"

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(text = text, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
    }
}

@Composable
fun TrendDayCard(day: TrendDayUi, expandedByDefault: Boolean, showAdBanner: Boolean) {
    // `remember` has no key here, so `expandedByDefault` is read only on the first composition;
    // later values passed for the same card position are ignored and the user's toggle is kept.
    var expanded by remember { mutableStateOf(expandedByDefault) }
    // Keyed on `day.parts`: when an unequal list arrives, the selection resets to the first part's
    // key, or to null if the list is empty.
    var selectedPartKey by remember(day.parts) { mutableStateOf(day.parts.firstOrNull()?.key) }
    // The selected part is looked up again on every pass, so it is null when the stored key
    // matches no part in the current list.
    val selectedPart = day.parts.firstOrNull { it.key == selectedPartKey }

    val conditionLottie by rememberLottieComposition(LottieCompositionSpec.Asset(day.conditionIconFile))

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(mgSurface1)
            .padding(16.dp)
    ) {
        // The whole header row is the toggle target, not only the "Apri"/"Chiudi" text and arrow.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = day.label,
                modifier = Modifier.weight(1f),
                fontSize = 21.sp,
                fontWeight = FontWeight.ExtraBold,
                color = mgPrimary700
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (expanded) "Chiudi" else "Apri",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = mgPrimary500
                )
                Spacer(Modifier.width(4.dp))
                Icon(
                    imageVector = if (expanded) UiIcons.expandOpen else UiIcons.expandClosed,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = mgPrimary500
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            LottieAnimation(
                composition = conditionLottie,
                modifier = Modifier.size(72.dp),
                iterations = LottieConstants.IterateForever
            )
            Spacer(Modifier.width(14.dp))
            Text(
                text = day.summary,
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = mgText1,
                lineHeight = 22.sp
            )
        }

        Spacer(Modifier.height(14.dp))

        TrendMetricRow(day.tempMin, day.tempMax, day.rainProbability, day.gustMaxKmh)

        Spacer(Modifier.height(12.dp))

        ConfidenceBlock(day.confidencePct, day.confidence)

        // The banner sits above the expandable section, so it shows whether or not the card is
        // open.
        if (showAdBanner) {
            Spacer(Modifier.height(14.dp))
            AdMobBanner()
        }

        // The selector shows only when the card is open and there is at least one part; a day
        // without parts never shows the section.
        if (expanded && day.parts.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            // The lambda writes into the card's `selectedPartKey` state, which recomposes the card
            // and swaps in the detail for the new part.
            TrendPartSelector(day.parts, selectedPartKey) { selectedPartKey = it }

            if (selectedPart != null) {
                Spacer(Modifier.height(12.dp))
                TrendPartDetail(selectedPart)
            }
        }
    }
}

/**
 * Horizontal scrolling lets any number of pills overflow the width; if two parts share a key, both
 * are highlighted, while the card's `firstOrNull` lookup shows the detail of the first one.
 */
@Composable
fun TrendPartSelector(parts: List<TrendPartUi>, selectedPartKey: String?, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        parts.forEach { part ->
            val selected = part.key == selectedPartKey
            TrendPartPill(part = part, selected = selected, onClick = { onSelect(part.key) })
        }
    }
}

/**
 * Selection changes only the colours (dark primary with white text versus the surface colour with
 * muted text); size and content stay the same.
 */
@Composable
fun TrendPartPill(part: TrendPartUi, selected: Boolean, onClick: () -> Unit) {
    val lottieComposition by rememberLottieComposition(LottieCompositionSpec.Asset(part.partIconFile))
    val bg = if (selected) mgPrimary700 else mgSurface3
    val textColor = if (selected) Color.White else mgText2

    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        LottieAnimation(
            composition = lottieComposition,
            modifier = Modifier.size(24.dp),
            iterations = LottieConstants.IterateForever
        )
        Spacer(Modifier.width(5.dp))
        Text(text = part.label, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = textColor)
    }
}

/**
 * Lays out a single day part with the same metric row and confidence bar as the whole-day card, on
 * a darker inner surface.
 */
@Composable
fun TrendPartDetail(part: TrendPartUi) {
    val lottieComposition by rememberLottieComposition(LottieCompositionSpec.Asset(part.conditionIconFile))

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(mgSurface3)
            .padding(12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            LottieAnimation(
                composition = lottieComposition,
                modifier = Modifier.size(54.dp),
                iterations = LottieConstants.IterateForever
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = part.summary,
                modifier = Modifier.weight(1f),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = mgText1,
                lineHeight = 20.sp
            )
        }
        Spacer(Modifier.height(12.dp))
        TrendMetricRow(part.tempMin, part.tempMax, part.rainProbability, part.gustMaxKmh)
        Spacer(Modifier.height(12.dp))
        ConfidenceBlock(part.confidencePct, part.confidence)
    }
}

/**
 * `SpaceBetween` spreads the three metrics across the width. For example, `tempMin` 8.4, `tempMax`
 * 17.6, `rainProbability` 40 and `gustMaxKmh` 32.04 display as "8° / 18°", "40%" and "32.0 km/h".
 */
@Composable
fun TrendMetricRow(tempMin: Double, tempMax: Double, rainProbability: Int, gustMaxKmh: Double) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        WeatherMetric("weather/termometro.json", "${formatShortTemp(tempMin)} / ${formatShortTemp(tempMax)}")
        WeatherMetric("weather/pioggia.json", "$rainProbability%")
        WeatherMetric("weather/vento.json", "${formatOne(gustMaxKmh)} km/h")
    }
}

/**
 * Each metric requests its own composition from `iconPath`, so a row with three metrics makes
 * three requests.
 */
@Composable
fun WeatherMetric(iconPath: String, value: String) {
    val composition by rememberLottieComposition(LottieCompositionSpec.Asset(iconPath))

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        LottieAnimation(
            composition = composition,
            modifier = Modifier.size(24.dp),
            iterations = LottieConstants.IterateForever
        )
        Spacer(Modifier.width(4.dp))
        Text(text = value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = mgText1)
    }
}

@Composable
fun ConfidenceBlock(confidencePct: Int, confidence: String) {
    // Clamping keeps both the label and the bar within 0..100; for example, 130 shows as 100% with
    // a full bar, and -5 shows as 0% with an empty bar.
    val safePct = confidencePct.coerceIn(0, 100)
    val progress = safePct / 100f

    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Affidabilità previsione",
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                color = mgText3
            )
            // The percentage and the label come from separate fields, so the text may pair a
            // number with any label the data supplies.
            Text(
                text = "$safePct% — ${formatConfidenceLabel(confidence)}",
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                color = mgPrimary700
            )
        }

        Spacer(Modifier.height(5.dp))

        // The lambda form reads the progress at draw time; 73% becomes 0.73 of the track.
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(20.dp)),
            color = confidenceColor(safePct),
            trackColor = mgSurface3,
            strokeCap = StrokeCap.Round
        )
    }
}

/**
 * Integer thresholds: 44 or less gives the danger colour, 45 to 64 the warning colour, and 65 or
 * more the success colour.
 */
fun confidenceColor(value: Int): Color {
    return when {
        value < 45 -> mgDanger500
        value < 65 -> mgWarning500
        else -> mgSuccess500
    }
}

/**
 * Only the first character is upper-cased and the rest is left as it is, so "alta" becomes "Alta";
 * an empty string is returned unchanged, which avoids `substring` going out of range.
 */
fun formatConfidenceLabel(value: String): String {
    if (value.isEmpty()) return value
    return value.substring(0, 1).uppercase() + value.substring(1)
}

/**
 * `String.format` without a locale uses the device's default locale, so the decimal separator can
 * be a comma, as in "21,5°".
 */
fun formatTemperature(value: Double) = "${String.format("%.1f", value)}°"

/**
 * `%.0f` rounds to a whole number, so 17.6 becomes "18°" and 8.4 becomes "8°".
 */
fun formatShortTemp(value: Double) = "${String.format("%.0f", value)}°"

/**
 * Used for wind gusts; it rounds to one decimal place with the same default-locale separator as
 * `formatTemperature`.
 */
fun formatOne(value: Double) = String.format("%.1f", value)
