/*
 * Turns a stream of feed lists into a stream of their offline-enabled articles. Feed updates are
 * debounced, then the matching articles from all feeds are gathered in feed order and published.
 * The subscription to the source starts in the constructor.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * A helper class to observe news articles that have offline enabled in a stream of news feeds
 */
internal class OfflineEnabledArticlesObserver(feedsObservable: Observable<List<NewsFeed>>) {

    /**
     * Only the read-only Observable view of the subject is exposed, so callers can subscribe but
     * not emit; as a PublishSubject it gives each subscriber only lists published after it
     * subscribed.
     */
    val articlesObservable: Observable<List<NewsArticle>>
        get() = articlesPublisher

    private val articlesPublisher: PublishSubject<List<NewsArticle>> = PublishSubject.create()
    private val disposeBag = CompositeDisposable()

    /**
     * A burst of feed updates less than 500 ms apart yields a single publish, built from the last
     * list.
     */
    init {
        feedsObservable
            .debounce(500, TimeUnit.MILLISECONDS)
            .subscribeBy(onNext = { feeds -> onNewFeeds(feeds) }).disposeIn(disposeBag)
    }

    /**
     * A feed with null articles adds nothing; an empty list is still published, so subscribers
     * learn when no articles are left.
     */
    private fun onNewFeeds(feeds: List<NewsFeed>) {
        val articles = ArrayList<NewsArticle>()
        feeds.forEach { feed ->
            articles.addAll(feed.articles?.filter { it.offlineEnabled } ?: emptyList())
        }
        articlesPublisher.onNext(articles)
    }
}
