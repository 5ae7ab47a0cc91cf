/*
 * Each call makes a new helper; the public one gets an etag, which may be null.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.editions.internal.io.DistributionServiceHelper

/**
 * Creates the distribution service helpers.
 */
interface IDistributionServiceProvider {
    fun newContentService(): DistributionServiceHelper

    fun newPublicService(etag: String?): DistributionServiceHelper
}
