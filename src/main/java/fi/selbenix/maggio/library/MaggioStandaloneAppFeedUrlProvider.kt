/*
 * Maps a tab identifier to the URL in that tab's news feed configuration.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration

internal class MaggioStandaloneAppFeedUrlProvider(configs: Array<TabConfiguration>?) : (String) -> String? {
    private val tabConfigs: Array<TabConfiguration>? = configs

    override fun invoke(id: String): String? {
        // The first matching tab wins; a null array, no match or a missing feed config yields
        // null.
        val configuration = tabConfigs?.find { tabConfiguration ->
            tabConfiguration.identifier == id
        }
        return configuration?.newsFeedConfig?.url
    }
}
