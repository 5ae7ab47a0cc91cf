/*
 * Offline download modes, each tied to a fixed integer value.
 */
package fi.selbenix.maggio.library.news.model

enum class NewsOfflineDownloadMode(val value: Int) {
    NEVER(0),
    WIFI(1),
    ALWAYS(2)
}
