/*
 * Process-wide holder for one AdManager: configure stores it, invalidate clears it, and
 * adManager() throws IllegalStateException until it is configured.
 */
package fi.selbenix.editions.internal.ads

import fi.selbenix.ads.AdManager

object AdManagerHolder {
    private var adManager: AdManager? = null

    fun adManager(): AdManager {
        return adManager ?: throw IllegalStateException("Class not configured")
    }

    fun configure(adManager: AdManager) {
        this.adManager = adManager
    }

    fun invalidate() {
        adManager = null
    }

    fun isConfigured() = adManager != null
}
