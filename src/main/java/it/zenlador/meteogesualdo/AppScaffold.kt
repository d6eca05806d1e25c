/*
 * Frames every screen with a top bar, an inline menu and a padded content area. The tappable title
 * row flips the local menuOpen flag; while it is true, AppMenu is laid out between the bar and the
 * content, pushing the content down. Picking an entry closes the menu first and then hands the
 * screen to onNavigate, so the caller decides which screen is current and this composable only
 * reflects it through title and currentScreen. The refresh icon appears only when canRefresh is
 * true.
 */
package it.zenlador.meteogesualdo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * currentScreen goes straight to AppMenu; content is drawn last and gets whatever height the bar
 * and any open menu leave.
 */
@Composable
fun AppScaffold(
    title: String,
    currentScreen: AppScreen,
    onNavigate: (AppScreen) -> Unit,
    canRefresh: Boolean,
    onRefresh: () -> Unit,
    content: @Composable () -> Unit
) {
    // The menu opens below the top bar and closes again once a screen is chosen.
    var menuOpen by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(mgSurface2)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(mgSurface1)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title row take all the width the refresh icon does not use, so
            // the whole strip toggles the menu; clip comes before clickable so the press ripple
            // keeps the rounded corners, and padding comes after it so the padding stays inside
            // the tap area.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .clickable { menuOpen = !menuOpen }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(imageVector = UiIcons.menu, contentDescription = "Menu", tint = mgPrimary700)
                Spacer(Modifier.width(10.dp))
                Text(text = title, color = mgPrimary700, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
            }

            // Offered only where the screen has data to reload.
            if (canRefresh) {
                IconButton(onClick = onRefresh) {
                    Icon(imageVector = UiIcons.refresh, contentDescription = "Aggiorna", tint = mgPrimary500)
                }
            }
        }

        if (menuOpen) {
            Box(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                AppMenu(currentScreen = currentScreen) {
                    menuOpen = false
                    onNavigate(it)
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(14.dp)
        ) {
            content()
        }
    }
}
