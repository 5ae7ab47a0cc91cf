/*
 * Runs news searches. Each query text becomes a feed URL, a temporal feed provider is fetched for
 * it, and that provider's updates are republished as SearchResult values to observers of
 * getContentAvailable. Only the most recently started provider passes updates through, and refresh
 * re-fetches that same search.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class SearchNewsInteractor(urlTemplate: String, private val id:String?) : NewsFeedProvider.NewsFeedUpdateListener {

    private val urlProvider = SearchFeedURLProvider(urlTemplate)
    private val feedProviderFactory = NewsFeedProviderFactoryHolder.factory
    private val skipLayoutSubject: PublishSubject<SearchResult> = PublishSubject.create()
    private var currentSearchResultFeedProvider:NewsFeedProvider? = null

    fun update(text: String){
        val url = urlProvider.getUrl(text)
        if (url==null){
            return
        }
        // If no factory is registered or it returns no provider, the search is dropped and the
        // previous provider stays current.
        feedProviderFactory?.getTemporalFeedProvider(url, id)?.let {feedProvider->
            feedProvider.addListener(object : NewsFeedProvider.NewsFeedUpdateListener {
                override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                    if (currentSearchResultFeedProvider === feedProvider) {
                        this@SearchNewsInteractor.onNewsFeedUpdated(url, feed)
                    }
                }
            })
            // Later updates from an older provider are ignored once a newer search replaces it.
            currentSearchResultFeedProvider = feedProvider
            feedProvider.update()
        }
    }

    fun getContentAvailable(): Observable<SearchResult> {
        return skipLayoutSubject
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        // A PublishSubject delivers only to current subscribers, so results emitted before
        // subscribing are lost; a null feed is still emitted.
        skipLayoutSubject.onNext(SearchResult(feed))
    }

    fun refresh() {
        currentSearchResultFeedProvider?.update()
    }

    data class SearchResult(
        val feed : NewsFeed?
    )
}
