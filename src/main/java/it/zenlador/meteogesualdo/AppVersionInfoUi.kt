package it.zenlador.meteogesualdo

/**
 * The installed version beside the latest release, with its changelog and the release history.
 */
data class AppVersionInfoUi(
    val installedVersion: String,
    val latestVersion: String,
    val releaseName: String,
    val releaseStatus: String,
    val shortDescription: String,
    val changelog: List<String>,
    val versions: List<AppVersionHistoryUi>
)
