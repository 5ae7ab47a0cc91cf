/*
 * Creates the single IssueCatalog once and exposes it through issueCatalog, which stays null until
 * configure runs; a second configure call throws IllegalStateException.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.editions.internal.io.AllIssuesLoader

object IssueCatalogHolder {

    var issueCatalog: IssueCatalog? = null
        private set

    /**
     * This can be called only once.
     */
    fun configure(allIssuesLoader: AllIssuesLoader): IssueCatalog {
        if (issueCatalog != null) throw IllegalStateException("class has been configured")
        return IssueCatalog(allIssuesLoader).also { issueCatalog = it }
    }
}
