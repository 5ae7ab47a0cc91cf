/*
 * Turns the raw data of several feeds into one parsed NewsFeed. update() returns a SingleSubject
 * at once; when the feeds data arrives, merging, the optional transform and parsing run on the CPU
 * executor pool, and the result or any error is pushed into the subject.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

class LocalNewsFeedProvider(
    private val localFeedId: String?,
    private val feedsDataProvider: FeedsDataProvider,
    private val feedsMerger: LocalNewsFeedsMerger,
    private val feedTransformer: FeedTransformer?,
) {
    private val cpuPoolExecutor = ExecutorPool.cpuPoolExecutor

    fun update(): Single<NewsFeed> {
        val subject = SingleSubject.create<NewsFeed>()

        feedsDataProvider
            .feedsData()
            .success { feedsData ->
                Log.debug("LocalNews: Received data from ${feedsData.size} feeds")
                // The merge evaluates a script, so it runs on the CPU pool rather than on the
                // thread that delivers the feeds data.
                cpuPoolExecutor.execute {
                    val mergedFeed = feedsMerger.merge(feedsData)
                    if (mergedFeed == null) {
                        subject.onError(Exception("Unable to merge data from feeds, local feed id: $localFeedId"))
                    } else {
                        // If there is no transformer or the transform returns null, the merged
                        // string is parsed as it is.
                        val transformedFeed = feedTransformer?.transform(mergedFeed, localFeedId)

                        // Parse failures are caught and sent to the subject as errors, so they do
                        // not escape the executor task.
                        try {
                            subject.onSuccess(NewsFeedParser.parseNewsFeed(transformedFeed ?: mergedFeed))
                        } catch (e: Exception) {
                            subject.onError(e)
                        }
                    }
                }
            }.error { subject.onError(it) }

        return subject
    }
}
