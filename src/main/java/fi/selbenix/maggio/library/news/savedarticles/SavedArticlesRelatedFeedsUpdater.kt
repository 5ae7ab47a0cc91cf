package fi.selbenix.maggio.library.news.savedarticles

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

/**
 * Class that's used for updating any data on feeds if any of the articles saved status change. For example saved tab.
 */
public class SavedArticlesRelatedFeedsUpdater(
    private val userProfile: UserProfile,
    private val tabIds: List<String> = listOf("saved"),
    savedArticlesObserver: Observable<Set<String>>,
) {

    /**
     * Holds the debounced subscription; nothing in this class ever disposes it, so it lives as
     * long as the observer emits.
     */
    private val disposeBag: CompositeDisposable = CompositeDisposable()

    init {
        // To avoid rapid changes on saved articles to trigger updates on the related feeds, observer events will be debounced and only the last event will be handled in pre-defined intervals.
        savedArticlesObserver.debounce(500, TimeUnit.MILLISECONDS).subscribeBy { updateFeeds() }.disposeIn(disposeBag)
    }

    private fun updateFeeds() {
        // Returns without updating when the profile gives no tab configurations. Only tabs whose
        // identifier is in tabIds are refreshed, and tabs without a news feed config are skipped.
        userProfile.getTabConfigurationsFilteredWithTabGroups()
            ?.filter { tabConfiguration -> tabIds.contains(tabConfiguration.getIdentifier()) }
            ?.forEach { tabConfiguration ->
                tabConfiguration.newsFeedConfig?.let { feedConfig ->
                    NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedConfig)?.update()
                }
            }
    }
}
