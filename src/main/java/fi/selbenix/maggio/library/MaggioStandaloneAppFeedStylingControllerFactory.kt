/*
 * Factory function that builds a new FeedStylingController from the stored DriverFactory on each
 * call, so instances are never shared.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingController

internal class MaggioStandaloneAppFeedStylingControllerFactory(private val driverFactory: DriverFactory) : () -> FeedStylingController {
    override fun invoke(): FeedStylingController {
        return FeedStylingController(driverFactory)
    }
}
