/*
 * Immutable policy record: title, summary, HTML content and two date strings.
 */
package it.zenlador.meteogesualdo

data class PolicyUi(
    val title: String,
    val summary: String,
    val contentHtml: String,
    val lastReviewedAt: String,
    val updatedAt: String
)
