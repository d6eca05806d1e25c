/*
 * Top-level Compose colours written as 0xAARRGGBB literals; all except the border use alpha FF, so
 * they are fully opaque.
 */
package it.zenlador.meteogesualdo

import androidx.compose.ui.graphics.Color

val mgPrimary500 = Color(0xFF00A19E)
val mgPrimary700 = Color(0xFF0B6F6C)
val mgSuccess500 = Color(0xFF22A06B)
val mgWarning500 = Color(0xFFD99A20)
val mgDanger500 = Color(0xFFD9483B)
/**
 * Text shades get lighter as the number rises, while surface shades get darker.
 */
val mgText1 = Color(0xFF193838)
val mgText2 = Color(0xFF355454)
val mgText3 = Color(0xFF5F7777)
val mgSurface1 = Color(0xFFFFFFFF)
val mgSurface2 = Color(0xFFF7FBFB)
val mgSurface3 = Color(0xFFEEF6F6)

/**
 * Same RGB as mgPrimary500, with alpha 0x52 (82/255, about 32% opacity).
 */
val mgBorderPrimary = Color(0x5200A19E)
