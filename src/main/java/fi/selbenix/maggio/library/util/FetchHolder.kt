/*
 * Shares one settable Fetch instance, which stays null until assigned.
 */
package fi.selbenix.maggio.library.util

import fi.selbenix.richiefetch.Fetch

object FetchHolder {
    var fetch: Fetch? = null
}
