/*
 * Shows the privacy policy screen. PolicyScreen starts loadPolicy once and shows LoadingScreen
 * while its state is still null. It then stacks a consent card above a WebView that renders the
 * returned PolicyUi as an HTML page. loadPolicy gets JSON through fetchWithCache on the IO
 * dispatcher, passing save and load lambdas backed by LocalCache. Any exception while fetching or
 * parsing becomes a fixed PolicyUi holding an error paragraph, so loading always ends with
 * something to render.
 */
package it.zenlador.meteogesualdo

import android.app.Activity
import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

@Composable
fun PolicyScreen() {

    val context = LocalContext.current

    // Null means the policy has not arrived yet, and remember keeps the loaded value across
    // recompositions.
    var policy by remember {
        mutableStateOf<PolicyUi?>(null)
    }

    // The Unit key runs the load once for each time the screen enters composition, and assigning
    // the state triggers the recomposition that leaves the loading branch.
    LaunchedEffect(Unit) {
        policy = loadPolicy(context)
    }

    // Copied into a local val because a delegated var cannot be smart-cast. This lets
    // currentPolicy be passed as a non-null PolicyUi below.
    val currentPolicy = policy

    if (currentPolicy == null) {
        LoadingScreen()
        // Returning early skips the whole layout while loading, so the consent card also appears
        // only after the policy is ready.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize()
    ) {

        ConsentOptionsCard(context = context)

        Spacer(modifier = Modifier.height(12.dp))

        // weight(1f) gives the WebView all the height left in the Column after the card and the
        // 12dp spacer.
        PolicyWebView(
            policy = currentPolicy,
            modifier = Modifier.weight(1f)
        )

    }
}

/**
 * Tappable card that opens the privacy options through ConsentManager, which needs an Activity
 * rather than a plain Context.
 */
@Composable
fun ConsentOptionsCard(
    context: Context
) {

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(mgSurface1)
            .clickable {
                // The safe cast yields null when LocalContext is not itself an Activity, and in
                // that case the tap does nothing.
                val activity = context as? Activity
                activity?.let { ConsentManager.showPrivacyOptions(it) }
            }
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {

        Column {

            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {

                Icon(
                    imageVector = UiIcons.policy,
                    contentDescription = null,
                    tint = mgPrimary700
                )

                // Padding on an empty Spacer adds 5dp on every side, which leaves about 10dp
                // between the icon and the label.
                Spacer(modifier = Modifier.padding(5.dp))

                Text(
                    text = "Gestisci consenso annunci",
                    color = mgPrimary700,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold
                )

            }

            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = "Puoi modificare le preferenze relative agli annunci e al consenso privacy.",
                color = mgText2,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp
            )

        }

    }

}

/**
 * Wraps the policy fields in a complete HTML document with inline CSS and displays it in a WebView
 * clipped to rounded corners.
 */
@Composable
fun PolicyWebView(
    policy: PolicyUi,
    modifier: Modifier = Modifier
) {

    // Title, summary, date and contentHtml are interpolated as they are, so any markup inside them
    // is rendered as HTML. A blank summary or lastReviewedAt yields an empty string, which drops
    // that paragraph entirely.
    val html = """
        <!DOCTYPE html>
        <html lang="it">
        <head>
            <meta charset="utf-8">
            <meta
                name="viewport"
                content="width=device-width, initial-scale=1"
            >

            <style>
                body {
                    font-family: sans-serif;
                    padding: 20px;
                    margin: 0;
                    color: #1d2939;
                    background: #ffffff;
                    line-height: 1.6;
                }

                h1 {
                    color: #0b6f6c;
                    font-size: 26px;
                    line-height: 1.2;
                    margin: 0 0 10px 0;
                }

                h2,
                h3 {
                    color: #0b6f6c;
                    margin-top: 24px;
                    margin-bottom: 8px;
                }

                p {
                    margin: 0 0 14px 0;
                }

                ul,
                ol {
                    padding-left: 22px;
                }

                li {
                    margin-bottom: 8px;
                }

                a {
                    color: #0b6f6c;
                    font-weight: 700;
                }

                img {
                    max-width: 100%;
                    height: auto;
                }

                .policy-summary {
                    color: #475467;
                    font-size: 15px;
                    margin-bottom: 12px;
                }

                .policy-meta {
                    color: #667085;
                    font-size: 14px;
                    margin-bottom: 18px;
                }
            </style>
        </head>

        <body>
            <h1>${policy.title}</h1>

            ${
                if (policy.summary.isNotBlank()) {
                    """
            <p class="policy-summary">
                ${policy.summary}
            </p>
            """
                } else {
                    ""
                }
            }

            ${
                if (policy.lastReviewedAt.isNotBlank()) {
                    """
            <p class="policy-meta">
                Ultima revisione: ${policy.lastReviewedAt}
            </p>
            """
                } else {
                    ""
                }
            }

            ${policy.contentHtml}
        </body>
        </html>
    """.trimIndent()

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(mgSurface1)
    ) {

        // The WebView is created and loaded only in factory, and there is no update block. If
        // PolicyWebView recomposes with a different policy, the existing view keeps the page it
        // first loaded.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->

                WebView(context).apply {

                    // With JavaScript off, script tags inside contentHtml are not executed.
                    settings.javaScriptEnabled = false
                    settings.cacheMode =
                        WebSettings.LOAD_DEFAULT

                    // A null base URL and a null history URL load the string as a standalone UTF-8
                    // page.
                    loadDataWithBaseURL(
                        null,
                        html,
                        "text/html",
                        "utf-8",
                        null
                    )

                }

            }
        )

    }

}

/**
 * Always returns a PolicyUi. Exceptions are caught inside and turned into the fallback value, so
 * callers never need their own try.
 */
suspend fun loadPolicy(
    context: Context
): PolicyUi {

    return withContext(Dispatchers.IO) {

        try {

            // A new OkHttpClient is built on every call, so no connection pool is shared between
            // calls.
            val client = OkHttpClient()

            // fetchWithCache decides whether to use the network or the callbacks. This function
            // only tells it how to persist and read the raw JSON through LocalCache.
            val response = fetchWithCache(
                client = client,
                url = "https://weather-app.example/api/v1/android/policy.php",
                save = { json ->
                    LocalCache.savePolicy(context, json)
                },
                load = {
                    LocalCache.loadPolicy(context)
                }
            )

            // getJSONObject throws when the "policy" key is missing, and the JSONObject
            // constructor throws on text that is not JSON. Both cases land in the catch block,
            // while the optString calls below fall back to their defaults for absent keys.
            val policy = JSONObject(response)
                .getJSONObject("policy")

            PolicyUi(
                title = policy.optString("title", "Privacy Policy"),
                summary = policy.optString("summary", ""),
                contentHtml = policy.optString("content_html", ""),
                lastReviewedAt = policy.optString("last_reviewed_at", ""),
                updatedAt = policy.optString("updated_at", "")
            )

        } catch (e: Exception) {

            // Same shape as the success result, with blank summary and dates so PolicyWebView
            // shows only the title and this message.
            PolicyUi(
                title = "Privacy Policy",
                summary = "",
                contentHtml = """
                    <p>
                        Impossibile caricare la Privacy Policy.
                    </p>
                """.trimIndent(),
                lastReviewedAt = "",
                updatedAt = ""
            )

        }

    }

}
