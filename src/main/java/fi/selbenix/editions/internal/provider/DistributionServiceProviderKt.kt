/*
 * Defaults that configure uses when the caller leaves the content endpoint template or version
 * prefix out.
 */
@file:JvmName("DistributionServiceProviderKt")

package fi.selbenix.editions.internal.provider

internal const val DEFAULT_CONTENT_ENDPOINT_TEMPLATE = "https://appdata.selbenix.fi/dist/%s"
internal const val DEFAULT_VERSION_PREFIX = "v4/"
