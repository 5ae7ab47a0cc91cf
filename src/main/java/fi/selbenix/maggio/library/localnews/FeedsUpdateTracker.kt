/*
 * Collects one update report from each news feed provider and emits the combined content of their
 * feeds. The constructor registers the tracker as a listener on every provider. update() starts
 * the providers. Each report is stored in onNewsFeedUpdated under its feed URL. Once every
 * distinct URL has reported, publishFeeds runs on the file-system executor: it reads each feed's
 * content file, unregisters the tracker and completes the subject.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.Executor

/**
 * Listens to the provided NewsFeedProvider instances and loads general data over all of them.
 */
internal class FeedsUpdateTracker
(private val feedProviders: List<NewsFeedProvider>) : NewsFeedProvider.NewsFeedUpdateListener {

    private val fsExecutor: Executor

    private val single: SingleSubject<List<String>>

    // Keyed by feed URL, so a repeated report for the same URL replaces the earlier feed and does
    // not raise the count.
    private val updatedFeeds: MutableMap<String, NewsFeed> = LinkedHashMap()

    companion object {

        // Returns a one-element list holding the content file's text. When the path is null or the
        // file can't be loaded, it returns an empty list, so that feed is skipped instead of
        // failing the whole result.
        private fun deserializeGeneralData(feed: NewsFeed): List<String> {
            val contentFilePath = feed.contentFilePath

            if (contentFilePath != null) {
                val feedFile = File(contentFilePath)
                val feedData = Helpers.loadStringFromDisk(feedFile)
                if (feedData != null) {
                    return listOf(feedData)
                } else {
                    Log.warn("LocalNews: Data for feed @$contentFilePath couldn't be loaded")
                }
            } else {
                Log.warn("LocalNews: Feed doesn't have content file")
            }

            return emptyList()
        }

    }

    init {

        fsExecutor = ExecutorPool.fsExecutor
        single = SingleSubject.create()

        for (feedProvider in feedProviders) {
            // Listening starts at construction, before update() triggers any provider, so reports
            // caused by update() reach this tracker.
            feedProvider.addListener(this)
        }

    }

    fun update(): Single<List<String>> {
        for (provider in feedProviders) {
            provider.update()
        }
        // With no providers no report ever arrives, so publishing is scheduled directly and
        // completes with an empty list.
        if (feedProviders.isEmpty()) {
            fsExecutor.execute { publishFeeds() }
        }

        return single
    }

    private fun publishFeeds() {
        val feedsData = ArrayList<String>()
        // Iterating providers rather than the map keeps output in provider order; providers A then
        // B give A's text before B's.
        for (feedProvider in feedProviders) {
            updatedFeeds[feedProvider.feedUrl]?.let {
                feedsData.addAll(deserializeGeneralData(it))
            }
        }

        if (feedsData.isEmpty()) {
            Log.warn("LocalNews: Data for feeds couldn't be loaded")
        }

        // Detaching first stops later provider updates from reaching a tracker whose subject has
        // already completed.
        removeAsListener()
        Log.debug("LocalNews: data size ${feedsData.count()}")
        single.onSuccess(feedsData)
    }

    private fun removeAsListener() {
        for (feedProvider in feedProviders) {
            feedProvider.removeListener(this)
        }
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        val emptyFeed = NewsFeedParser.emptyFeed().also {
            it.url = url
        }
        // A null feed becomes an empty feed carrying the URL, so a failed provider still counts as
        // having reported.
        val newsFeed = feed ?: emptyFeed

        updatedFeeds[url] = newsFeed
        // Publishing happens once every provider has reported. Keys are feed URLs, so the count
        // is compared with the number of distinct provider URLs.
        if (updatedFeeds.size == feedProviders.map { it.feedUrl }.toSet().size) {
            // Run off the calling thread because publishFeeds reads feed files from disk.
            fsExecutor.execute { publishFeeds() }
        } else {
            Log.debug("LocalNews: waiting for feeds to finish, completed: ${updatedFeeds.size} of ${feedProviders.size}")
        }
    }

}
