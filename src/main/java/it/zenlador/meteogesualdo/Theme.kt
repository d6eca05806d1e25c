package it.zenlador.meteogesualdo

import androidx.compose.ui.graphics.Color

val MgPrimary500 = Color(0xFF00A19E)
val MgPrimary700 = Color(0xFF0B6F6C)
val MgSuccess500 = Color(0xFF22A06B)
val MgWarning500 = Color(0xFFD99A20)
val MgDanger500 = Color(0xFFD9483B)
val MgText1 = Color(0xFF193838)
val MgText2 = Color(0xFF355454)
val MgText3 = Color(0xFF5F7777)
val MgSurface1 = Color(0xFFFFFFFF)
val MgSurface2 = Color(0xFFF7FBFB)
val MgSurface3 = Color(0xFFEEF6F6)

/**
 * Same RGB as MgPrimary500, with alpha 0x52 (82/255, about 32% opacity).
 */
val MgBorderPrimary = Color(0x5200A19E)
