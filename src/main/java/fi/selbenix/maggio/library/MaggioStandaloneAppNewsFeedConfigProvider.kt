/*
 * Reverse of the URL lookup: finds the tab whose news feed config has this URL and returns that
 * whole config.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

internal class MaggioStandaloneAppNewsFeedConfigProvider(configs: Array<TabConfiguration>?) : (String) -> NewsFeedClientConfiguration? {
    private val tabConfigs: Array<TabConfiguration>? = configs

    override fun invoke(url: String): NewsFeedClientConfiguration? {
        // Tabs without a feed config give a null URL, so they never match.
        val configuration = tabConfigs?.find { tabConfiguration ->
            tabConfiguration?.newsFeedConfig?.url == url
        }
        return configuration?.newsFeedConfig
    }
}
