/*
 * Shared constants: an app config request wait time and a migration flag key.
 */
package fi.selbenix.maggio.library

internal const val APP_CONFIG_REQUEST_WAIT_TIME = 2_500L

internal const val NEWS_IMAGES_HAVE_BEEN_MIGRATED_TO_DP = "NEWS_IMAGES_HAVE_BEEN_MIGRATED_TO_DP"
