package fi.selbenix.common.analytics

import fi.selbenix.common.interfaces.AnalyticsContextProvider

/**
 * Holds the app's [UrlAnalyticsDecorator]; null until configured with the analytics context
 * provider.
 */
object UrlAnalyticsDecoratorHolder {
    /**
     * Volatile, so a decorator set on one thread is seen by readers on others.
     */
    @Volatile
    private var decorator: UrlAnalyticsDecorator? = null

    /**
     * Each call replaces the earlier decorator.
     */
    fun configureUrlAnalyticsDecorator(analyticsContextProvider: AnalyticsContextProvider) {
        decorator = UrlAnalyticsDecorator(analyticsContextProvider)
    }

    fun decorator(): UrlAnalyticsDecorator? = decorator
}
