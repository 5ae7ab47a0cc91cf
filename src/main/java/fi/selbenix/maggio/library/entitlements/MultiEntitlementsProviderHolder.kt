/*
 * Holds one shared MultiEntitlementsProvider for the process. Each configure call builds a fresh
 * instance that replaces the earlier one. Reading it before configure throws, so callers can use
 * isConfigured to check first.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

object MultiEntitlementsProviderHolder {

    private var _multiEntitlementsProvider: MultiEntitlementsProvider? = null

    fun configure(providers: List<IssueAccessInformationProvider>) {
        _multiEntitlementsProvider = MultiEntitlementsProvider(providers)
    }

    fun getMultiEntitlementsProvider(): MultiEntitlementsProvider {
        return this._multiEntitlementsProvider ?: throw Exception("class not configured")
    }

    /** Property form of getMultiEntitlementsProvider, for the Kotlin callers that read it so. */
    val multiEntitlementsProvider: MultiEntitlementsProvider
        @JvmName("multiEntitlementsProvider") get() = getMultiEntitlementsProvider()

    fun isConfigured(): Boolean {
        return this._multiEntitlementsProvider != null
    }
}
