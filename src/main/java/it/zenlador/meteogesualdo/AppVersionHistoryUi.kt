package it.zenlador.meteogesualdo

/**
 * One entry of the release history; a blank releasedAt means no release date.
 */
data class AppVersionHistoryUi(
    val version: String,
    val name: String,
    val status: String,
    val shortDescription: String,
    val changelog: List<String>,
    val releasedAt: String
)
