/*
 * Carries the tapped push article's publisher item id and whether the article was found.
 */
package fi.selbenix.maggio.library.analytics

data class PushArticleTapInfo(val publisherItemId: String, val wasFound: Boolean)
