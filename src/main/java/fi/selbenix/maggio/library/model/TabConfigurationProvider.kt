/*
 * Builds the ordered list of tabs to show from the user profile and hands it to a weakly held
 * listener. Construction registers for app config changes and computes the list once. Each later
 * app config change, or news feed change, reruns the same pipeline: filter by the allowed
 * identifiers, reorder and add the built-in tabs, subscribe to unseen news feeds, then drop news
 * tabs that are empty. The result is stored in currentTabConfigurations.
 */
package fi.selbenix.maggio.library.model

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import java.lang.ref.WeakReference

class TabConfigurationProvider(
    private val userProfile: UserProfile,
    private val updateListener: WeakReference<UpdateListener>,
    private val tabs: List<String>?
) : UserProfile.AppConfigListener, NewsFeedProvider.NewsFeedUpdateListener {
    /**
     * Set during construction and never null after that, because a missing profile list becomes an
     * empty array.
     */
    var currentTabConfigurations: Array<TabConfiguration>? = null
    /**
     * Keyed by news feed URL. A key also marks a feed this object already listens to, so each URL
     * gets only one listener.
     */
    private val currentNewsContentStatus = HashMap<String, Boolean>() // Has content?

    init {
        userProfile.addAppConfigListener(this)
        updateFromUserProfile()
    }

    private fun addSpecialTabs(configurations: Array<TabConfiguration>?): Array<TabConfiguration>? {
        if (configurations == null) {
            return null
        }

        // Lookup by identifier. When two configurations share an identifier, the later one wins.
        val tabConfigurationsMap = LinkedHashMap<String, TabConfiguration>()

        for (tabConfiguration in configurations) {
            tabConfigurationsMap[tabConfiguration.identifier] = tabConfiguration
        }

        // When tabs is null every configuration is kept as it is.
        return if (tabs != null) {
            // With tabs set, the output follows the order of tabs. Profile tabs come from the map,
            // and the three built-in identifiers are created without a title when missing. Any
            // other identifier is dropped. Example: tabs [news, _settings_, x] with only news
            // configured gives [news, settings].
            tabs.mapNotNull { identifier ->
                tabConfigurationsMap[identifier] ?: when (identifier) {
                    "_downloads_" -> TabConfiguration().apply {
                        this.identifier = "_downloads_"
                        this.title = null
                    }

                    "_bookmarks_" -> TabConfiguration().apply {
                        this.identifier = "_bookmarks_"
                        this.title = null
                    }

                    "_settings_" -> TabConfiguration().apply {
                        this.identifier = "_settings_"
                        this.title = null
                    }

                    else -> null
                }
            }.toTypedArray()
        } else {
            configurations
        }
    }
    /**
     * Listens to changes in news content.
     *
     * @param configurations A list of tab configurations.
     */
    private fun listenToChangesInNewsContent(configurations: Array<TabConfiguration>?) {
        configurations?.forEach { tabConfiguration ->
            if (tabConfiguration.isNewsTab && !currentNewsContentStatus.containsKey(tabConfiguration.newsFeedConfig.url))  {
                // A new feed starts as having content, so its first update with articles causes no
                // rebuild.
                currentNewsContentStatus[tabConfiguration.newsFeedConfig.url] = true
                NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(tabConfiguration.newsFeedConfig)?.addListener(this)
            }
        }
    }

    private fun updateFromUserProfile() {
        var tabConfigurations = userProfile.tabConfigurationsFilteredWithTabGroups
        tabConfigurations = if (tabs != null) {
            userProfile.tabConfigurationsFilteredWithTabGroups?.filter { config ->
                tabs.contains(config.identifier)
            }?.toTypedArray()
        } else {
            tabConfigurations
        }

        tabConfigurations = addSpecialTabs(tabConfigurations)

        listenToChangesInNewsContent(tabConfigurations)

        tabConfigurations = (tabConfigurations?.toMutableList()?.filter { tabConfig ->
            if (tabConfig.isNewsTab) {
                // Filter out news tabs without a provider or whose loaded feed has no visible items
                val newsFeedProvider = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(tabConfig.newsFeedConfig)
                if (newsFeedProvider == null) {
                    false
                } else {
                    // A news tab whose provider has no successful update yet is kept.
                    newsFeedProvider.lastSuccessfulUpdate?.let { newsFeed ->
                        newsFeed.visibleItems?.isNotEmpty() == true
                    } ?: true
                }
            } else true
        } ?: emptyList()).toTypedArray()

        currentTabConfigurations = tabConfigurations

        // If the listener has been garbage collected, the new list is only stored and not
        // delivered.
        updateListener.get()?.onTabConfigurationUpdated(tabConfigurations)
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        // Rebuilds only when the has-articles flag flips. Example: stored true, then an update
        // with 0 articles or a null feed stores false and rebuilds; a second empty update does
        // nothing.
        if (currentNewsContentStatus[url] != (feed?.articles?.size?.let { 0 < it } ?: false)) {
            currentNewsContentStatus[url] = feed?.articles?.size?.let { 0 < it } ?: false
            updateFromUserProfile()
        }
    }

    override fun onAppConfigUpdated() {
        updateFromUserProfile()
    }

    /**
     * Receives every rebuilt list, including empty ones.
     */
    interface UpdateListener {
        fun onTabConfigurationUpdated(tabConfigurations: Array<TabConfiguration>)
    }
}
