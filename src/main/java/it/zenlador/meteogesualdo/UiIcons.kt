/*
 * Gives the Material rounded icons used across the interface app-specific names, so screens can
 * refer to a role such as refresh or wind rather than to a library icon. Each property is a
 * read-only reference to a vector image from the rounded icon set.
 */
package it.zenlador.meteogesualdo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccessTime
import androidx.compose.material.icons.rounded.Air
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.DeviceThermostat
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Policy
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Update
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material.icons.rounded.WaterDrop

/**
 * The first access to any property initialises this object, which evaluates all twenty icon
 * getters at once, not only the one requested.
 */
object UiIcons {
    /**
     * An expanded section gets the upward chevron and a collapsed one the downward chevron, so
     * swapping these two inverts every expander.
     */
    val expandOpen = Icons.Rounded.ExpandLess
    val expandClosed = Icons.Rounded.ExpandMore
    val menu = Icons.Rounded.Menu
    val back = Icons.Rounded.ArrowBack
    val forward = Icons.Rounded.ArrowForward
    val refresh = Icons.Rounded.Refresh
    val update = Icons.Rounded.Update
    val history = Icons.Rounded.History
    val settings = Icons.Rounded.Settings
    val info = Icons.Rounded.Info
    val warning = Icons.Rounded.Warning
    val alerts = Icons.Rounded.Notifications
    val alertsActive = Icons.Rounded.NotificationsActive
    val cloud = Icons.Rounded.Cloud
    val temperature = Icons.Rounded.DeviceThermostat
    val wind = Icons.Rounded.Air
    val rain = Icons.Rounded.WaterDrop
    val home = Icons.Rounded.Home
    val hourly = Icons.Rounded.AccessTime
    val policy = Icons.Rounded.Policy
}
