/*
 * Process-wide slot for a shared AppInfoProvider, null until something assigns it.
 */
package fi.selbenix.maggio.library.model

object AppInfoProviderHolder {
    var appInfoProvider: AppInfoProvider? = null
}
