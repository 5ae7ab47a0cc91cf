/*
 * Keeps the latest successful news feed for one feed URL and starts downloads through a
 * NewsFeedDownloader, which reports back via the Listener callback. preload, update and
 * updateOnlyIfNoContent decide whether to start a download, and all three honour a
 * skip-in-background switch. Completion lands in onNewsFeedDownloaded, which stores a non-null
 * feed, purges asset directories of articles that have left the feed, and then notifies listeners.
 * Front-image and per-article asset downloads go to optional coordinators, with fallbacks when
 * those are absent.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Helpers
import fi.selbenix.common.utils.RichieErrorReporting
import java.io.File
import java.util.concurrent.Executor
import nl.komponents.kovenant.Promise

class NewsFeedProvider(
    val feedUrl: String,
    val assetDir: FeedAssetDir,
    private val frontImagesDownloadCoordinator: NewsFeedFrontImagesDownloadCoordinator?,
    val newsFeedAssetsDownloadCoordinator: NewsFeedAssetsDownloadCoordinator?,
    private val backgroundExecutor: Executor,
    private val skipUpdatesInBackground: Boolean,
    private val appIsInBackgroundProvider: () -> Boolean,
    newsFeedDownloaderFactory: (NewsFeedDownloader.Listener) -> NewsFeedDownloader
) : NewsFeedDownloader.Listener {

    interface NewsFeedUpdateListener {
        fun onNewsFeedUpdated(feedId: String, feed: NewsFeed?)
    }

    var lastSuccessfulUpdate: NewsFeed? = null
        private set
    /**
     * Set by preload and cleared on every download completion; update neither checks nor sets it.
     */
    private var updating = false
    private val newsFeedUpdateListeners = ArrayList<NewsFeedUpdateListener>()
    /**
     * Created during construction with this provider as its listener, so finished downloads arrive
     * in onNewsFeedDownloaded.
     */
    private val newsFeedDownloader = newsFeedDownloaderFactory(this)


    private fun postFeedUpdated(feed: NewsFeed?) {
        // Iterates a copy so a listener may add or remove listeners inside its callback without a
        // ConcurrentModificationException.
        ArrayList(newsFeedUpdateListeners).forEach {
            it.onNewsFeedUpdated(feedUrl, feed)
        }
    }

    fun downloadSectionFrontPhotos(force: Boolean): Promise<Unit, Exception>? {
        val frontImageArticles: Array<NewsArticle>? = lastSuccessfulUpdate?.articles
        return if (frontImageArticles != null) {
            frontImagesDownloadCoordinator?.downloadFrontImages(frontImageArticles, force)
        } else {
            null
        }
    }

    override fun onNewsFeedDownloaded(lastSuccessfulUpdate: NewsFeed?) {
        updating = false
        if (lastSuccessfulUpdate != null) {
            this.lastSuccessfulUpdate = lastSuccessfulUpdate
            RichieErrorReporting.addBreadcrumb("Feed $feedUrl has been updated with ${lastSuccessfulUpdate.items?.size} items")
        } else {
            RichieErrorReporting.addBreadcrumb("Feed $feedUrl has been updated with a null")
        }
        // Uses the stored feed, so a null download result still purges against and re-posts the
        // previous feed. Before any success both see null: the purge does nothing and listeners
        // receive null.
        purgeAssets(this.lastSuccessfulUpdate?.articles)
        postFeedUpdated(this.lastSuccessfulUpdate)
    }

    fun preload() {
        if (skipBackgroundUpdate()) return
        if (updating) return
        updating = true
        updateContent(false)
    }

    fun update() {
        if (skipBackgroundUpdate()) return
        updateContent(true)
    }

    fun updateOnlyIfNoContent(force: Boolean) {
        if (skipBackgroundUpdate()) return
        lastSuccessfulUpdate.let {
            if (it == null && !updating) {
                if (force) {
                    updateContent(true)
                } else {
                    preload()
                }
            } else it?.let { feed ->
                postFeedUpdated(feed)
            }
        }
    }

    private fun purgeAssets(articles: Array<NewsArticle>?) {
        if (articles == null) return
        // Delete asset directories of articles that are no longer in the feed
        backgroundExecutor.execute {
            val articlesDirs = ArrayList<File>(articles.size)
            for (article in articles) {
                val articleId = article.uuid().toString()
                val articlePath = assetDir.assetDirPathForArticle(articleId)
                val directory = File(articlePath)
                articlesDirs.add(directory)
            }

            // Everything else under the feed base dir goes, except the feed caches and front images
            val rootDir = File(assetDir.feedBaseDir)
            // listFiles returns null if the base directory is missing or unreadable, and then
            // nothing is deleted.
            val rootArticles = rootDir.listFiles()
            if (rootArticles != null) {
                for (articleDir in rootArticles) {
                    // File equality compares pathnames, so an article directory survives only if
                    // assetDirPathForArticle yields the same pathname that listFiles gives for it;
                    // the three cache names are always kept.
                    if (!articlesDirs.contains(articleDir) && articleDir.name != "feed_cache" && articleDir.name != "feed_cache-transformed" && articleDir.name != "front_images") {
                        Helpers.deleteDirectory(articleDir)
                    }
                }
            }
        }
    }

    private fun skipBackgroundUpdate(): Boolean {
        return skipUpdatesInBackground && appIsInBackgroundProvider()
    }

    private fun updateContent(fetchAssets: Boolean) {
        newsFeedDownloader.download(fetchAssets)
    }

    fun addListener(listener: NewsFeedUpdateListener) {
        newsFeedUpdateListeners.add(listener)
    }

    fun downloadArticleAssets(article: NewsArticle, articleAssetType: NewsArticleAssetType, force: Boolean): Promise<Unit, Exception> {
        // Falls back to an already-resolved promise when there is no coordinator or it returns
        // null, so callers can always chain on the result.
        newsFeedAssetsDownloadCoordinator?.downloadArticleAssets(article, articleAssetType, force)?.let {
            return it
        }

        return Promise.ofSuccess(Unit)
    }

    fun removeListener(listener: NewsFeedUpdateListener) {
        newsFeedUpdateListeners.remove(listener)
    }
}
