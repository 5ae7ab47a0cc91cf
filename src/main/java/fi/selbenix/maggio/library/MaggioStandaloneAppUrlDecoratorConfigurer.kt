/*
 * Function object that hands an analytics context provider to UrlAnalyticsDecoratorHolder, which
 * configures the URL analytics decorator from it.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.interfaces.AnalyticsContextProvider

internal object MaggioStandaloneAppUrlDecoratorConfigurer : (AnalyticsContextProvider) -> Unit {
    override fun invoke(analyticsContextProvider: AnalyticsContextProvider) {
        UrlAnalyticsDecoratorHolder.configureUrlAnalyticsDecorator(analyticsContextProvider)
    }
}
