package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.ui.alwaysUi

/**
 * Caches assets specified by the listened news feed depending on the offline mode.
 *
 * @param networkStateProvider Provider of the network state.
 * @param offlineDownloadModeProvider Provider that provides the current [NewsOfflineDownloadMode].
 */
class NewsOfflineCacher(
    private val networkStateProvider: () -> NetworkStateProvider,
    private val offlineDownloadModeProvider: () -> NewsOfflineDownloadMode
) : NewsFeedProvider.NewsFeedUpdateListener {

    private val shouldCache: Boolean
        get() = when (offlineDownloadModeProvider()) {
            NewsOfflineDownloadMode.NEVER -> false
            // In WIFI mode this is evaluated on each call, so a lost Wi-Fi connection stops new
            // tasks but not the one already running.
            NewsOfflineDownloadMode.WIFI -> networkStateProvider().isWifiAvailable
            NewsOfflineDownloadMode.ALWAYS -> true
        }

    private fun createCacheManifest(url: String, newFeed: NewsFeed?) {
        // Nothing to do when the feed hasn't changed
        feedQueue[url]?.let {
            if (it.feed == newFeed) {
                return
            }
        }

        // When the feed is removed
        if (newFeed == null) {
            feedQueue.remove(url)
            return
        }

        // Feeds not registered through addFeed have no provider, so they are never cached.
        val newsFeedProvider = newsFeedProviders[url] ?: return

        // Generate new queue
        val manifest =
            NewsOfflineCacheManifest(newFeed)
        // Replacing the manifest drops any tasks still queued for the old feed; a task already
        // running still finishes and continues with this queue.
        feedQueue[url] = manifest

        // Download section photos of the new feed
        manifest.pushTask(
            createTask {
                newsFeedProvider.downloadSectionFrontPhotos(false).guarantee(it)
            }
        )

        // Download photos and assets of the feed's articles
        newFeed.articles?.forEach { article ->
            manifest.pushTask(
                createTask {
                    newsFeedProvider.downloadArticleAssets(article, NewsArticleAssetType.ASSETS, false).guarantee(it)
                }
            )

            manifest.pushTask(
                createTask {
                    newsFeedProvider.downloadArticleAssets(
                        article,
                        NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML,
                        false
                    )
                        .guarantee(it)
                }
            )

            manifest.pushTask(
                createTask {
                    newsFeedProvider.downloadArticleAssets(
                        article,
                        NewsArticleAssetType.GALLERY_PHOTOS,
                        false
                    ).guarantee(it)
                }
            )
        }
    }

    // region Promise

    private fun Promise<Unit, Exception>?.guarantee(function: () -> Unit) {
        if (this != null) {
            // A null promise means nothing was started, so the continuation runs at once;
            // otherwise it runs on the UI thread whether the download succeeds or fails, so a
            // failed download never stalls the queue.
            alwaysUi(function)
        } else {
            function()
        }
    }

    // endregion

    // region Task execution

    internal fun startNextCacheTask() {
        // We don't attempt to cache if shouldCache = false, therefore no need
        // to check this in the loop.
        if (!shouldCache || isExecutingTask) {
            return
        }

        // Find next queue that has tasks
        feedQueue.values.forEach { queue ->
            if (queue.isEmpty) {
                return@forEach
            }

            queue.popTask().start()
            return
        }
    }

    // endregion

    // region Public

    fun addFeed(url: String, feedProvider: NewsFeedProvider) {
        newsFeedProviders[url] = feedProvider
        feedProvider.addListener(this)
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        createCacheManifest(url, feed)
        startNextCacheTask()
    }

    // endregion

    // region Helper

    private fun createTask(task: (continuation: () -> Unit) -> Unit) =
        NewsOfflineCacheTask {
            if (isExecutingTask) {
                Log.warn { "Is already executing task" }
            }
            isExecutingTask = true

            // The continuation clears the flag and starts the next task, so only one download runs
            // at a time and the queue drains itself one task after another.
            task {
                if (!isExecutingTask) {
                    Log.warn { "Is not executing task" }
                }

                isExecutingTask = false
                startNextCacheTask()
            }
        }

    // endregion

    // region Members

    class NewsOfflineCacheTask(private val task: () -> Unit) {
        fun start() {
            task()
        }
    }

    class NewsOfflineCacheManifest(val feed: NewsFeed) {
        private val tasks = mutableListOf<NewsOfflineCacheTask>()

        val isEmpty: Boolean
            get() = tasks.isEmpty()

        fun pushTask(task: NewsOfflineCacheTask) {
            tasks.add(task)
        }

        /**
         * Tasks run in FIFO order: section front photos first, then for each article its assets,
         * HTML-required photos and gallery photos.
         */
        fun popTask(): NewsOfflineCacheTask = tasks.first().also { tasks.removeAt(0) }
    }

    // endregion

    // region Fields

    private val newsFeedProviders = hashMapOf<String, NewsFeedProvider>()

    internal var isExecutingTask = false
    /**
     * A linked map keeps insertion order, so feeds are drained in the order their manifests were
     * first added.
     */
    private val feedQueue = linkedMapOf<String, NewsOfflineCacheManifest>()

    // endregion
}
