/*
 * Lists two constants, DIST and EDITIONS, as a closed set of URL types.
 */
package fi.selbenix.common.appconfig

enum class EditionsDownloadInfoUrlType {
    DIST,
    EDITIONS
}
