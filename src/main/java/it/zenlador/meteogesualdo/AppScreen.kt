/*
 * Lists the screens the app menu can switch between.
 */
package it.zenlador.meteogesualdo

enum class AppScreen {
    Home,
    Hourly,
    Policy,
    Info
}
