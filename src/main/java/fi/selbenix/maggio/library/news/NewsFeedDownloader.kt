/*
 * Downloads a news feed through a shared download queue, offering the cached copy first and
 * falling back to it when anything fails. On construction it registers itself as the download's
 * listener and loads the cache, and download requests wait until that load has finished.
 * Completion is handled on the file-system executor, where a 200 or 206 response is optionally
 * merged, transformed, parsed, saved with its etag and delivered. Every failure path delivers the
 * cached feed instead, and listener callbacks run on the listener executor.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject
import java.util.concurrent.Executor

class NewsFeedDownloader @JvmOverloads constructor(private val feedUrl: String,
                                  private val downloadQueue: IUrlDownloadQueue,
                                  private val feedDownload: URLDownload,
                                  private val feedCache: NewsFeedCache,
                                  private val listener: Listener,
                                  private val mergeCaller: Single<MergeCaller>?,
                                  private val listenerExecutor: Executor,
                                  private val feedTransFormer: FeedTransformer?,
                                  private val feedId: String?,
                                  private val cacheCallbackExecutor: Executor = ExecutorPool.cpuExecutor,
                                  private val fsExecutor: Executor = ExecutorPool.fsExecutor,
                                  private val authTokenProvider: () -> String?) : URLDownload.Listener() {

  /**
   * Gate for downloads: a request made before the cache has loaded is held until this succeeds,
   * and later requests run at once because the subject replays its success.
   */
  private val feedCacheLoaded : SingleSubject<Unit?> = SingleSubject.create()

  init {
    feedDownload.setListener(this)
    feedCache.load(cacheCallbackExecutor) {
      // The cached feed is delivered only when an etag was stored with it, before any network
      // result arrives.
      if (feedCache.cachedResponseEtag != null && feedCache.cachedFeed != null) {
        notifyListener(feedCache.cachedFeed)
      }
      feedCacheLoaded.onSuccess(Unit)
    }
  }

  private fun performDownload(prioritize: Boolean) {
    val authToken = authTokenProvider()
    if (authToken != null) {
      feedDownload.setBearerToken(authToken)
    } else {
      // The same download object is reused, so a bearer token from an earlier request is cleared
      // when the provider now returns null.
      feedDownload.setRequestHeader("Authorization", null)
    }
    if (prioritize) {
      // A prioritized request cancels earlier queued instances of this download instead of adding
      // another.
      downloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(feedDownload)
    } else {
      downloadQueue.queueDownload(feedDownload)
    }
  }

  fun download(prioritize: Boolean) {
    // Each call adds its own subscription, so repeated calls each queue the download once the
    // cache is loaded.
    feedCacheLoaded.subscribe { _, _ ->
      performDownload(prioritize)
    }
  }

  override fun onCompletion(download: URLDownload, isSuccess: Boolean, error: Exception?) {
    // Do this on a separate thread
    fsExecutor.execute {
      // Both a full (200) and a partial-content (206) response count as success.
      val succeeded = isSuccess && (download.httpStatusCode == 200 || download.httpStatusCode == 206)
      if (!succeeded) {
        notifyListener(feedCache.cachedFeed)
        return@execute
      }
      try {
        val feedResponse = download.responseAsUTF8String
        val downloadResponse =
                mergeCaller?.flatMap { it.tryMerge(feedResponse) } ?: run {
                  Log.debug("No mergeCaller found in NewsFeedDownloader, using feed as-is")
                  Single.just(feedResponse)
                }
        subscribeBy(
                single = downloadResponse.observeOn(Schedulers.from(fsExecutor)),
                onError = {
                  Log.error("Unexpected error from MergeCaller: $it")
                  notifyListener(feedCache.cachedFeed)
                },
                onSuccess = {
                  try {
                    val transformedFeed = feedTransFormer?.transform(it, feedId) ?: it
                    val feed = NewsFeedParser.parseNewsFeed(transformedFeed)
                    feed.url = feedUrl
                    // The raw response, the transformed text and the etag are saved together, so
                    // the next cache load can offer this feed.
                    feedCache.save(feed, it, transformedFeed, download.etag)
                    notifyListener(feed)
                  } catch (e: Exception) {
                    Log.error(e)
                    notifyListener(feedCache.cachedFeed)
                  }
                })
      } catch (ex: Exception) {
        Log.error(ex)
        notifyListener(feedCache.cachedFeed)
      }
    }
  }

  private fun notifyListener(feed: NewsFeed?) =
          listenerExecutor.execute { listener.onNewsFeedDownloaded(feed) }

  @FunctionalInterface
  interface Listener {
    fun onNewsFeedDownloaded(newsFeed: NewsFeed?)
  }
}
