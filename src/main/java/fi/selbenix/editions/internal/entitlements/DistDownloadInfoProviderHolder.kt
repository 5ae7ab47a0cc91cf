package fi.selbenix.editions.internal.entitlements

/**
 * Holds the DistDownloadInfoProvider instance created during initialization.
 */
internal object DistDownloadInfoProviderHolder {
    /**
     * Stays null until DistEntitlementsInitializer.configure runs; each call replaces the previous
     * instance.
     */
    var downloadInfoProvider: DistDownloadInfoProvider? = null
}
