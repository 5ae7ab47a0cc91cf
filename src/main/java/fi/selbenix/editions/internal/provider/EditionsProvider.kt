package fi.selbenix.editions.internal.provider

import fi.selbenix.rxjava.Single

/**
 * Updates the local issue list from a feed; the Single tells whether the list changed.
 */
interface EditionsProvider {
    /**
     * Emits true only when the local list changed.
     */
    fun update(): Single<Boolean>
}
