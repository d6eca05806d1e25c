/*
 * Carries the result of a version check for display: version strings, release details, an optional
 * update link and four state flags.
 */
package it.zenlador.meteogesualdo

data class VersionCheckUi(
    val currentVersion: String,
    val latestVersion: String,
    val minSupportedVersion: String,
    val releaseName: String,
    val releaseStatus: String,
    val shortDescription: String,
    val updateUrl: String?,
    val isLatest: Boolean,
    val isStable: Boolean,
    val updateAvailable: Boolean,
    val forceUpdate: Boolean
)
