/*
 * Embeds a Google Mobile Ads banner in Compose through AndroidView. The AdView gets its size, unit
 * ID and layout params, and is asked to load an ad when the view is created.
 */
package it.zenlador.meteogesualdo

import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

@Composable
fun AdMobBanner() {
    // The fixed 50 dp height matches the standard banner height, so the slot keeps its space
    // before an ad arrives.
    AndroidView(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        factory = { context ->
            AdView(context).apply {
                setAdSize(AdSize.BANNER)
                adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // The ad is requested inside the factory, which runs when the AdView is created
                // rather than on every recomposition, so recompositions send no new requests.
                loadAd(AdRequest.Builder().build())
            }
        }
    )
}
