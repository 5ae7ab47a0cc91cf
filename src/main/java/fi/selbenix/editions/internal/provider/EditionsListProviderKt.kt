/*
 * Turns a URL into an id by hashing it with Helpers.sha256Hash.
 */
@file:JvmName("EditionsListProviderKt")

package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Helpers

internal fun urlToId(url: String): String {
    return Helpers.sha256Hash(url)
}
