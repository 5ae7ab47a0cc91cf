/*
 * Keeps a set of news feed providers for the user's tab configurations and stored local feed ids,
 * and publishes their latest successful feeds whenever one of them updates. The set is built
 * during construction and rebuilt each time the stored id list changes. One shared listener is
 * moved from the old providers to the new ones. Each non-null update emits a snapshot through a
 * publish subject, which getFeedsObservable exposes.
 */
package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject

internal class NewsFeedsUpdatesObserver(private val userProfile: UserProfile, private val sharedPreferences: SharedPreferences) {

    private val newsFeedProviders = ArrayList<NewsFeedProvider>()
    private val feedsPublisher = PublishSubject.create<List<NewsFeed>>()
    private val localNewsFeedIdListManager = LocalNewsFeedIdListManager(sharedPreferences)
    private val disposeBag = CompositeDisposable()

    /**
     * Called when a feed has been updated
     */
    private val newsProviderListener: NewsFeedProvider.NewsFeedUpdateListener = object : NewsFeedProvider.NewsFeedUpdateListener {
        override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
            // A null feed, meaning a failed update, emits nothing.
            feed?.let {
                onFeedsUpdated()
            }
        }
    }

    init {
        localNewsFeedIdListManager.updatedIdsObservable.subscribeBy {
            updateFeedsListener()
        }.disposeIn(disposeBag)
        // Providers are attached during construction, before any id change arrives.
        updateFeedsListener()
    }

    private fun onFeedsUpdated() {
        // The snapshot covers all providers, not only the one that updated. Providers without a
        // successful update are skipped, so the list can be shorter than the provider count.
        val result = ArrayList<NewsFeed>()
        for (provider in newsFeedProviders) {
            val feed = provider.lastSuccessfulUpdate ?: continue
            result.add(feed)
        }
        feedsPublisher.onNext(result)
    }

    private fun updateFeedsListener() {
        // Remove all existing listeners
        for (newsFeedProvider in newsFeedProviders) {
            // Detaching first stops the discarded providers from calling this observer after the
            // rebuild.
            newsFeedProvider.removeListener(newsProviderListener)
        }
        newsFeedProviders.clear()

        // Create new listeners
        val list = userProfile.tabConfigurationsFilteredWithTabGroups?.toMutableList()
        val ids = localNewsFeedIdListManager.ids
        // If the filtered list is null, the local ids are ignored as well, and no provider is
        // registered.
        list?.plusAssign(ids.mapNotNull { id -> userProfile.tabConfigurations?.find { tabConfig -> tabConfig.identifier == id } })
        for (tabConfiguration in list.orEmpty()) {
            val newsFeedConfiguration = tabConfiguration.newsFeedConfig ?: continue
            val newsFeedProvider = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(newsFeedConfiguration) ?: continue
            newsFeedProviders.add(newsFeedProvider)
        }

        for (newsFeedProvider in newsFeedProviders) {
            newsFeedProvider.addListener(newsProviderListener)
        }
    }

    fun getFeedsObservable(): Observable<List<NewsFeed>> {
        // A PublishSubject does not replay, so a new subscriber waits for the next feed update.
        return feedsPublisher
    }
}
