/*
 * Pairs a possibly null advertising identifier with the limit-ad-tracking flag.
 */
package fi.selbenix.maggio.library

data class AdvertisingInfo(val identifier: String?, val isLimitTrackingEnabled: Boolean)
