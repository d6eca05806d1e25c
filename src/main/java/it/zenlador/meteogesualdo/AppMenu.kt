/*
 * Draws a rounded menu panel with one row per AppScreen value and highlights the row that matches
 * the current screen. AppMenu holds no state: it compares currentScreen with each entry and
 * reports taps through onScreenSelected. The caller must then change currentScreen so the menu
 * recomposes. AppMenuItem paints a single row and swaps its colours when selected.
 */
package it.zenlador.meteogesualdo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each row's selected flag is an equality test against currentScreen, so exactly one of the four
 * rows is highlighted. A new AppScreen value needs its own row here.
 */
@Composable
fun AppMenu(
    currentScreen: AppScreen,
    onScreenSelected: (AppScreen) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(mgSurface1)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        AppMenuItem(
            title = "Home",
            icon = UiIcons.home,
            selected = currentScreen == AppScreen.Home,
            onClick = { onScreenSelected(AppScreen.Home) }
        )

        AppMenuItem(
            title = "Ora per ora",
            icon = UiIcons.hourly,
            selected = currentScreen == AppScreen.Hourly,
            onClick = { onScreenSelected(AppScreen.Hourly) }
        )

        AppMenuItem(
            title = "Privacy Policy",
            icon = UiIcons.policy,
            selected = currentScreen == AppScreen.Policy,
            onClick = { onScreenSelected(AppScreen.Policy) }
        )

        AppMenuItem(
            title = "Info app",
            icon = UiIcons.info,
            selected = currentScreen == AppScreen.Info,
            onClick = { onScreenSelected(AppScreen.Info) }
        )
    }
}

@Composable
fun AppMenuItem(
    title: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit
) {
    // A selected row inverts the palette: the panel colour mgSurface1 becomes the icon and text
    // colour, so they stay readable on the mgPrimary700 fill.
    val background = if (selected) mgPrimary700 else mgSurface1
    val contentColor = if (selected) mgSurface1 else mgText1

    // Clip comes before background and clickable, so the fill and the touch ripple both follow the
    // rounded corners. Padding comes after clickable, so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no contentDescription the icon is decorative, and the title beside it carries the
        // label.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = contentColor
        )

        Spacer(Modifier.width(10.dp))

        Text(
            text = title,
            color = contentColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
