/*
 * Looks up a tab by identifier and returns the merge configuration from its news feed config.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration

internal class MaggioStandaloneAppMergeConfigProvider(configs: Array<TabConfiguration>?) : (String) -> NewsFeedMergeConfiguration? {
    private val tabConfigs: Array<TabConfiguration>? = configs

    override fun invoke(id: String): NewsFeedMergeConfiguration? {
        // Gives null for a null array, no matching tab, or a tab lacking feed or merge config;
        // only the first match counts.
        val tabConfiguration = tabConfigs?.find { tabConfiguration ->
            tabConfiguration.identifier == id
        }
        return tabConfiguration?.newsFeedConfig?.mergeConfig
    }
}
