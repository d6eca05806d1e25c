/*
 * Shows the installed app version beside the latest release, then a history of past versions, in
 * one scrollable panel. InfoScreen starts loadAppVersionInfo once and shows LoadingScreen until
 * the result is stored in state, which triggers a redraw with the data. loadAppVersionInfo works
 * on the IO dispatcher: it gets the JSON text through fetchWithCache and maps the "release" object
 * and the "versions" array into AppVersionInfoUi, using empty strings and lists for missing
 * fields. VersionHistoryCard renders one history entry, and jsonArrayToStringList turns each
 * changelog array into its non-blank strings.
 */
package it.zenlador.meteogesualdo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Composable
fun InfoScreen() {
    val context = LocalContext.current

    // Null means the data has not loaded yet. remember keeps the loaded value across
    // recompositions, and assigning it causes the recomposition that draws the panel.
    var appVersionInfo by remember { mutableStateOf<AppVersionInfoUi?>(null) }

    // Keyed on Unit, the load runs once while the screen stays in composition, not on every
    // recomposition. If the screen leaves composition and comes back, the load starts again.
    LaunchedEffect(Unit) {
        appVersionInfo = loadAppVersionInfo(context)
    }

    // The value is copied into a local val so the null check below smart-casts it for the rest of
    // the function, which a delegated var does not allow.
    val info = appVersionInfo
    if (info == null) {
        LoadingScreen()
        // This early return skips the panel until data arrives. There is no separate error state,
        // because the loader always returns a value, even if every field is empty.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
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

        Spacer(Modifier.height(12.dp))

        Text(
            text = "Versione installata: ${info.installedVersion}",
            color = mgText1,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold
        )

        Text(
            text = "Ultima disponibile: ${info.latestVersion}",
            color = mgText2,
            fontSize = 15.sp
        )

        Text(
            text = "Nome release: ${info.releaseName}",
            color = mgText2,
            fontSize = 15.sp
        )

        Text(
            text = "Stato: ${info.releaseStatus}",
            color = mgText2,
            fontSize = 15.sp
        )

        Spacer(Modifier.height(14.dp))

        Text(
            text = info.shortDescription,
            color = mgText1,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp
        )

        Spacer(Modifier.height(18.dp))

        Text(
            text = "Novità versione corrente",
            color = mgPrimary700,
            fontSize = 19.sp,
            fontWeight = FontWeight.ExtraBold
        )

        Spacer(Modifier.height(8.dp))

        // Each changelog line gets a bullet prefix. An empty list leaves only the heading above
        // it.
        for (item in info.changelog) {
            Text(
                text = "• $item",
                color = mgText2,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        }

        Spacer(Modifier.height(22.dp))

        Text(
            text = "Cronologia versioni",
            color = mgPrimary700,
            fontSize = 19.sp,
            fontWeight = FontWeight.ExtraBold
        )

        Spacer(Modifier.height(10.dp))

        // A spacer follows every card, including the last one, so the panel ends with a 10 dp gap
        // before its padding.
        for (version in info.versions) {
            VersionHistoryCard(version)
            Spacer(Modifier.height(10.dp))
        }
    }
}

@Composable
fun VersionHistoryCard(version: AppVersionHistoryUi) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(mgSurface3)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Versione ${version.version} · ${version.name}",
            color = mgPrimary700,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold
        )

        Spacer(Modifier.height(4.dp))

        Text(
            text = "Stato: ${version.status}",
            color = mgText3,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )

        // A blank release date is left out, so no bare "Rilascio:" label appears. The other fields
        // are printed even when they are empty strings.
        if (version.releasedAt.isNotBlank()) {
            Text(
                text = "Rilascio: ${version.releasedAt}",
                color = mgText3,
                fontSize = 13.sp
            )
        }

        Spacer(Modifier.height(8.dp))

        Text(
            text = version.shortDescription,
            color = mgText1,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 19.sp
        )

        // The spacer is inside the check, so a card with no changelog ends at its description with
        // no trailing gap.
        if (version.changelog.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))

            for (item in version.changelog) {
                Text(
                    text = "• $item",
                    color = mgText2,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }
}

suspend fun loadAppVersionInfo(context: Context): AppVersionInfoUi = withContext(Dispatchers.IO) {
    // A new client is built on every call, and it is not shared with other requests.
    val client = OkHttpClient()
    val url = "https://weather-app.example/api/v1/android/app_version.php"

    // Fetches the payload, storing it in the local cache and falling back to it when needed. With
    // no cache either, an empty object stands in for it.
    val responseText = fetchWithCache(
        client,
        url,
        { LocalCache.saveAppVersion(context, it) },
        { LocalCache.loadAppVersion(context) ?: "{}" }
    )

    // A body that is not valid JSON, such as an error page, becomes an empty object too.
    val root = try { JSONObject(responseText) } catch (_: JSONException) { JSONObject() }
    // A missing "release" key, or one that is not an object, becomes an empty object, so each
    // optString below returns its default value.
    val release = root.optJSONObject("release") ?: JSONObject()
    // This stays null when the key is missing or not an array, and then the history list stays
    // empty.
    val versionsJson = root.optJSONArray("versions")

    val versions = mutableListOf<AppVersionHistoryUi>()

    if (versionsJson != null) {
        var index = 0
        while (index < versionsJson.length()) {
            // Entries that are not objects give null here and are skipped. For example, an array
            // holding an object, a string and an object produces two cards.
            val item = versionsJson.optJSONObject(index)
            if (item != null) {
                versions.add(
                    AppVersionHistoryUi(
                        version = item.optString("version", ""),
                        name = item.optString("name", ""),
                        status = item.optString("status", ""),
                        shortDescription = item.optString("short_description", ""),
                        changelog = jsonArrayToStringList(item.optJSONArray("changelog")),
                        releasedAt = item.optString("released_at", "")
                    )
                )
            }
            // The index advances whether or not the entry was kept, so the loop always reaches the
            // end of the array.
            index += 1
        }
    }

    // installedVersion is the build's version name, and latestVersion defaults to it, so a
    // payload without a release version shows both as equal.
    AppVersionInfoUi(
        installedVersion = BuildConfig.VERSION_NAME,
        latestVersion = release.optString("version", BuildConfig.VERSION_NAME),
        releaseName = release.optString("name", ""),
        releaseStatus = release.optString("status", ""),
        shortDescription = release.optString("short_description", ""),
        changelog = jsonArrayToStringList(release.optJSONArray("changelog")),
        versions = versions
    )
}

fun jsonArrayToStringList(array: JSONArray?): List<String> {
    // A null array, from a missing key or a non-array value, gives an empty list.
    if (array == null) return emptyList()

    val output = mutableListOf<String>()
    var index = 0

    while (index < array.length()) {
        // Non-string entries such as numbers come back as their text form.
        val value = array.optString(index, "")
        // Blank and whitespace-only strings are dropped, so ["a", " ", "b"] yields ["a", "b"].
        if (value.isNotBlank()) {
            output.add(value)
        }
        index += 1
    }

    return output
}
