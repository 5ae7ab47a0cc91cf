/*
 * Refreshes the news feeds for the user's tab configurations and their locally stored feed ids,
 * then signals the caller on the UI thread. updateNewsFeeds builds the configuration list on the
 * calling thread. It then moves provider lookup and preloading to the CPU executor. There, one
 * shared listener counts down the pending feed urls. Completion is posted when the filtered list
 * is null, when no provider is found, or when every pending url has reported back. Old feed
 * folders are purged in the same background task.
 */
package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager

internal class NewsFeedsUpdater(private val userProfile: UserProfile, private val sharedPreferences: SharedPreferences) {
    private val backgroundExecutor = ExecutorPool.cpuExecutor
    private val mainThreadExecutor = UiThreadExecutor

    fun updateNewsFeeds(completion: () -> Unit) {
        // A null filtered list ends the update at once, but completion is still posted to the UI
        // thread so the caller is not left waiting.
        val list = userProfile.tabConfigurationsFilteredWithTabGroups?.toMutableList() ?: run {
            mainThreadExecutor.execute { completion() }
            return
        }

        val ids = LocalNewsFeedIdListManager(sharedPreferences).ids
        // Appends the configuration that matches each stored id. Ids with no match, or a null
        // configuration list, add nothing, and duplicates are kept.
        list += ids.mapNotNull { id -> userProfile.tabConfigurations?.find { tabConfig -> tabConfig.identifier == id } }
        backgroundExecutor.execute {
            val urls = ArrayList<String>()
            val providers = ArrayList<NewsFeedProvider>()
            val pendingUrls = ArrayList<String>()
            for (tabConfiguration in list) {
                val newsFeedConfiguration = tabConfiguration.newsFeedConfig ?: continue
                // Every feed url goes into the purge list, even when no provider is found for it,
                // so its folder is spared.
                urls.add(newsFeedConfiguration.url)
                val providerFactory = NewsFeedProviderFactoryHolder.factory
                val newsFeedProvider = providerFactory?.getNewsFeedProvider(newsFeedConfiguration) ?: continue
                providers.add(newsFeedProvider)
                pendingUrls.add(newsFeedConfiguration.url)
            }

            // With no providers, no update callback can ever arrive, so completion has to be
            // posted here.
            if (providers.isEmpty()) {
                mainThreadExecutor.execute { completion() }
            } else {
                val listener: NewsFeedProvider.NewsFeedUpdateListener = object : NewsFeedProvider.NewsFeedUpdateListener {
                    // Each callback removes one occurrence of its url whether or not the feed is
                    // null, so failed updates also count as finished.
                    var urlsToUpdate = pendingUrls.toMutableList()
                    var completionCalled = false

                    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                        this.urlsToUpdate.remove(url)
                        if (this.urlsToUpdate.isEmpty()) {
                            mainThreadExecutor.execute {
                                // Further callbacks after the list empties can post this block
                                // again. The flag is read and set only on the UI thread, so only
                                // the first post runs completion and detaches the listener.
                                if (!completionCalled) {
                                    completionCalled = true
                                    completion()
                                    for (provider in providers) {
                                        provider.removeListener(this)
                                    }
                                }
                            }
                        }
                    }
                }
                for (provider in providers) {
                    // The listener is attached before preload so that an update finishing
                    // immediately is still counted.
                    provider.addListener(listener)
                    provider.preload()
                }
            }
            // This runs as soon as the preloads have started, not after completion.
            NewsFeedProviderFactoryHolder.factory?.purgeOldFeedFolders(urls.toTypedArray())
        }
    }
}
