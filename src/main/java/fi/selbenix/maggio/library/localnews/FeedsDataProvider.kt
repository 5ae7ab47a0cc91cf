/*
 * Each feedsData call builds a new FeedsUpdateTracker over the same providers, keeps it in a field
 * and returns its Single.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.rxjava.Single

class FeedsDataProvider(private val providers: List<NewsFeedProvider>) {

    private var tracker: FeedsUpdateTracker? = null

    fun feedsData(): Single<List<String>> {

        val newTracker = FeedsUpdateTracker(providers)
        this.tracker = newTracker

        return newTracker.update()
    }

}
